/*
 * Enters adventure level 2 and steers with Route toward cells of value 14 until power mode is on.
 * It then steers toward value-2 cells until one of them is gone. Finally it times the rest of
 * power mode frame by frame, counting changes of the board's blinking flag.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The power pill of level 2 gives ten seconds of power, blinking at the end; soft walls break only with it. */
public class PowerTest
{
    /**
     * Counts the value-2 cells of the current screen; a drop in the count means a soft wall has
     * been broken.
     */
    private static int count()
    {
        int n = 0;
        for (boolean soft : Route.cells(2))
        {
            n += soft ? 1 : 0;
        }
        return n;
    }

    @Test
    public void powerPillBreaksSoftWallsForTenSeconds()
    {
        Play.adventure(2);
        Game.press('2');
        Game.run(2500);
        assertEquals(5, Play.head()[1]);
        assertEquals(2, Play.board().getState());
        assertEquals(2, Play.cell(3, 4));
        for (int n = 0; !Play.board().isPowerMode(); n++)
        {
            assertTrue(n < 100);
            Play.begin();
            Route.step(Route.cells(14));
        }
        int ms = 0;
        int[] head = Play.head();
        // Each step adds a flat 400 ms, so ms only roughly tracks the time spent in power before
        // the wall breaks.
        for (int walls = count(); count() == walls; ms += 400)
        {
            assertTrue(ms < 8000);
            Play.begin();
            Route.step(Route.cells(2));
            head = Play.head();
        }
        assertEquals(0, Play.cell(head[0], head[1]));
        int flips = 0;
        boolean blinking = true;
        for (; Play.board().isPowerMode(); ms += Game.FRAME)
        {
            Game.run(Game.FRAME);
            boolean now = (Boolean) Game.field(Board.class, Play.board(), "blinking");
            flips += now != blinking ? 1 : 0;
            blinking = now;
            assertTrue(ms < 10500);
        }
        // More than 8.5 s of power in all, with at least eight flag changes, ending with the flag
        // off.
        assertTrue(ms > 8500 && flips >= 8);
        assertFalse(blinking);
    }
}
