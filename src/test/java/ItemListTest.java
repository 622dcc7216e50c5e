import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ItemListTest
{
    @Test
    public void fireAndTheSoftKeysGiveTheCommandOfTheirSlot()
    {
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
    }
}
