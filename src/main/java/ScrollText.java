import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text box: the text wrapped to the box's width, over a background color. A text longer than
 * the box scrolls with the up and down keys.
 */
public final class ScrollText {

    public int textColor;
    public int width;
    /**
     * 0 is the default size; 1, 2 and 3 are small, medium and large. A change takes effect at the
     * next paint.
     */
    public int fontSize;
    private final int style;
    private final int height;
    private final int bgColor;
    private final int padding;
    private final int align;
    private String text = "";
    private String[] lines = new String[0];
    /**
     * The fontSize the lines were wrapped for; paint wraps again when fontSize has changed since.
     */
    private int wrappedSize;
    /**
     * Pixels of text scrolled out at the top.
     */
    int scroll;

    /**
     * style is a Font.STYLE_* value, the colors are ARGB, padding keeps the text off the box's
     * edges, and align 1 centres each line where 0 starts it at the left.
     */
    public ScrollText(int style, int width, int height, int bgColor, int textColor, int padding, int align) {
        this.style = style;
        this.width = width;
        this.height = height;
        this.bgColor = bgColor;
        this.textColor = textColor;
        this.padding = padding;
        this.align = align;
    }

    private Font font() {
        return Util.font(style, fontSize);
    }

    public void setText(String text) {
        this.text = text;
        scroll = 0;
        wrap();
    }

    /**
     * Breaks each line of the text at the last space that lets it fit; a word wider than the box
     * stands alone on its line.
     */
    private void wrap() {
        Font font = font();
        Vector<String> wrapped = new Vector<String>();
        int start = 0;
        // <= lets a text that ends in a newline keep a last empty line, and makes an empty text
        // one empty line: "a\n" gives "a" and "".
        while (start <= text.length()) {
            int lineEnd = text.indexOf('\n', start);
            int end = lineEnd < 0 ? text.length() : lineEnd;
            while (font.substringWidth(text, start, end - start) > width - 2 * padding) {
                // Searches back from end - 1, so each pass tries a shorter break than the last.
                int space = text.lastIndexOf(' ', end - 1);
                // A space at or before start leaves no break that fits, so the line is kept whole
                // even though it is wider than the box.
                if (space <= start) {
                    break;
                }

                end = space;
            }

            wrapped.addElement(text.substring(start, end));
            // Skips the newline or space the line ended at, so a break drops that space; past the
            // text's end the loop stops.
            start = end + 1;
        }

        lines = new String[wrapped.size()];
        wrapped.copyInto(lines);
        wrappedSize = fontSize;
    }

    /**
     * Once a frame: a held up or down key moves the text half a line, no further than its ends.
     */
    public void updateScroll() {
        int lineHeight = font().getHeight();
        if (SoundPlayer.isDown(4096)) {
            // Half the line height, rounded down: a font 13 pixels high moves 6 a frame.
            scroll -= lineHeight / 2;
        }

        if (SoundPlayer.isDown(8192)) {
            scroll += lineHeight / 2;
        }

        // The furthest scroll is text height plus both paddings less box height: 10 lines of 12
        // with padding 2 in an 80 high box give 120 + 4 - 80 = 44. Text that fits gives 0.
        scroll = Util.clamp(scroll, 0, Math.max(0, lines.length * lineHeight + 2 * padding - height));
    }

    public void paint(Graphics graphics, int x, int y) {
        if (wrappedSize != fontSize) {
            wrap();
        }

        Font font = font();
        // clipRect only narrows the clip, so the caller's clip is saved here and set back at the
        // end.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        Util.fillRect(graphics, x, y, width, height, bgColor);
        graphics.clipRect(x, y, width, height);
        graphics.setFont(font);
        graphics.setColor(textColor);
        // A centred line is placed by its middle at the box's centre, so padding moves only
        // left-aligned lines.
        int lineX = align == 1 ? x + width / 2 : x + padding;
        for (int i = 0; i < lines.length; ++i) {
            // Every line is drawn, even those scrolled out; the clip hides what lies outside the
            // box.
            graphics.drawString(lines[i], lineX, y + padding + i * font.getHeight() - scroll, Graphics.TOP | (align == 1 ? Graphics.HCENTER : Graphics.LEFT));
        }

        graphics.setClip(clipX, clipY, clipW, clipH);
    }
}
