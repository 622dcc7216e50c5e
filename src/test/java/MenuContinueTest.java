import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Continue: after a won level the main menu shows Continue, each row on one line with no scroll bar, and Continue starts the highest unlocked level. */
public class MenuContinueTest
{
    private static boolean continueShown()
    {
        // Row 2 of the main menu is Continue, and used marks the rows that are shown.
        return ((boolean[]) Game.field(ItemList.class, Game.menu(), "used"))[2];
    }

    /** Closes the level's first message, then ends the level with the points as the game does, and confirms the results. */
    static void win(int points)
    {
        // Gives the level's first message time to open before '5' closes it.
        Game.run(1500);
        Game.press('5');
        Game.run(1200);
        GameScreen game = Game.game();
        game.addScore(points);
        game.recordScore();
        game.finishLevel();
        game.nextState = 2;
        // Waits for the results screen, then '5' confirms it.
        Game.run(1500);
        Game.press('5');
    }

    private static void firstLevel()
    {
        Game.start();
        Game.toMainMenu();
        assertFalse(continueShown());
        adventureFromMainMenu();
    }

    /** Main menu to the first level of a new adventure, past the level select's tutorial tip. */
    static void adventureFromMainMenu()
    {
        Game.choose(3);
        Game.until(37, 5000);
        // The first '5' closes the level select's tutorial tip, and the second starts the selected
        // level.
        Game.run(1500);
        Game.press('5');
        Game.run(600);
        Game.press('5');
        Game.until(28, 10000);
    }

    @Test
    public void continueStartsTheHighestUnlockedLevel()
    {
        firstLevel();
        win(100);
        Game.until(37, 10000);
        // Winning level 1 unlocks level 2.
        assertEquals(2, Game.host().getMaxLevel());
        Game.command(5);
        Game.until(0, 5000);
        assertTrue(continueShown());
        assertFalse(Game.menu().hasScrollbar);
        boolean[] used = (boolean[]) Game.field(ItemList.class, Game.menu(), "used");
        String[][] lines = (String[][]) Game.field(ItemList.class, Game.menu(), "lines");
        for (int i = 0; i < used.length; i++)
        {
            // Every row that is shown fits on one line.
            assertTrue(!used[i] || lines[i].length == 1);
        }
        Game.choose(2);
        Game.until(28, 10000);
        assertEquals(2, GameScreen.level);
        assertEquals(1, GameScreen.gameMode);
    }

    @Test
    public void firstWinOfLevel16ShowsTheEndAndHidesContinue()
    {
        firstLevel();
        win(10);
        // Levels 2 to 16 are each started through Continue, which must give the next level every
        // time.
        for (int level = 2; level <= 16; level++)
        {
            Game.until(37, 10000);
            Game.command(5);
            Game.until(0, 5000);
            Game.choose(2);
            Game.until(28, 10000);
            assertEquals(level, GameScreen.level);
            win(10);
        }
        Game.run(1500);
        // After the 16th win the dialog shows text 65, the end.
        assertEquals(Canvas.getText(65), ((String[]) Game.field(ItemList.class, Game.game().dialog, "texts"))[0]);
        Game.press('5');
        Game.until(0, 10000);
        assertTrue(Game.host().isFinished());
        assertFalse(continueShown());
    }
}
