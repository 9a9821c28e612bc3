import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Shared state and helpers: the record store, resource packs, text, numbers and drawing.
 * <p>
 * A pack is one resource of numbered entries: a two-byte big-endian entry count n, then n
 * four-byte big-endian entry lengths, then the n entries' bytes one after another. Images are PNG
 * files, texts UTF-8 and tunes MIDI files.
 */
public final class Util {

    public static MIDlet midlet;
    /**
     * Read once when the class loads, from the default font.
     */
    public static int fontHeight = Font.getDefaultFont().getHeight();
    /**
     * How far loading has come, 0..100; the loading screen ends once it reaches 100.
     */
    public static int loadPercent;
    public static int frameCount;
    private static final Random random = new Random();
    /**
     * Font sizes by fontSize: 0 is the default size, 1, 2 and 3 are small, medium and large.
     */
    private static final int[] fontSizes = {Font.SIZE_MEDIUM, Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};
    /**
     * readPakEntry(int) and the tunes need openPak to have run first.
     */
    private static byte[] openPak;

    private Util() {
    }

    /**
     * Each table is record 1 of a record store of its own. Returns null when nothing is stored.
     */
    public static byte[] loadRecord(int table) {
        try {
            // A table never saved, or a store without record 1, throws a RecordStoreException, and
            // the result is null.
            RecordStore store = RecordStore.openRecordStore("table" + table, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (RecordStoreException e) {
            return null;
        }
    }

    /**
     * Replaces what is stored for the table. A failed save is dropped; the values stay in memory.
     */
    public static void saveRecord(int table, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore("table" + table, true);
            // The first record of a new store gets id 1, the id that loadRecord and setRecord use.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }

            store.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Fails with an IllegalArgumentException when there is no such resource.
     */
    public static byte[] readResource(String name) {
        InputStream in = Util.class.getResourceAsStream(name);
        if (in == null) {
            throw new IllegalArgumentException("no resource " + name);
        }

        try {
            byte[] data = in.readAllBytes();
            in.close();
            return data;
        } catch (IOException e) {
            // A read failure becomes the same unchecked exception as a missing resource.
            throw new IllegalArgumentException(e.toString());
        }
    }

    /**
     * Keeps the pack in memory for readImage and the tunes until closePak.
     */
    public static void openPak(String name) {
        openPak = readResource(name);
    }

    public static void closePak() {
        openPak = null;
    }

    public static Image readImage(int index) {
        byte[] data = readPakEntry(index);
        return Image.createImage(data, 0, data.length);
    }

    /**
     * Entry index of the open pack.
     */
    static byte[] readPakEntry(int index) {
        return pakEntry(openPak, index);
    }

    public static byte[] readPakEntry(String name, int index) {
        return pakEntry(readResource(name), index);
    }

    private static byte[] pakEntry(byte[] pak, int index) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(pak));
            // Entries start after the count and the length table: with 3 entries, entry 0 is at 2
            // + 4 * 3 = 14.
            int offset = 2 + 4 * in.readUnsignedShort();
            // Each skipped length moves the offset on. Afterwards the stream stands at entry
            // index's own length: lengths 10 and 20 put entry 2 at 14 + 30 = 44.
            for (int i = 0; i < index; ++i) {
                offset += in.readInt();
            }

            byte[] data = new byte[in.readInt()];
            System.arraycopy(pak, offset, data, 0, data.length);
            return data;
        } catch (IOException e) {
            throw new IllegalArgumentException(e.toString());
        }
    }

    public static String toText(byte[] data) {
        try {
            return new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform's default encoding when UTF-8 is not supported.
            return new String(data);
        }
    }

    public static String[] split(byte[] data, char separator) {
        String text = toText(data);
        // One part more than there are separators: "a,,b" gives "a", "" and "b", and empty data
        // gives one empty part.
        int count = 1;
        for (int i = text.indexOf(separator); i >= 0; i = text.indexOf(separator, i + 1)) {
            ++count;
        }

        String[] parts = new String[count];
        int start = 0;
        for (int k = 0; k < count; ++k) {
            // The last part runs to the end, so a trailing separator gives an empty last part.
            int end = k == count - 1 ? text.length() : text.indexOf(separator, start);
            parts[k] = text.substring(start, end);
            start = end + 1;
        }

        return parts;
    }

