import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Job 14: the Help and About screens show their texts and Back returns to the main menu. */
public class MenuHelpAboutJobTest
{
    private static List<String> texts()
    {
        return Arrays.asList((String[]) Game.field(ItemList.class, Game.menu(), "texts"));
    }

    @Test
    public void helpScrollsItsTextAboutShowsVersionAndBothReturn()
    {
        Game.start();
        Game.toMainMenu();
        Game.choose(10);
        Game.until(14, 3000);
        assertTrue(texts().contains(Canvas.getText(29)));
        Game.press('8');
        assertTrue((Integer) Game.field(ItemList.class, Game.menu(), "scroll") > 0);
        Game.command(5);
        Game.until(0, 3000);

        Game.choose(12);
        Game.until(15, 3000);
        assertTrue(texts().containsAll(Arrays.asList(Canvas.getText(30), Canvas.getText(54))));
        Game.command(5);
        Game.until(0, 3000);
        assertEquals(0, Game.state());
    }
}
