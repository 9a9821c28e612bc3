/*
 * Drives the main menu with key taps on one program started once over the in-memory record store,
 * checking the scene and the shown cell after each step. The tests run in name order, and each one
 * begins where the previous one left the menu. d_ ends the program, so it has to stay last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Browsing the main menu, the options page, the help dialog, and exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest extends GameTest {

    @BeforeClass
    public static void start() throws Exception {
        startGame("--rms", "memory");
        toMainMenu();
    }

    @Test
    public void a_leftAndRightBrowseAndWrap() throws Exception {
        assertEquals(MainMenu.class, scene());
        // The menu opens on cell 3. Left shows 2, right returns to 3, and a second right shows 7.
        assertEquals(3, shownCell());
        tap(LEFT);
        assertEquals(2, shownCell());
        tap(RIGHT);
        assertEquals(3, shownCell());
        tap(RIGHT);
        assertEquals(7, shownCell());
    }

    @Test
    public void b_optionsOpensTheVolumePageAndBackReturns() throws Exception {
        browseTo(7);
        tap(SELECT);
        // The volume page shows cell 8 plus the stored level, so level 2 shows cell 10.
        assertEquals(8 + SoundPlayer.getSetting(0), shownCell());
        tap(RIGHT_SOFT);
        assertEquals(7, shownCell());
        assertEquals(MainMenu.class, scene());
    }

    @Test
    public void c_helpShowsThePackTextScrollsAndCloses() throws Exception {
        browseTo(5);
        tapAndSettle(SELECT);
        // State 1 is the help dialog, and closing it returns to state 0.
        assertEquals(1, SoundPlayer.activeState);
        // There is no "/help" resource, so the dialog holds the pack's help alone.
        assertEquals(Util.toText(Util.readPakEntry("/menu.pak", 26)), field(ScrollText.class, SoundPlayer.dialog, "text"));
        // Down is held over ten frames rather than tapped, so the scroll offset ends up nonzero
        // and a single up tap has room to reduce it.
        SoundPlayer.instance.keyPressed(DOWN);
        frames(10);
        SoundPlayer.instance.keyReleased(DOWN);
        int scrolled = SoundPlayer.dialog.scroll;
        assertNotEquals(0, scrolled);
        tap(UP);
        assertTrue(SoundPlayer.dialog.scroll < scrolled);
        tapAndSettle(RIGHT_SOFT);
        assertEquals(0, SoundPlayer.activeState);
        assertNull(SoundPlayer.dialog);
        assertEquals(5, shownCell());
    }

    @Test
    public void d_exitEndsTheProgram() throws Exception {
        browseTo(2);
        tap(SELECT);
        waitFor(() -> SoundPlayer.quitting);
        // With quitting set, a frame count that stays the same over 300 ms shows the main loop has
        // stopped.
        int frame = Util.frameCount;
        Thread.sleep(300);
        assertEquals(frame, Util.frameCount);
    }
}
