import javax.microedition.lcdui.Graphics;

/**
 * A scene of the game. onEnter runs each time the scene is entered (SoundPlayer.currentSceneId
 * tells with which id), update once a frame and draw from the canvas's paint.
 */
public interface Updatable {

    /**
     * Runs on every entry, not once; a scene that is entered in several ways tells them apart by
     * currentSceneId.
     */
    void onEnter();

    void update();

    void draw(Graphics graphics);
}
