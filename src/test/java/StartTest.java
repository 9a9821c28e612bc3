import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The start on the volume page and the volume level, saved in the emulator's record store files,
 * so that a second start of the program reads it back; and keys dropped during a transition and
 * loading.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends GameTest {

    @BeforeClass
    public static void start() throws Exception {
        // A fresh home directory makes the record store files start empty and lets the second JVM
        // find the same files.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        startGame();
    }

    @Test
    public void a_startsOnTheVolumePageWithTheDefaultLevel() throws Exception {
        assertEquals(MenuScreen.class, scene());
        // No record 0 exists before the first save, yet the level reads as 2.
        assertNull(Util.loadRecord(0));
        assertEquals(2, SoundPlayer.getSetting(0));
        assertEquals(8 + 2, shownCell());
        // The cell is centred above the bottom, the soft keys sit in the bottom corners.
        Widget cell = SoundPlayer.sprites[8 + 2];
        Widget leftSoftKey = SoundPlayer.sprites[SoundPlayer.sprites.length - 2];
        Widget rightSoftKey = SoundPlayer.sprites[SoundPlayer.sprites.length - 1];
        assertEquals(SoundPlayer.width / 2, cell.x + cell.width / 2);
        // The cell's centre sits 41 pixels above the bottom edge.
        assertEquals(SoundPlayer.height - 41, cell.y + cell.height / 2);
        assertEquals(0, leftSoftKey.x);
        assertEquals(SoundPlayer.height, leftSoftKey.y + leftSoftKey.height);
        assertEquals(SoundPlayer.width, rightSoftKey.x + rightSoftKey.width);
    }

    @Test
    public void b_volumeCellStepsTheLevelAndLeavingSavesIt() throws Exception {
        // Select steps the level 2, 3, 0, 1, wrapping after 3.
        for (int level : new int[]{3, 0, 1}) {
            tap(SELECT);
            assertEquals(level, SoundPlayer.getSetting(0));
            assertEquals(8 + level, shownCell());
        }

        // Stepping stores nothing; only leaving the page writes record 0.
        assertNull(Util.loadRecord(0));
        tap(RIGHT_SOFT);
        // The level is byte 0 of record 0.
        assertEquals(1, Util.loadRecord(0)[0]);
        assertEquals(1, levelReadByASecondStart());
    }

    @Test
    public void c_keysAreDroppedDuringTheTransitionAndLoading() throws Exception {
        // b_ left the volume page for the cover, where any key that got through opens the menu.
        while (!idle()) {
            SoundPlayer.instance.keyPressed(SELECT);
            SoundPlayer.instance.keyReleased(SELECT);
            Thread.sleep(5);
        }

        frames(3);
        assertEquals(CoverScreen.class, scene());
        tap(SELECT);
        // A key after loading is taken and starts a transition.
        assertEquals(2, SoundPlayer.transitionState);
    }

    /**
     * Starts the program again in a JVM of its own with the same record store files; the volume
     * page prints the level it shows.
     */
    private static int levelReadByASecondStart() throws Exception {
        // The system class loader takes GameMidlet from the test class path. Error output is
        // discarded so it cannot fill a pipe and stall the child.
        Process game = new ProcessBuilder("java", "-Duser.home=" + System.getProperty("user.home"), "-cp", System.getProperty("java.class.path"),
                "org.microemu.app.Main", "--appclassloader", "system", "GameMidlet").redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try (BufferedReader out = new BufferedReader(new InputStreamReader(game.getInputStream()))) {
            for (String line = out.readLine(); ; line = out.readLine()) {
                // Only a line that is a whole integer, optionally negative, is taken as the level;
                // other output is skipped.
                if (line.matches("-?\\d+")) {
                    return Integer.parseInt(line);
                }
            }
        } finally {
            // The child is killed whether the level was read or reading failed.
            game.destroyForcibly();
        }
    }
}
