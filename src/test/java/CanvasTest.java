/*
 * Pins down Canvas behaviour the game relies on. Resource ids give byte arrays and asset readers
 * of equal length, with null for unknown ids. Texts follow the language and mode and take
 * arguments. A saved record reads back value by value until end of file.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.EOFException;

import org.junit.Test;

/** The facade's own rules that the game rests on: resources, texts, records. */
public class CanvasTest
{
    @Test
    public void resourceIdsNameFilesAndMissingOnesAreNull() throws Exception
    {
        // 1114217 is pack 17, index 105: the palette index, a whole number of 4-byte ids
        assertEquals(0, Canvas.readBytes((17 << 16) | 105).length % 4);
        // The asset reader and the raw bytes come from the same id, so their lengths agree.
        assertEquals(Canvas.readBytes(1114217).length, Canvas.loadAsset(1114217).length());
        assertNull(Canvas.readBytes(4242));
        assertNull(Canvas.loadAsset(4242));
    }

    @Test
    public void textsFollowTheLanguageAndFormat()
    {
        Canvas.setLanguage("de");
        assertEquals("Punkte", Canvas.getText(62));
        // Mode 0 brings back the English text even though "de" was set, as the language index
        // check confirms.
        Canvas.setMode(0);
        assertEquals("Score", Canvas.getText(62));
        assertEquals("en", Canvas.getLanguages()[Canvas.getLanguageIndex()][1]);
        // An unknown text id gives an empty string, not null.
        assertEquals("", Canvas.getText(9999));
        // The argument "3" fills the placeholder in text 97. The backslash and n stay as two
        // literal characters.
        assertEquals("\\nUses left: 3.", Canvas.formatText(Canvas.getText(97), new String[] {"3"}));
    }

    @Test
    public void recordWrittenIsReadBackAndAnEmptyOneIsAbsent() throws Exception
    {
        Phone.init();
        DataReader data = DataReader.create();
        data.writeByte(-2);
        data.writeBoolean(true);
        data.writeInt(-123456789);
        Canvas.saveRecord("settings-test", data, 1);
        DataReader back = Canvas.loadRecord("settings-test");
        assertEquals(-2, back.readByte());
        assertEquals(true, back.readBoolean());
        assertEquals(-123456789, back.readInt());
        // Reading past the last written value must throw EOFException, so the empty catch is the
        // passing path.
        try
        {
            back.readUnsignedByte();
            throw new AssertionError("read past the end");
        }
        catch (EOFException expected)
        {
        }
        // Saving a null reader leaves no record, so loading then gives null, as for a name never
        // saved.
        Canvas.saveRecord("settings-test", (DataReader) null, 1);
        assertNull(Canvas.loadRecord("settings-test"));
        assertNull(Canvas.loadRecord("never-written"));
    }
}
