/*
 * Checks BitmapFont against a font the game ships and against a small hand-built glyph table. Each
 * test starts the phone and loads the palettes before building a font from a frame image and a
 * glyph table.
 */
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
        // The width of "Wi" is just the two glyphs' advances added, so no spacing goes in between
        // letters.
        assertEquals(font.advances[font.charIndex('W')] + font.advances[font.charIndex('i')],
                font.getStringWidth("Wi"));
        byte[] table = Canvas.readBytes(65539);
        assertEquals(table[3] + table[4], font.getLineHeight());
    }

    @Test
    public void glyphRunStartingAboveAsciiIsFoundUnderItsCharacters() throws Exception
    {
        Phone.init();
        ImageBank.loadPalettes();
        // two glyphs, runs of one: ' ' and '\u00e4' (low byte 0xE4)
        byte[] glyph = {0, 0, 0, 5, 9, 7};
        // Five header bytes, then two records of three bytes plus the six glyph bytes each: 5 + 2
        // * 9 = 23. The records start at 5 and 14, and their glyph data is copied to 8 and 17.
        byte[] table = new byte[5 + 2 * (3 + glyph.length)];
        table[1] = 2;
        table[5] = 1;
        table[7] = 0x20;
        table[14] = 1;
        table[16] = (byte) 0xE4;
        System.arraycopy(glyph, 0, table, 8, glyph.length);
        System.arraycopy(glyph, 0, table, 17, glyph.length);
        BitmapFont font = new BitmapFont(ImageBank.loadFrame(65551), new DataReader(table), null, 16777215, 0);
        // Passes only if the run starting at 0xE4 gives its own glyph rather than the space
        // fallback.
        assertTrue(font.charIndex('\u00e4') != font.charIndex(' '));
    }
}
