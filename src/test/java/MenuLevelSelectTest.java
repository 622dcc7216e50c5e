import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** New adventure and level select: the tutorial tip on the first visit, 4 and 6 page, a locked level cannot start, not even by a select sent with the move to it. */
public class MenuLevelSelectTest
{
    private static boolean tutorial()
    {
        return (Boolean) Game.field(Difficulty.class, Game.host(), "tutorialMode");
    }

    private static int level()
    {
        return (Integer) Game.field(Difficulty.class, Game.host(), "currentLevel");
    }

    private static boolean selectShown()
    {
        // Select counts as shown when either soft key carries command 0, the command used as
        // select further down.
        return Canvas.getSoftKey(0) == 0 || Canvas.getSoftKey(1) == 0;
    }

    /** A key as a phone's key: the press on one frame, the release on the next. */
    private static void tap(int key)
    {
        // A frame runs between press and release, so the game sees them as separate events.
        Canvas.queueInput(key, 0);
        Game.run(Game.FRAME);
        Canvas.queueInput(key, 1);
        Game.run(Game.FRAME);
    }

    @Test
    public void tutorialOnFirstVisitOnlyPagingAndOnlyUnlockedLevelsStart()
    {
        Game.start();
        Game.toMainMenu();
        Game.choose(3);
        Game.until(37, 5000);
        Game.run(1500);
        assertTrue(tutorial());
        // The first tip on the first visit is text 66, which is the dialog's first entry.
        assertEquals(Canvas.getText(66), ((String[]) Game.field(ItemList.class, Game.game().dialog, "texts"))[0]);
        // the release of the fire that closed the tip starts no level
        tap('5');
        Game.run(3000);
        assertFalse(tutorial());
        assertEquals(37, Game.state());
        tap('6');
        Game.run(600);
        // Level 2 is still locked on the first visit, so select stays hidden and fire must not
        // leave state 37.
        assertEquals(2, level());
        assertFalse(selectShown());
        tap('5');
        Game.run(3000);
        assertEquals(37, Game.state());
        for (int i = 0; i < 20; i++)
        {
            tap('6');
        }
        // Twenty taps each way overshoot both ends, so paging must stop at 16 and at 1.
        assertEquals(16, level());
        for (int i = 0; i < 20; i++)
        {
            tap('4');
        }
        assertEquals(1, level());
        // back to the menu and in again: no tip on the second visit
        Game.command(5);
        Game.until(0, 5000);
        Game.choose(3);
        Game.until(37, 5000);
        Game.run(1500);
        assertFalse(tutorial());
        assertTrue(selectShown());
        // a select pressed with the move to a locked level, as fast fingers can, starts nothing there
        tap('6');
        // Select sent right after the move to a locked level must leave the state on 37.
        Game.command(0);
        assertEquals(37, Game.state());
        tap('4');
        tap('5');
        Game.until(28, 10000);
        // The level started is level 1, not the locked one tried before.
        assertEquals(1, GameScreen.level);
    }
}
