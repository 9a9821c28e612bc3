import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.app.Main;

/**
 * Starts the game in MicroEmulator, once in each test JVM (Surefire forks one for each test
 * class), and plays it with the default device's key codes.
 */
public abstract class GameTest {

    /**
     * Negative codes are the default device's soft, select and arrow keys.
     */
    static final int SELECT = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;

    /**
     * Returns on the volume page, the first scene.
     */
    static void startGame(String... emulatorArgs) throws Exception {
        String[] args = new String[emulatorArgs.length + 3];
        System.arraycopy(emulatorArgs, 0, args, 0, emulatorArgs.length);
        // The MIDlet class goes last, after the caller's options. The system class loader lets the
        // test read the game's own statics.
        System.arraycopy(new String[]{"--appclassloader", "system", "GameMidlet"}, 0, args, emulatorArgs.length, 3);
        Main.main(args);
        // A visible cell means the volume page's sprites are up.
        waitFor(() -> shownCell() >= 0 && idle());
    }

    static boolean idle() {
        // No fade is running and nothing is loading, so a key pressed now is acted on.
        return SoundPlayer.transitionState == 0 && !SoundPlayer.loading;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each wait fails the test after 15 seconds, polling every 5 ms.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    static void frames(int count) throws InterruptedException {
        // Counts from the frame under way at the call, so the wait lasts at least count - 1 whole
        // frames.
        int end = Util.frameCount + count;
        waitFor(() -> Util.frameCount >= end);
    }

    /**
     * Presses and releases a key at once, when keys are not being dropped, then waits until the
     * game has acted on it: the next frame latches it, and a state it asks for is set up in the
     * frame after.
     */
    static void tap(int keyCode) throws InterruptedException {
        waitFor(GameTest::idle);
        SoundPlayer.instance.keyPressed(keyCode);
        SoundPlayer.instance.keyReleased(keyCode);
        // Three frames rather than two, since the frame under way at the press may already have
        // read the keys.
        frames(3);
    }

    /**
     * Taps and waits until the fades and loading that the key started have ended.
     */
    static void tapAndSettle(int keyCode) throws InterruptedException {
        tap(keyCode);
        waitFor(GameTest::idle);
        // One more frame, so the settled scene has run update at least once.
        frames(1);
    }

    /**
     * The menu cell on show: in layout 2 only the selected cell's sprite is visible.
     */
    static int shownCell() {
        // Only sprites 0..17 count as cells.
        for (int k = 0; k < 18; ++k) {
            if (SoundPlayer.sprites.length > k && SoundPlayer.sprites[k].visible) {
                return k;
            }
        }

        return -1;
    }

    /**
     * Browses right until the cell is on show.
     */
    static void browseTo(int cell) throws InterruptedException {
        // At most 8 taps. A cell never reached leaves another one shown instead of failing here.
        for (int i = 0; i < 8 && shownCell() != cell; ++i) {
            tap(RIGHT);
        }
    }

    static Class<?> scene() {
        // Read by reflection, so the name must match SoundPlayer's field; a wrong name fails the
        // test in field.
        Object scene = field(SoundPlayer.class, null, "currentScene");
        return scene == null ? null : scene.getClass();
    }

    static Object field(Class<?> owner, Object instance, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(instance);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * From the volume page through the cover to the main menu.
     */
    static void toMainMenu() throws Exception {
        // The right soft key leaves the volume page for the cover, which loads the resources; a
        // key on the cover then opens the main menu.
        tapAndSettle(RIGHT_SOFT);
        tapAndSettle(SELECT);
        waitFor(() -> shownCell() >= 0);
    }
}