    public static int clamp(int value, int min, int max) {
        // When max is below min the result is min.
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Both ends are included.
     */
    public static int randomInt(int min, int max) {
        // randomInt(1, 6) gives 1..6. max below min throws, because nextInt needs a bound above 0.
        return min + random.nextInt(max - min + 1);
    }

    /**
     * Runs the collector count times, giving other threads a turn between runs.
     */
    public static void collectGarbage(int count) {
        for (int i = 0; i < count; ++i) {
            System.gc();
            Thread.yield();
        }
    }

    /**
     * style is a Font.STYLE_* value.
     */
    static Font font(int style, int fontSize) {
        // fontSize must be 0..3, an index into fontSizes.
        return Font.getFont(Font.FACE_SYSTEM, style, fontSizes[fontSize]);
    }

    /**
     * The x of the point that a Graphics anchor names in a span of width w from x: its left edge,
     * its centre or its right edge.
     */
    static int anchorX(int x, int w, int anchor) {
        // HCENTER is tested before RIGHT, so an anchor with both counts as centred.
        return (anchor & Graphics.HCENTER) != 0 ? x + w / 2 : (anchor & Graphics.RIGHT) != 0 ? x + w : x;
    }

    /**
     * The y of the point that a Graphics anchor names in a span of height h from y.
     */
    static int anchorY(int y, int h, int anchor) {
        return (anchor & Graphics.VCENTER) != 0 ? y + h / 2 : (anchor & Graphics.BOTTOM) != 0 ? y + h : y;
    }

    /**
     * Fills with an ARGB color. Below full alpha the color is blended over what is drawn already.
     */
    public static void fillRect(Graphics graphics, int x, int y, int w, int h, int argb) {
        // >>> keeps alpha in 0..255 for negative ints: -16777216 gives 255.
        int alpha = argb >>> 24;
        if (alpha == 255) {
            graphics.setColor(argb);
            graphics.fillRect(x, y, w, h);
        } else if (alpha > 0 && w > 0 && h > 0) {
            // A full-size pixel array is built on each call: a 240 x 320 area takes 76800 ints.
            int[] pixels = new int[w * h];
            for (int i = pixels.length - 1; i >= 0; --i) {
                pixels[i] = argb;
            }

            // processAlpha true makes drawImage blend each pixel by its alpha byte.
            graphics.drawImage(Image.createRGBImage(pixels, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Covers the area with copies of the image turned by a Sprite.TRANS_* transform; transforms 4
     * to 7 turn it a quarter, so its sides swap.
     */
    public static void drawTiled(Graphics graphics, Image image, int x, int y, int w, int h, int transform) {
        // Bit 4 is set exactly in transforms 4..7, so a 16 x 8 image under transform 5 tiles in 8
        // x 16 steps.
        int tileW = (transform & 4) == 0 ? image.getWidth() : image.getHeight();
        int tileH = (transform & 4) == 0 ? image.getHeight() : image.getWidth();
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        // The clip cuts the last row and column of tiles at the area's edge; the caller's clip is
        // restored after the loop.
        graphics.clipRect(x, y, w, h);
        for (int tileY = y; tileY < y + h; tileY += tileH) {
            for (int tileX = x; tileX < x + w; tileX += tileW) {
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, tileX, tileY, Graphics.TOP | Graphics.LEFT);
            }
        }

        graphics.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Draws text at the point that anchor names in the area, over a shadow one pixel down and
     * right. The anchor is one that drawString takes.
     */
    public static void drawText(Graphics graphics, String text, int color, int shadowColor, int x, int y, int w, int h, int style, int anchor) {
        // The point the anchor names becomes the point drawString places the text by, so both get
        // the same anchor.
        int pointX = anchorX(x, w, anchor);
        int pointY = anchorY(y, h, anchor);
        // Always size 0, the default size, whatever font sizes other text uses.
        graphics.setFont(font(style, 0));
        graphics.setColor(shadowColor);
        // The shadow goes first so the text is drawn over it.
        graphics.drawString(text, pointX + 1, pointY + 1, anchor);
        graphics.setColor(color);
        graphics.drawString(text, pointX, pointY, anchor);
    }
}
