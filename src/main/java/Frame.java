import javax.microedition.lcdui.Image;

/**
 * One decoded image.
 */
public final class Frame {
    public Image image;

    public Frame(Image image) {
        this.image = image;
    }

    /** Loads an encoded (PNG) image resource at once. */
    public Frame(int resId) {
        byte[] data = Canvas.readBytes(resId);
        this.image = Image.createImage(data, 0, data.length);
    }

    /** Side of a square tile. */
    public int getSize() {
        // Only the width is read, so the result means something only for square images.
        return image.getWidth();
    }
}
