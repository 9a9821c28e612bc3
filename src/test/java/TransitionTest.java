/*
 * Drives every fade type on the cover screen, whose picture is plain black. With a white fill
 * colour, each painted frame shows how much of the screen the fade has covered. The program starts
 * once over the in-memory record store, and right soft leaves the volume page for the cover. The
 * tests run in name order. a_ puts the frame delay and fill colour back, so the later tests run at
 * normal speed on black.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The screen transitions, on the cover, whose screen is plain black.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TransitionTest extends GameTest {

    @BeforeClass
    public static void start() throws Exception {
        startGame("--rms", "memory");
        tapAndSettle(RIGHT_SOFT);
        assertEquals(CoverScreen.class, scene());
    }

    /**
     * The test paints the frames itself while the main loop sleeps through a long frame.
     */
    @Test
    public void a_eachTypeCoversAndUncoversTheScreen() throws Exception {
        // -1 is 0xFFFFFFFF, which getRGB reports as opaque white.
        int white = -1;
        SoundPlayer.fillColor = white;
        // A 2000 ms frame keeps the main loop asleep while the test paints. One frame passes first
        // so that the long delay takes effect.
        SoundPlayer.frameDelay = 2000;
        frames(1);
        int[] pixels = new int[SoundPlayer.width * SoundPlayer.height];
        Image screen = Image.createImage(SoundPlayer.width, SoundPlayer.height);
        Graphics graphics = screen.getGraphics();
        for (int type = 0; type < 7; ++type) {
            SoundPlayer.setTransitionType(type);
            SoundPlayer.fadeOut();
            boolean covered = false;
            boolean blended = false;
            // Paints up to 40 times, stopping as soon as the transition state falls back to 0.
            for (int paint = 0; paint < 40 && SoundPlayer.transitionState != 0; ++paint) {
                SoundPlayer.instance.paint(graphics);
                screen.getRGB(pixels, 0, SoundPlayer.width, 0, 0, SoundPlayer.width, SoundPlayer.height);
                int whitePixels = 0;
                for (int pixel : pixels) {
                    whitePixels += pixel == white ? 1 : 0;
                    // A pixel that is neither white nor black is a blend of fill and cover, which
                    // only type 3 should show.
                    blended |= pixel != white && (pixel & 0xffffff) != 0;
                }

                covered |= whitePixels == pixels.length;
            }

            assertEquals(0, SoundPlayer.transitionState);
            assertTrue("type " + type + " covers", covered);
            assertEquals("type " + type + " blends", type == 3, blended);
            SoundPlayer.instance.paint(graphics);
            screen.getRGB(pixels, 0, SoundPlayer.width, 0, 0, SoundPlayer.width, SoundPlayer.height);
            // Once the fade ends, every pixel is black again, so the cover is uncovered.
            for (int pixel : pixels) {
                assertEquals("type " + type + " uncovers", 0, pixel & 0xffffff);
            }
        }

        SoundPlayer.frameDelay = 66;
        // -16777216 is 0xFF000000, opaque black, which restores the fill colour.
        SoundPlayer.fillColor = -16777216;
        frames(1);
    }

    @Test
    public void b_switchSceneReentersTheSceneWithANewIdAfterTheFade() throws Exception {
        SoundPlayer.setTransitionType(3);
        SoundPlayer.switchScene(7);
        frames(2);
        // Two frames in, the fade is in state 2 and the scene id is still 0. The id becomes 7 only
        // after the fade, while the scene class stays the cover.
        assertEquals(2, SoundPlayer.transitionState);
        assertEquals(0, SoundPlayer.currentSceneId);
        waitFor(GameTest::idle);
        assertEquals(7, SoundPlayer.currentSceneId);
        assertEquals(0, SoundPlayer.previousSceneId);
        assertEquals(CoverScreen.class, scene());
    }

    @Test
    public void c_typeMinusOneSwitchesAtOnce() throws Exception {
        SoundPlayer.setTransitionType(-1);
        SoundPlayer.switchScene(9);
        // Type -1 leaves the transition state at 0 right after the call.
        assertEquals(0, SoundPlayer.transitionState);
        frames(2);
        assertEquals(9, SoundPlayer.currentSceneId);
    }

    @Test
    public void d_typeMinusTwoPicksATypeAtRandomForEachFade() throws Exception {
        SoundPlayer.setTransitionType(-2);
        Set<Object> types = new HashSet<>();
        for (int fade = 0; fade < 6; ++fade) {
            SoundPlayer.fadeOut();
            types.add(field(SoundPlayer.class, null, "transitionType"));
            // Each fade runs to idle before the next starts, so every fade picks its own type.
            waitFor(GameTest::idle);
        }

        assertTrue(types.size() > 1);
        for (Object type : types) {
            assertTrue((Integer) type >= 0 && (Integer) type <= 6);
        }
    }
}
