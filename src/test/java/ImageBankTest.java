import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** ImageBank's decoding of the shipped formats: image references, sheets and PNG frames. */
public class ImageBankTest
{
    /**
     * Runs once for the class: the phone is set up before the palettes are loaded, and both before
     * any palette image is decoded.
     */
    @BeforeClass
    public static void phone()
    {
        Phone.init();
        ImageBank.loadPalettes();
    }

    static int pixel(Image image, int x, int y)
    {
        // Reads one ARGB pixel: a 1 x 1 region with scanlength 1 fills the one-element array.
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    @Test
    public void referenceDecodesPaletteImageWithTransparentIndexZero()
    {
        // 65550 is a 6-byte reference to a 128-wide palette image; its last row ends in index 0
        Image sheet = ImageBank.getImage(65550);
        assertEquals(128, sheet.getWidth());
        // Shifting by 24 leaves only the alpha byte, and 0 means palette index 0 came out fully
        // transparent.
        assertEquals(0, pixel(sheet, 127, sheet.getHeight() - 1) >>> 24);
        // 65544: 8 x 12, palette colour 22 (grey), opaque
        Image arrow = Canvas.getImage(65544);
        assertEquals(8, arrow.getWidth());
        assertEquals(12, arrow.getHeight());
        assertEquals(0xFF808080, pixel(arrow, 3, 5));
    }

    @Test
    public void sheetResourceGivesItsFirstFrameAndPngLoadsAsFrame()
    {
        // 0x150005, the food cell: a FrameSet whose one part holds an 8 x 8 red image
        Frame food = ImageBank.loadFrame(0x150005);
        assertEquals(8, food.image.getHeight());
        assertEquals(0xFFFF3030, pixel(food.image, 4, 4));
        assertEquals(food, ImageBank.loadFrame(0x150005));
        assertEquals(16, new Frame(65537).getSize());
    }
}
