/*
 * Checks New game and Continue through record 1. Starting a game stores 1 at byte SAVED_GAME.
 * After that the menu opens on Continue (cell 4), and New game first asks in state 5. The tests
 * run in name order, and each one picks up the scene the previous one left, either the game screen
 * or the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * New game, at once or after the confirmation, and Continue.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest extends GameTest {

    /**
     * Where byte stat 22 stands in table 1's record: after 14 ints and 9 shorts.
     */
    private static final int SAVED_GAME = 4 * 14 + 2 * 9 + 22;

    @BeforeClass
    public static void start() throws Exception {
        startGame("--rms", "memory");
        toMainMenu();
    }

    /**
     * Cell 1 of the in-game menu.
     */
    private static void backToMainMenu() throws Exception {
        // Right soft opens the in-game menu, whose cell 1 leads back to the main menu.
        tap(RIGHT_SOFT);
        browseTo(1);
        tapAndSettle(SELECT);
        assertEquals(MainMenu.class, scene());
    }

    @Test
    public void a_newGameWithoutASavedGameStartsAtOnce() throws Exception {
        assertEquals(3, shownCell());
        tapAndSettle(SELECT);
        assertEquals(GameScreen.class, scene());
        // Byte 96 of the record (56 + 18 + 22) is set once the game starts.
        assertEquals(1, Util.loadRecord(1)[SAVED_GAME]);
        int ticks = GameScreen.tickCount;
        frames(3);
        // A rising tick count shows that the game screen is running.
        assertTrue(GameScreen.tickCount > ticks);
    }

    @Test
    public void b_continueIsShownOnceAGameWasStartedAndEntersTheGame() throws Exception {
        backToMainMenu();
        assertEquals(4, shownCell());
        tapAndSettle(SELECT);
        assertEquals(GameScreen.class, scene());
    }

    @Test
    public void c_newGameWithASavedGameAsksFirst() throws Exception {
        backToMainMenu();
        browseTo(3);
        tap(SELECT);
        assertEquals(5, SoundPlayer.activeState);
        // Stat 5 is marked with 99. A cancelled prompt keeps it, while confirming resets it to 0.
        SoundPlayer.setStat(5, 99);
        // Confirm and back in the same frame cancel out.
        SoundPlayer.instance.keyPressed(LEFT_SOFT);
        SoundPlayer.instance.keyPressed(RIGHT_SOFT);
        SoundPlayer.instance.keyReleased(LEFT_SOFT);
        SoundPlayer.instance.keyReleased(RIGHT_SOFT);
        frames(3);
        assertEquals(5, SoundPlayer.activeState);
        assertEquals(MainMenu.class, scene());
        // Back from the prompt goes to the cover with the stat untouched, and a select there
        // reopens the menu.
        tapAndSettle(RIGHT_SOFT);
        assertEquals(CoverScreen.class, scene());
        assertEquals(99, SoundPlayer.getStat(5));
        tapAndSettle(SELECT);
        browseTo(3);
        tap(SELECT);
        // Left soft confirms the prompt.
        tapAndSettle(LEFT_SOFT);
        assertEquals(GameScreen.class, scene());
        assertEquals(0, SoundPlayer.getStat(5));
        assertEquals(1, Util.loadRecord(1)[SAVED_GAME]);
    }
}
