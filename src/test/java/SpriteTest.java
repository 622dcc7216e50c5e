import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Sprite playing shipped sheets once and in a loop, and drawing through the Painter. */
public class SpriteTest
{
    @Test
    public void playOnceEndsAndLoopNeverDoes()
    {
        Phone.init();
        ImageBank.loadPalettes();
        // 131302, the bonus mark: two parts of 750 ms
        Sprite once = new Sprite(ImageBank.openSheet(131302, true));
        once.setAnimation(0, 1, false);
        // Two 750 ms parts make 1500 ms, so 1499 ms leaves it running and the next ms ends it.
        once.advance(1499);
        assertFalse(once.isFinished());
        once.advance(1);
        assertTrue(once.isFinished());
        Sprite loop = new Sprite(ImageBank.openSheet(131240, true));
        // A count of -1 instead of 1 loops, so even 100 s never finishes it.
        loop.setAnimation(0, -1, false);
        loop.advance(100000);
        assertFalse(loop.isFinished());
    }

    @Test
    public void drawPutsTheCentredPartAtThePosition()
    {
        Phone.init();
        ImageBank.loadPalettes();
        // 131291, the death marker: 10 x 10, red, centred
        Sprite marker = new Sprite(ImageBank.openSheet(131291, true));
        Image buffer = Image.createImage(40, 40);
        marker.draw(buffer.getGraphics(), 20, 20);
        // The 10 x 10 part centred on (20,20) covers 15 to 24, so (15,15) is its corner and
        // (14,15) keeps the buffer's white.
        assertEquals(0xFFC01818, ImageBankTest.pixel(buffer, 15, 15));
        assertEquals(0xFFFFFFFF, ImageBankTest.pixel(buffer, 14, 15));
    }
}
