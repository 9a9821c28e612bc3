import javax.microedition.lcdui.Graphics;

/**
 * Scene 6, the game. Its own art and rules are not part of this program: while playing it counts
 * frames and shows the mode and the count. The right soft key or a pause opens the in-game menu,
 * page 2.
 */
public final class GameScreen implements Updatable {

    /**
     * Frames played since the game started.
     */
    public static int tickCount;
    private static int mode;

    public static void setCurrentMode(int value) {
        mode = value;
    }

    /**
     * Id 0 starts a game and saves that one was started, so the main menu offers Continue. Any
     * other id (8 from Resume, 11 from cell 12 late in a game) closes the menu.
     */
    public void onEnter() {
        if (SoundPlayer.currentSceneId == 0) {
            tickCount = 0;
            // Stat 22 is what MainMenu checks before a new game. Saving table 1 at once keeps it
            // even if the application ends mid-game.
            SoundPlayer.setByteStat(22, 1);
            SoundPlayer.saveTable(1);
            Sequencer.play(1);
        } else {
            closeMenu();
        }
    }

    /**
     * The menu's sprites are cleared before menuCells goes null, because update takes null
     * menuCells to mean playing.
     */
    private static void closeMenu() {
        SoundPlayer.clearSprites();
        SoundPlayer.menuCells = null;
        SoundPlayer.setPaused(false);
    }

    public void update() {
        if (SoundPlayer.menuCells != null) {
            // Result 1 leaves for the main menu, and back (-2) closes the menu so play goes on
            // next frame.
            switch (SoundPlayer.updateInput()) {
                case 1 -> SoundPlayer.goToScene(10);
                case -2 -> closeMenu();
                default -> {
                }
            }
        } else if (SoundPlayer.isPressed(131072) || SoundPlayer.paused) {
            SoundPlayer.clearSprites();
            SoundPlayer.openPage(2, 0, 0);
        } else {
            ++tickCount;
        }
    }

    public void draw(Graphics graphics) {
        SoundPlayer.fillScreen(graphics, -16777216);
        if (SoundPlayer.menuCells != null) {
            SoundPlayer.drawCurrentState(graphics);
        } else {
            Util.drawText(graphics, "Mode " + mode + "  " + tickCount, -1, -8355712, 0, SoundPlayer.height / 2, SoundPlayer.width, 0, 0, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
