/*
 * Tests the more-games link pages reached from the main menu, using the shared Game and Phone
 * harness. The tests check how the page index wraps, which link is handed to the phone, what shows
 * when there is no link or the open fails, and the return to the main menu. Each test starts the
 * game again through toMoreGames, then steps with key presses and soft-key commands. Every way out
 * is checked by assertBackOnItem7.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** More games: the link pages of the shipped JAD (two links, then "nolink"), opened from the main menu. */
public class MenuMoreGamesTest
{
    /** From a new start to the first link page, through main item 1 (first visit) or 7 (later). */
    private static void toMoreGames()
    {
        Game.start();
        Game.toMainMenu();
        while (Game.menu().selected != 1 && Game.menu().selected != 7)
        {
            Game.press('8');
        }
        Game.press('5');
        Game.until(24, 3000);
    }

    private static void assertBackOnItem7()
    {
        Game.until(0, 3000);
        assertEquals(7, Game.menu().selected);
        // With used[1] false, main item 1 is no longer shown once the link pages have been
        // visited, so only item 7 leads back in.
        assertFalse(((boolean[]) Game.field(ItemList.class, Game.menu(), "used"))[1]);
    }

    @Test
    public void theOpenCommandCallsTheBrowserWithTheLinkAndBackReturnsToTheMenu()
    {
        toMoreGames();
        // Samples the pixel six columns in from the left on the middle row; any colour other than
        // opaque white is taken as the page's left arrow.
        int arrow = Game.screen()[Canvas.getWidth() * (Canvas.getHeight() / 2) + 6];
        assertTrue(arrow != 0xFFFFFFFF);
        Game.press('6');
        // Command 34 opens the link of the current page, here page 1 after one press of 6 from
        // page 0; the link goes through platformRequest and is appended to Phone.opened.
        Game.command(34);
        assertEquals("http://localhost:8080/games?id=2&aid=4&clk=0&car=local&lng=en",
                Phone.opened.get(Phone.opened.size() - 1));
        assertBackOnItem7();

        Game.press('5');
        Game.until(24, 3000);
        // Command 5 leaves the link page without opening anything.
        Game.command(5);
        assertBackOnItem7();
    }

    @Test
    public void pagesWrapAndTheNolinkAndFailedPagesShow()
    {
        toMoreGames();
        // On page 0, key 4 wraps to page 2, and key 6 from page 2 wraps back to 0, so the three
        // pages form a ring.
        Game.press('4');
        assertEquals(2, AdLinks.pageIndex);
        Game.press('6');
        assertEquals(0, AdLinks.pageIndex);
        Game.press('4');
        // Opening page 2, the nolink page, shows the page with index -2 rather than calling the
        // phone; the extra frame lets the shown page switch.
        Game.command(34);
        Game.run(Game.FRAME);
        assertEquals(-2, AdLinks.shownIndex);
        Game.press('6');
        assertEquals(-2, AdLinks.pageIndex);
        Game.press('5');
        Game.run(Game.FRAME);
        assertEquals(2, AdLinks.shownIndex);

        Game.press('6');
        int opened = Phone.opened.size();
        // With refuse set, platformRequest throws ConnectionNotFoundException and records nothing.
        // The flag is cleared at once so later opens reach the list. The failed open shows page
        // -1.
        Phone.refuse = true;
        Game.command(34);
        Phone.refuse = false;
        Game.run(Game.FRAME);
        assertEquals(-1, AdLinks.shownIndex);
        assertEquals(opened, Phone.opened.size());
        Game.press('5');
        assertBackOnItem7();
    }
}
