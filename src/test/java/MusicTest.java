/*
 * Follows the tune players in Sequencer through the main menu, the volume page, a scene change,
 * hiding and the end of the main loop. One program is started once over the in-memory record
 * store. The tests run in name order on that shared state, so e_, which ends the loop, has to stay
 * last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The music. Without a sound card the emulator's players still change state.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MusicTest extends GameTest {

    @BeforeClass
    public static void start() throws Exception {
        startGame("--rms", "memory");
        toMainMenu();
    }

    @Test
    public void a_sixTunesAreLoadedAndTheMainMenuPlaysTune0() {
        for (Player player : Sequencer.players) {
            assertNotNull(player);
        }

        assertEquals(Player.STARTED, Sequencer.players[0].getState());
        assertEquals(66, Sequencer.volume);
    }

    @Test
    public void b_theVolumeCellSetsTheVolume() throws Exception {
        browseTo(7);
        tap(SELECT);
        // Each select steps the volume one stage: from 66 to 100, round to 0 and 33, then back to
        // 66, so the later tests start from the first volume.
        for (int volume : new int[]{100, 0, 33, 66}) {
            tap(SELECT);
            assertEquals(volume, Sequencer.volume);
        }

        // Right soft leaves the volume page so that c_ can browse the menu.
        tap(RIGHT_SOFT);
    }

    @Test
    public void c_aSceneChangeStopsTheTuneAndTheGamePlaysTune1() throws Exception {
        browseTo(3);
        tapAndSettle(SELECT);
        // Prefetched is the stopped but still open state, so tune 0 is halted, not released.
        assertEquals(Player.PREFETCHED, Sequencer.players[0].getState());
        assertEquals(Player.STARTED, Sequencer.players[1].getState());
    }

    @Test
    public void d_hidingPausesAndShowingResumes() throws Exception {
        SoundPlayer.instance.hideNotify();
        assertEquals(Player.PREFETCHED, Sequencer.players[1].getState());
        SoundPlayer.instance.showNotify();
        assertEquals(Player.STARTED, Sequencer.players[1].getState());
    }

    @Test
    public void e_theEndOfTheLoopClosesThePlayers() throws Exception {
        // The player is kept first because its slot turns null once the loop closes it.
        Player tune = Sequencer.players[1];
        SoundPlayer.quitting = true;
        waitFor(() -> Sequencer.players[1] == null);
        assertEquals(Player.CLOSED, tune.getState());
    }
}
