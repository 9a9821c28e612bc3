import javax.microedition.lcdui.Graphics;

/**
 * Scene 2, the cover, shown once the shared resources have loaded. Any key opens the main menu.
 */
public final class CoverScreen implements Updatable {

    /**
     * loadResources brought the loading bar to 24%; this ends the loading screen.
     */
    public void onEnter() {
        Util.loadPercent = 100;
    }

    public void update() {
        if (SoundPlayer.framePressed != 0) {
            // Any key pressed this frame leaves for scene 10, the main menu.
            SoundPlayer.goToScene(10);
        }
    }

    public void draw(Graphics graphics) {
        SoundPlayer.fillScreen(graphics, -16777216);
    }
}
