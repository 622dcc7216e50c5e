/*
 * Unlocks every adventure level with the key sequence allowed by the Cheats property, plants best
 * scores, then goes through options, reset progress and the confirm item. It then checks that the
 * maximum level, both score tables and the main menu's continue item are back to their first-run
 * values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Reset progress: options, reset progress, yes locks the levels again and clears the scores. */
public class MenuResetTest
{
    private static boolean continueShown()
    {
        return ((boolean[]) Game.field(ItemList.class, Game.menu(), "used"))[2];
    }

    @Test
    public void resetLocksTheLevelsAgainAndClearsTheScores()
    {
        Phone.init();
        JadHost.setProperty("Cheats", "1");
        Game.start();
        Game.toMainMenu();
        for (char key : "7863224328".toCharArray())
        {
            Game.press(key);
        }
        Game.run(2100);
        Game.choose(3);
        Game.until(37, 5000);
        // The tip shows only on a first visit, so fire is pressed at most ten times, and only
        // while tutorialMode stays set.
        for (int i = 0; i < 10 && (Boolean) Game.field(Difficulty.class, Game.host(), "tutorialMode"); i++)
        {
            Game.press('5');
            Game.run(1500);
        }
        // After key 0 in the level select, getMaxLevel must read 16, the top level.
        Game.press('0');
        assertEquals(16, Game.host().getMaxLevel());
        Game.command(5);
        Game.until(0, 5000);
        assertTrue(continueShown());
        GameScreen game = Game.game();
        game.bestScores[4] = 900;
        game.bestScoresMode2[2] = 40;

        Game.choose(9);
        Game.until(4, 3000);
        Game.choose(5);
        Game.until(16, 3000);
        // The confirm menu opens on item 1; key 2 moves the selection up to yes before fire.
        assertEquals(1, Game.menu().selected);
        Game.press('2');
        Game.press('5');
        Game.until(4, 3000);
        Game.command(5);
        Game.until(0, 3000);
        assertEquals(1, Game.host().getMaxLevel());
        // The same GameScreen object is read before and after the reset, so these zeros come from
        // the reset and not from a new screen.
        assertEquals(0, game.bestScores[4]);
        assertEquals(0, game.bestScoresMode2[2]);
        assertFalse(continueShown());
    }
}
