/*
 * Main menu scene: entry opens page 0 with tune 0; each frame the updateInput result picks the
 * next scene, and drawing paints the page over black.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Scene 10, the main menu (page 0), with tune 0. New game asks first when a game is saved.
 */
public final class MainMenu implements Updatable {

    public void onEnter() {
        SoundPlayer.openPage(0, 0, 100);
        Sequencer.play(0);
    }

    public void update() {
        switch (SoundPlayer.updateInput()) {
            case 3 -> {
                // Stat 22 is set when GameScreen starts a game, so state 5 comes first then.
                if (SoundPlayer.getByteStat(22) > 0) {
                    SoundPlayer.nextState = 5;
                } else {
                    SoundPlayer.goToScene(6);
                }
            }
            case 4 -> SoundPlayer.goToScene(6);
            case -2 -> SoundPlayer.goToScene(2);
            default -> {
            }
        }
    }

    public void draw(Graphics graphics) {
        SoundPlayer.fillScreen(graphics, -16777216);
        SoundPlayer.drawCurrentState(graphics);
    }
}
