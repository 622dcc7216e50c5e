import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/** The Help and About screens show their texts and Back, on the right soft key, returns to the main menu. */
public class MenuHelpAboutTest
{
    private static List<String> texts()
    {
        return Arrays.asList((String[]) Game.field(ItemList.class, Game.menu(), "texts"));
    }

    /** The colours down the list's scroll bar below its title, other than the white page. */
    private static Set<Integer> scrollBarColours()
    {
        ItemList list = Game.menu();
        int[] screen = Game.screen();
        Set<Integer> colours = new HashSet<Integer>();
        // The scan runs from a quarter of the way down the list, below its title, to 4 pixels
        // above its bottom, in the column 4 pixels inside its right edge.
        for (int y = list.y + list.height / 4; y < list.y + list.height - 4; y++)
        {
            colours.add(screen[y * Canvas.getWidth() + list.x + list.width - 4] & 0xFFFFFF);
        }
        // What is left are the track and thumb colours.
        colours.remove(0xFFFFFF);
        return colours;
    }

    @Test
    public void helpScrollsItsTextAboutShowsVersionAndBothReturn()
    {
        Game.start();
        Game.toMainMenu();
        Game.choose(10);
        Game.until(14, 3000);
        assertTrue(texts().contains(Canvas.getText(29)));
        assertEquals(5, Canvas.getSoftKey(1));
        // the track and its thumb both show on the white page
        assertEquals(2, scrollBarColours().size());
        Game.press('8');
        // Help is longer than one page, so '8' scrolls it.
        assertTrue((Integer) Game.field(ItemList.class, Game.menu(), "scroll") > 0);
        Game.command(5);
        Game.until(0, 3000);

        Game.choose(12);
        Game.until(15, 3000);
        // About must hold both text 30 and text 54.
        assertTrue(texts().containsAll(Arrays.asList(Canvas.getText(30), Canvas.getText(54))));
        assertEquals(5, Canvas.getSoftKey(1));
        Game.command(5);
        Game.until(0, 3000);
        assertEquals(0, Game.state());
    }
}
