import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 10 job 3: a wall holds the snake; the dead end of level 10 (5,5)-(5,8) shrinks it to death. */
public class BumpTest
{
    /** Level 10 (start (3,6) facing up): two food, then up the dead end; the snake has length 5. */
    private static void intoDeadEnd()
    {
        Play.adventure(10);
        Game.press('4');
        Play.at(2, 6, 3000);
        Game.press('8');
        Play.at(2, 10, 3000);
        Game.press('6');
        Play.at(5, 10, 3000);
        Game.press('2');
        assertEquals(5, Play.board().getSegmentCount());
        assertEquals(0, Play.cell(2, 8));
        Play.at(5, 5, 3000);
    }

    /** Runs until the game-over box is open (the one-time tip 11 closed on the way). */
    private static void toGameOver()
    {
        for (int t = 0; Play.game().lastState != 3; t += 330)
        {
            assertTrue("no game over", t < 10000);
            if (Play.game().lastState == 4)
            {
                Game.press('5');
            }
            Game.run(330);
        }
        Game.run(1000);
    }

    @Test
    public void deadEndShrinksTheSnakeUntilItDiesThenRetry()
    {
        intoDeadEnd();
        Game.run(150);
        assertEquals(3, Play.board().getSegmentCount());
        Game.run(1100);
        assertArrayEquals(new int[] {5, 5}, Play.head());
        assertEquals(1, Play.board().getSegmentCount());
        toGameOver();
        assertTrue(Play.board().isDead());
        assertTrue(Play.dialog());
        Game.command(2);
        Play.begin();
        assertArrayEquals(new int[] {3, 6}, Play.head());
        assertEquals(3, Play.board().getSegmentCount());
        assertEquals(0, Play.game().score);
        assertEquals(5, Play.cell(2, 8));
    }

    @Test
    public void wallHoldsTheSnake()
    {
        Play.adventure(1);
        Play.at(10, 6, 5000);
        Game.run(2000);
        assertArrayEquals(new int[] {10, 6}, Play.head());
        assertEquals(3, Play.board().getSegmentCount());
        assertFalse(Play.board().isDying());
        Game.press('2');
        Play.steps(1, 1000);
        assertArrayEquals(new int[] {10, 5}, Play.head());
    }

    @Test
    public void gameOverQuitGoesBackToTheLevelSelect()
    {
        intoDeadEnd();
        toGameOver();
        Game.command(7);
        Game.until(37, 5000);
    }
}
