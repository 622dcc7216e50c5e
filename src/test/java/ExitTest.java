import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** At the target length the exit opens, the run into it scores, the results box, the next level. */
public class ExitTest
{
    /** Eats until the target length opens the exit. */
    private static void eatToTarget()
    {
        // locked turns true once the target length has opened the exit.
        for (int n = 0; !GameScreen.locked; n++)
        {
            assertTrue("head " + Play.head()[0] + "," + Play.head()[1] + " state " + Play.board().getState(), n < 200);
            Play.begin();
            Route.step(Route.cells(5));
        }
        assertEquals(GameScreen.targetCount, Play.board().getLength());
    }

    /** Eats until the exit opens, then runs into it; the score as the head enters. */
    private static int eatThenExit()
    {
        eatToTarget();
        for (int n = 0; Play.board().getState() != 3; n++)
        {
            assertTrue("head " + Play.head()[0] + "," + Play.head()[1], n < 100);
            Play.begin();
            // 12 is the value of an open exit cell.
            Route.step(Route.cells(12));
        }
        // The score is read on the frame state 3 begins, before the exit run adds to it.
        return (Integer) Game.field(GameScreen.class, Play.game(), "score");
    }

    @Test
    public void levelOneExitRunScoresAndUnlocksLevelTwo()
    {
        Play.adventure(1);
        int entered = eatThenExit();
        Game.run(1200);
        int run = (Integer) Game.field(GameScreen.class, Play.game(), "score");
        // The exit run adds a whole multiple of 200.
        assertTrue(run > entered && (run - entered) % 200 == 0);
        for (int t = 0; !Play.dialog(); t += 100)
        {
            assertTrue(t < 10000);
            Game.run(100);
        }
        Game.run(1500);
        Game.press('5');
        Game.until(37, 10000);
        assertEquals(2, Game.host().getMaxLevel());
        assertEquals(2, Play.level());
    }

    /** Level 1, exit (11,9): shut it is a wall, drawn as one; the target opens it; a restart shuts it again. */
    @Test
    public void shutExitHoldsTheSnakeLikeAWallUntilTheTargetOpensIt()
    {
        Play.adventure(1);
        assertEquals(4, Play.cell(11, 9));
        // The shut exit is drawn like the top-wall cell (11,0) in the same column.
        assertEquals(Play.pixel(11, 0), Play.pixel(11, 9));
        Route.to(10, 9);
        Game.run(1000);
        int length = Play.board().getSegmentCount();
        Game.press('6');
        Game.run(2000);
        assertArrayEquals(new int[] {10, 9}, Play.head());
        assertFalse(Play.board().isDying());
        // Held at a shut exit, the snake loses no segment, as at any wall.
        assertEquals(length, Play.board().getSegmentCount());
        eatToTarget();
        Play.begin();
        assertEquals(12, Play.cell(11, 9));
        assertTrue(Play.pixel(11, 0) != Play.pixel(11, 9));
        // Command 9 opens the menu in state 10, and item 5 restarts the level into state 28, with
        // the exit shut again.
        Game.command(9);
        Game.until(10, 5000);
        Game.choose(5);
        Game.until(28, 5000);
        assertEquals(4, Play.cell(11, 9));
    }
}
