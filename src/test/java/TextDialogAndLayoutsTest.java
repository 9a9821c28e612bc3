import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What the program offers through its public fields and nothing in it selects: the text dialog
 * (state 2) and menu layouts 0 and 1.
 */
public class TextDialogAndLayoutsTest extends GameTest {

    @BeforeClass
    public static void start() throws Exception {
        startGame("--rms", "memory");
        toMainMenu();
    }

    @Test
    public void theTextDialogShowsHelpTextLargeAndBackClosesIt() throws Exception {
        // The order of these tests is not fixed, so this one sets layout 2 itself.
        SoundPlayer.layout = 2;
        SoundPlayer.helpText = "A text for the dialog";
        // Writing nextState opens the dialog within the following frames.
        SoundPlayer.nextState = 2;
        frames(2);
        assertEquals(2, SoundPlayer.activeState);
        assertEquals(3, SoundPlayer.dialog.fontSize);
        assertEquals(SoundPlayer.helpText, field(ScrollText.class, SoundPlayer.dialog, "text"));
        tapAndSettle(RIGHT_SOFT);
        assertEquals(0, SoundPlayer.activeState);
        assertNull(SoundPlayer.dialog);
    }

    @Test
    public void layouts0And1OpenBrowseAndSwitchPages() throws Exception {
        for (int layout = 0; layout < 2; ++layout) {
            SoundPlayer.layout = layout;
            // Waiting for idle and state 0 makes sure the menu accepts keys before the first tap.
            SoundPlayer.goToScene(10);
            frames(2);
            waitFor(() -> idle() && SoundPlayer.activeState == 0);
            // Layout 1 browses with down and up.
            tap(layout == 0 ? RIGHT : DOWN);
            // The field is a byte. It comes back boxed as a Byte, so the expected value is cast to
            // match.
            assertEquals((byte) 1, field(SoundPlayer.class, null, "selectedIndex"));
            if (layout == 0) {
                // The wheel turns cell 1 to the front, where it is painted centred and lowest.
                waitFor(() -> field(SoundPlayer.class, null, "wheelAngle").equals(5760));
                SoundPlayer.instance.paint(Image.createImage(SoundPlayer.width, SoundPlayer.height).getGraphics());
                byte[] row = ((byte[][]) field(SoundPlayer.class, null, "menuCells"))[0];
                Widget front = SoundPlayer.sprites[row[1]];
                assertEquals(SoundPlayer.width / 2, front.x + front.width / 2);
                for (byte cell : row) {
                    assertTrue(cell == row[1] || SoundPlayer.sprites[cell].y < front.y);
                }
            }
            // Cell 1 of page 0 is Options: it opens page 1, then back returns to page 0.
            tap(SELECT);
            // Page changes pass through other states, so the test waits for state 0 on the new
            // page.
            waitFor(() -> SoundPlayer.activeState == 0 && field(SoundPlayer.class, null, "selectedPage").equals((byte) 1));
            tap(RIGHT_SOFT);
            waitFor(() -> SoundPlayer.activeState == 0 && field(SoundPlayer.class, null, "selectedPage").equals((byte) 0));
        }

        // Layout 2 is restored for whichever test runs next.
        SoundPlayer.layout = 2;
    }
}
