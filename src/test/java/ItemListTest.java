import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ItemListTest
{
    @Test
    public void fireAndTheSoftKeysGiveTheCommandOfTheirSlot()
    {
        Canvas.addCommand(24, 100, null, 0);
        Canvas.addCommand(5, 83, null, 1);
        ItemList list = new ItemList();
        list.setup(1, 2, 0);
        list.setItem(1, 1, "text", null, 0);
        list.commands[0] = 24;
        list.commands[1] = 5;
        list.activate();
        assertEquals(24, Canvas.getSoftKey(0));
        assertEquals(5, Canvas.getSoftKey(1));
        list.handleKey('5', 0);
        assertArrayEquals(new int[] {0, 24}, list.update(16));
        assertNull(list.update(16));
        list.handleKey(5, 3);
        assertArrayEquals(new int[] {0, 5}, list.update(16));
        list.handleKey(9, 3);
        list.handleKey('5', 1);
        assertNull(list.update(16));
        // a lone Back (type 1) is on the right soft key, as beside another command
        list.commands[0] = -1;
        list.activate();
        assertEquals(-1, Canvas.getSoftKey(0));
        assertEquals(5, Canvas.getSoftKey(1));
    }

    /** A row that fits in the item font but not in the wider selected font wraps while it is selected. */
    @Test
    public void theSelectedRowIsMeasuredInTheFontThatDrawsIt() throws Exception
    {
        JadHost.launch();
        String text = "Get the full game";
        ItemList list = new ItemList();
        list.setup(1, 2, 1);
        list.setItem(0, 0, text, null, 0);
        list.setItem(1, 0, "Exit", null, 0);
        list.setBounds(0, 0, ItemList.bodyLabel.getStringWidth(text) + 8, 200);
        assertTrue(ItemList.footerLabel.getStringWidth(text) > list.textAreaWidth);
        String[] lines = ((String[][]) Game.field(ItemList.class, list, "lines"))[0];
        assertEquals(2, lines.length);
        for (String line : lines)
        {
            assertTrue(line, ItemList.footerLabel.getStringWidth(line) <= list.textAreaWidth);
        }
        list.handleKey('8', 0);
        assertEquals(1, list.selected);
        assertEquals(1, ((String[][]) Game.field(ItemList.class, list, "lines"))[0].length);
        JadHost.close();
    }
}
