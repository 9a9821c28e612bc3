import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet: shows SoundPlayer and runs its main loop on a thread of its own. The
 * application ends when that loop returns.
 */
public final class GameMidlet extends MIDlet {

    private SoundPlayer canvas;

    /**
     * Called again when the application resumes after a pause; the loop is still running then.
     */
    protected void startApp() {
        // The null check keeps a resume from building a second canvas and starting a second loop
        // thread.
        if (canvas == null) {
            Util.midlet = this;
            canvas = new SoundPlayer();
            // The loop runs on its own thread so startApp returns at once; when update returns,
            // the MIDlet ends itself.
            new Thread(() -> {
                canvas.update();
                notifyDestroyed();
            }).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // Only sets the flag and returns; nothing here waits for the loop to end.
        SoundPlayer.quitting = true;
    }
}
