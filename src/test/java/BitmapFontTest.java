import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** BitmapFont over a shipped font: glyph lookup, string width and line height. */
public class BitmapFontTest
{
    @Test
    public void shippedBodyFontFindsGermanLettersAndMeasuresText() throws Exception
    {
        Phone.init();
        ImageBank.loadPalettes();
        BitmapFont font = new BitmapFont(ImageBank.loadFrame(65551), Canvas.loadAsset(65539), null, 16777215, 0);
        int space = font.charIndex(' ');
        assertTrue(font.charIndex('A') != space && font.charIndex('A') != font.charIndex('B'));
        assertTrue(font.charIndex('\u00e4') != space && font.charIndex('\u00df') != space);
        // characters the font lacks fall back to the space glyph
        assertEquals(space, font.charIndex('\u20ac'));
        assertEquals(font.advances[font.charIndex('W')] + font.advances[font.charIndex('i')],
                font.getStringWidth("Wi"));
        byte[] table = Canvas.readBytes(65539);
        assertEquals(table[3] + table[4], font.getLineHeight());
    }
}
