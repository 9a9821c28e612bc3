import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A list of images, drawn by index.
 */
public final class Camera {

    public Image[] images = new Image[0];

    public void addImage(Image image) {
        // Grows by exactly one on each add, so adding n images copies n(n-1)/2 references in all.
        Image[] grown = new Image[images.length + 1];
        System.arraycopy(images, 0, grown, 0, images.length);
        grown[images.length] = image;
        images = grown;
    }

    public int imageWidth(int index) {
        return images[index].getWidth();
    }

    public int imageHeight(int index) {
        return images[index].getHeight();
    }

    /**
     * Draws at most w x h pixels of image index, from its top left corner, turned by a
     * Sprite.TRANS_* transform and placed by a Graphics anchor at (x, y).
     */
    public void draw(Graphics graphics, int index, int x, int y, int w, int h, int transform, int anchor) {
        Image image = images[index];
        // drawRegion rejects a region larger than the image, so w and h are cut to the image's
        // size; a larger w or h draws the whole image.
        graphics.drawRegion(image, 0, 0, Math.min(w, image.getWidth()), Math.min(h, image.getHeight()), transform, x, y, anchor);
    }
}
