/*
 * Seeds the in-memory record store with records too short for their tables, one byte for table 0
 * and five for table 1, before anything loads. The right soft key leaves the volume page for the
 * cover, which starts loading; the setup waits for loading to begin and then end.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The loading screen, first seen when the resources load; and records too short for their
 * tables, which give the defaults.
 */
public class LoadingTest extends GameTest {

    @BeforeClass
    public static void start() throws Exception {
        startGame("--rms", "memory");
        Util.saveRecord(0, new byte[]{3});
        Util.saveRecord(1, new byte[5]);
        tap(RIGHT_SOFT);
        waitFor(() -> SoundPlayer.loading);
        waitFor(GameTest::idle);
    }

    @Test
    public void shortRecordsGiveTheDefaults() {
        assertEquals(2, SoundPlayer.getSetting(0));
        // The short records are written back at full length: 8 bytes for table 0 and 105 (56 + 18
        // + 31) for table 1.
        assertEquals(8, Util.loadRecord(0).length);
        assertEquals(4 * 14 + 2 * 9 + 31, Util.loadRecord(1).length);
        assertEquals(20, SoundPlayer.getStat(2));
    }

    @Test
    public void showsTheBarTitleAndATipUntilLoadingEnds() throws Exception {
        // Entry 4 of the loading pack is newline-separated text; the tip must be one of the lines
        // after the first.
        String[] texts = Util.split(Util.readPakEntry("/loading.pak", 4), '\n');
        SoundPlayer.startLoading();
        Image screen = Image.createImage(SoundPlayer.width, SoundPlayer.height);
        SoundPlayer.instance.paint(screen.getGraphics());
        String tip = (String) field(ScrollText.class, field(SoundPlayer.class, null, "loadScreen"), "text");
        assertTrue(Arrays.asList(texts).subList(1, texts.length).contains(tip));
        // The title is red at the top; the bar image (white) runs across the middle.
        int[] row = new int[SoundPlayer.width];
        int redPixels = 0;
        // Counts pure red pixels in the font-high band from row 2, where the title sits.
        for (int y = 2; y < 2 + Util.fontHeight; ++y) {
            screen.getRGB(row, 0, SoundPlayer.width, 0, y, SoundPlayer.width, 1);
            for (int pixel : row) {
                redPixels += pixel == 0xffff0000 ? 1 : 0;
            }
        }

        assertNotEquals(0, redPixels);
        int[] bar = new int[SoundPlayer.width];
        // -1 is opaque white, so every pixel of the middle row must be bar.
        screen.getRGB(bar, 0, SoundPlayer.width, 0, SoundPlayer.height / 2, SoundPlayer.width, 1);
        int[] white = new int[SoundPlayer.width];
        Arrays.fill(white, -1);
        assertArrayEquals(white, bar);
        // Loading holds on while loadPercent stays below 100; setting it to 100 lets it end.
        frames(5);
        assertTrue(SoundPlayer.loading);
        Util.loadPercent = 100;
        waitFor(() -> !SoundPlayer.loading);
        assertFalse(SoundPlayer.loading);
    }
}
