/*
 * Tests run in name order on one game, started in the emulator with an in-memory record store; the
 * setup goes through the cover to the main menu and taps select to be in the game. Each test
 * starts from the state the one before left, so a reorder or a test that leaves the menu open
 * changes what the next one sees.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The in-game menu (cell 1 is in NewGameTest, help and exit in MainMenuTest), and the device's
 * key codes.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InGameMenuTest extends GameTest {

    @BeforeClass
    public static void start() throws Exception {
        startGame("--rms", "memory");
        toMainMenu();
        tapAndSettle(SELECT);
    }

    @Test
    public void a_deviceKeysGiveTheGameKeyBits() throws Exception {
        // Each pair is a device key code and the game key bits it must set; code -8 sets two bits
        // at once.
        int[][] keys = {{LEFT_SOFT, 65536}, {SELECT, 262144}, {UP, 4096}, {DOWN, 8192}, {LEFT, 16384}, {RIGHT, 32768},
                {48, 1}, {57, 512}, {35, 1024}, {42, 2048}, {-8, 67108864 | 2097152}};
        for (int[] key : keys) {
            SoundPlayer.instance.keyPressed(key[0]);
            frames(2);
            // The second check asks that no bit outside the expected ones is held.
            assertTrue(SoundPlayer.isHeld(key[1]) && !SoundPlayer.isHeld(~key[1]));
            SoundPlayer.instance.keyReleased(key[0]);
        }

        // A code with no mapping must set no bit at all.
        SoundPlayer.instance.keyPressed(12345);
        frames(2);
        assertFalse(SoundPlayer.isHeld(Integer.MAX_VALUE));
        SoundPlayer.instance.keyReleased(12345);
    }

    @Test
    public void b_rightSoftKeyOpensTheMenuAndResumeCloses() throws Exception {
        tap(RIGHT_SOFT);
        assertNotNull(SoundPlayer.menuCells[2]);
        assertEquals(16, shownCell());
        // An unchanged count over three frames shows the game is frozen while the menu is open.
        int ticks = GameScreen.tickCount;
        frames(3);
        assertEquals(ticks, GameScreen.tickCount);
        tap(SELECT);
        assertNull(SoundPlayer.menuCells);
        // Resume enters the scene with id 8, and GameScreen.onEnter closes the menu for any id but
        // 0.
        assertEquals(8, SoundPlayer.currentSceneId);
        frames(3);
        assertTrue(GameScreen.tickCount > ticks);
    }

    @Test
    public void c_aPauseOpensTheMenuAndBackClosesIt() throws Exception {
        // Stands in for the device hiding the canvas; two frames let update see paused and open
        // page 2.
        SoundPlayer.instance.hideNotify();
        frames(2);
        assertNotNull(SoundPlayer.menuCells);
        tap(RIGHT_SOFT);
        assertNull(SoundPlayer.menuCells);
        assertFalse(SoundPlayer.paused);
    }

    @Test
    public void d_cells15And12SetTheModeByTickCount() throws Exception {
        tap(RIGHT_SOFT);
        browseTo(15);
        tap(SELECT);
        assertEquals(2, field(GameScreen.class, null, "mode"));
        browseTo(12);
        // Pairs of tickCount and the mode cell 12 must then set.
        int[][] modeByTicks = {{49, 3}, {84, 4}};
        for (int[] ticks : modeByTicks) {
            GameScreen.tickCount = ticks[0];
            tap(SELECT);
            assertEquals(ticks[1], field(GameScreen.class, null, "mode"));
        }

        // At 85 ticks cell 12 leaves with id 11 instead, which closes the menu.
        GameScreen.tickCount = 85;
        tap(SELECT);
        assertEquals(11, SoundPlayer.currentSceneId);
        assertNull(SoundPlayer.menuCells);
    }

    @Test
    public void e_optionsOpensTheVolumePageAndBackReturnsToTheGameMenu() throws Exception {
        tap(RIGHT_SOFT);
        browseTo(7);
        tap(SELECT);
        // The volume page shows the cell 8 plus the stored volume setting.
        assertEquals(8 + SoundPlayer.getSetting(0), shownCell());
        tap(RIGHT_SOFT);
        assertEquals(7, shownCell());
        assertNotNull(SoundPlayer.menuCells[2]);
    }
}
