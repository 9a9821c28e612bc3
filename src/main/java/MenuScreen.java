import javax.microedition.lcdui.Graphics;

/**
 * Scene 1, the first one, built before the shared resources load: the volume page. Backing out
 * of it goes to the cover.
 */
public final class MenuScreen implements Updatable {

    public void onEnter() {
        SoundPlayer.openPage(1, 0, 0);
    }

    public void update() {
        // Only back (-2) leaves; every other result keeps the page open.
        if (SoundPlayer.updateInput() == -2) {
            SoundPlayer.goToScene(2);
        }
    }

    public void draw(Graphics graphics) {
        SoundPlayer.fillScreen(graphics, -16777216);
        SoundPlayer.drawCurrentState(graphics);
    }
}
