import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A menu sprite: an image centred in a box, shown only when visible. The menu items carry the ids
 * 0..-17; the arrows and soft keys have ids of their own below those.
 */
public final class Widget {

    /**
     * All four ids lie below -17, so they never clash with the menu items' 0..-17.
     */
    public static final byte LEFT_SOFT_KEY = -18;
    public static final byte RIGHT_SOFT_KEY = -19;
    public static final byte LEFT_ARROW = -20;
    public static final byte RIGHT_ARROW = -21;
    public int id;
    /**
     * x and y are shorts, and place and setY cast to them, so values outside -32768..32767 wrap.
     */
    public short x;
    public short y;
    public int width;
    public int height;
    public boolean visible;
    private final Image image;
    private final int transform;

    public Widget(int id, Image image) {
        this(id, image, 0);
    }

    /**
     * transform is a Sprite.TRANS_* value.
     */
    public Widget(int id, Image image, int transform) {
        this.id = id;
        this.image = image;
        this.transform = transform;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setY(int y) {
        this.y = (short) y;
    }

    /**
     * Puts the point of the box that the Graphics anchor names on the same point of the area. An
     * area of no width or height is a line or a point, so the box ends up beside it or centred
     * on it.
     */
    public void place(int areaX, int areaY, int areaW, int areaH, int anchor) {
        // The area's point less the same point of the box. Anchor RIGHT with area x 100, area
        // width 50 and box width 20 gives x = 150 - 20 = 130.
        x = (short) (Util.anchorX(areaX, areaW, anchor) - Util.anchorX(0, width, anchor));
        y = (short) (Util.anchorY(areaY, areaH, anchor) - Util.anchorY(0, height, anchor));
    }

    public void paint(Graphics graphics) {
        if (visible) {
            // Drawn around the box's centre, so an image larger or smaller than the box stays
            // centred on it.
            graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x + width / 2, y + height / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * A copy of the first length widgets with extra empty places after them.
     */
    public static Widget[] grow(Widget[] widgets, int length, int extra) {
        Widget[] grown = new Widget[length + extra];
        // Places from length on stay null; length must not exceed widgets.length.
        System.arraycopy(widgets, 0, grown, 0, length);
        return grown;
    }
}
