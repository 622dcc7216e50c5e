/*
 * Exercises ItemList's key handling and its pop-up layout. The first test puts commands 24 and 5
 * in slots 0 and 1 of a one-row list, activates it, and reads from update which command each key
 * press produced. The second test builds two menu pop-ups, lays them out through the host's
 * layoutMenu, then steps the selection down every row. For each row it checks that the line breaks
 * made at layout stay the same and that the text still fits the text area.
 */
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
        // Commands 24 and 5 are registered with the canvas before the list refers to them by id in
        // its commands slots.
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
        // The character '5' gives slot 0's command as the pair {0, 24}, and only once: the next
        // update returns null because the press has been used up.
        list.handleKey('5', 0);
        assertArrayEquals(new int[] {0, 24}, list.update(16));
        assertNull(list.update(16));
        // Key code 5 with the second argument 3 gives slot 1's command instead.
        list.handleKey(5, 3);
        assertArrayEquals(new int[] {0, 5}, list.update(16));
        // Neither code 9 with argument 3 nor '5' with argument 1 leaves a command for update to
        // return.
        list.handleKey(9, 3);
        list.handleKey('5', 1);
        assertNull(list.update(16));
        // a lone Back (type 1) is on the right soft key, as beside another command
        list.commands[0] = -1;
        list.activate();
        // With slot 0 set to -1, the left soft key reads -1 and command 5 stays on the right.
        assertEquals(-1, Canvas.getSoftKey(0));
        assertEquals(5, Canvas.getSoftKey(1));
    }

    /**
     * Pop-ups laid out by Difficulty.layoutMenu, each with a row that is widest in the selected font,
     * the second with a choice: selecting any row changes no row's lines, and each row fits while selected.
     */
    @Test
    public void selectingARowOfAPopupKeepsEveryRowsLines()
    {
        Game.start();
        Game.toMainMenu();
        String[][] rows = {{"Go", "Reset progress"}, {"Go", "Sound", "Quit"}};
        for (String[] texts : rows)
        {
            ItemList list = new ItemList();
            list.setup(1, texts.length, 1);
            for (int i = 0; i < texts.length; i++)
            {
                list.setItem(i, 0, texts[i], null, 0);
            }
            boolean sound = texts.length == 3;
            if (sound)
            {
                list.setChoice(1, texts[1], null, new String[] {"On", "Off"}, null, 0);
            }
            list.setLayout(4);
            Game.host().layoutMenu(list);
            // The outer array is cloned before any key is pressed, so a row that gets new line
            // arrays on selection would make the later comparison fail.
            String[][] lines = ((String[][]) Game.field(ItemList.class, list, "lines")).clone();
            // The '8' press comes after each pass's checks, so pass i finds row i selected.
            for (int i = 0; i < texts.length; i++, list.handleKey('8', 0))
            {
                assertEquals(i, list.selected);
                assertArrayEquals(lines, (String[][]) Game.field(ItemList.class, list, "lines"));
                assertEquals(texts[i], lines[i][0]);
                // The choice row also has to fit its widest value: the width of "Off" plus 4, so a
                // 20-pixel "Off" needs 24 pixels beside the row's text.
                int side = sound && i == 1 ? ItemList.footerLabel.getStringWidth("Off") + 4 : 0;
                assertTrue(texts[i], ItemList.footerLabel.getStringWidth(texts[i]) + side <= list.textAreaWidth);
            }
        }
    }
}
