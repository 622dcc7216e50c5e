/*
 * Wraps the Graphics handed to each paint by setGraphics, and passes clip, colour and drawing
 * calls through to it. A colour set with setArgbColor stays in effect until setColor replaces it.
 * While it is set, fillRect blends row by row with drawRGB instead of filling. reset returns the
 * origin, clip and colour to their defaults.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The shared drawing context over the Graphics of the frame being painted. Sprites and frames
 * draw through it, so they need no Graphics argument.
 */
public final class Painter
{
    public Graphics g;
    /**
     * -1 marks an opaque colour from setColor; fillRect then fills directly.
     */
    private int argb = -1;
    private int[] blendRow;

    public void setGraphics(Graphics g)
    {
        this.g = g;
    }

    /** Full-screen clip, no translation, opaque black. */
    public void reset()
    {
        // translate is relative, so subtracting the current offsets brings the origin back to 0,0.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, Canvas.getWidth(), Canvas.getHeight());
        setColor(0);
    }

    /** Replaces the clip, unlike Graphics.clipRect. */
    public void setClip(int x, int y, int w, int h)
    {
        g.setClip(x, y, w, h);
    }

    public int getClipX()
    {
        return g.getClipX();
    }

    public int getClipY()
    {
        return g.getClipY();
    }

    public int getClipWidth()
    {
        return g.getClipWidth();
    }

    public int getClipHeight()
    {
        return g.getClipHeight();
    }

    public void setColor(int rgb)
    {
        argb = -1;
        g.setColor(rgb);
    }

    /** A translucent colour: fillRect then blends it over what is drawn. */
    public void setArgbColor(int argb)
    {
        this.argb = argb;
        g.setColor(argb & 0xFFFFFF);
    }

    public void fillRect(int x, int y, int w, int h)
    {
        // An alpha byte of 0xFF is opaque, so it fills directly; 0x80FF0000 has alpha 0x80 and is
        // blended.
        if (argb == -1 || (argb >>> 24) == 0xFF)
        {
            g.fillRect(x, y, w, h);
            return;
        }
        if (w <= 0 || h <= 0)
        {
            return;
        }
        // The buffer only grows and is reused, so a later narrower fill allocates nothing.
        if (blendRow == null || blendRow.length < w)
        {
            blendRow = new int[w];
        }
        for (int i = 0; i < w; i++)
        {
            blendRow[i] = argb;
        }
        for (int row = 0; row < h; row++)
        {
            // The same w-pixel row is drawn h times, with alpha processing on, one scanline at a
            // time.
            g.drawRGB(blendRow, 0, w, x, y + row, w, 1, true);
        }
    }

    public void drawRect(int x, int y, int w, int h)
    {
        g.drawRect(x, y, w, h);
    }

    public void drawImage(Image image, int x, int y, int anchor)
    {
        g.drawImage(image, x, y, anchor);
    }

    public void drawRegion(Image image, int sx, int sy, int w, int h, int transform, int x, int y, int anchor)
    {
        g.drawRegion(image, sx, sy, w, h, transform, x, y, anchor);
    }

    public void drawFrame(Frame frame, int x, int y, int transform, int anchor)
    {
        Image image = frame.image;
        // Passing the whole image as the region lets the transform and anchor apply to the frame.
        drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }
}
