/*
 * Starts level 1 through Play, presses digit keys through Game and runs ticks until the head
 * moves, then checks its cell; a reversing key must be ignored.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Steering the snake with 2, 4, 6, 8 on level 1 (head (3,6), facing right). */
public class SteerTest
{
    @Test
    public void keysTurnTheSnakeOneCellATick()
    {
        Play.adventure(1);
        Play.steps(1, 2000);
        assertArrayEquals(new int[] {4, 6}, Play.head());
        Game.press('2');
        Play.steps(2, 1000);
        assertArrayEquals(new int[] {4, 4}, Play.head());
        Game.press('4');
        Play.steps(1, 1000);
        assertArrayEquals(new int[] {3, 4}, Play.head());
        // the adventure's difficulty 1 moves a cell every 360 ms
        int ms = 0;
        // Counts frames until the head's x changes; with 360 ms a cell, the total must fall within
        // one frame of it.
        for (int x = Play.head()[0]; Play.head()[0] == x; ms += Game.FRAME)
        {
            Game.run(Game.FRAME);
        }
        assertTrue(ms + " ms", Math.abs(ms - 360) <= Game.FRAME);
        assertArrayEquals(new int[] {2, 4}, Play.head());
    }

    @Test
    public void noTurnBackIntoItself()
    {
        Play.adventure(1);
        // Facing right, 4 would reverse, so it is ignored and the head still steps to (4,6).
        Game.press('4');
        Play.steps(1, 2000);
        assertArrayEquals(new int[] {4, 6}, Play.head());
        Game.press('2');
        Play.steps(1, 1000);
        Game.press('8');
        Play.steps(1, 1000);
        assertArrayEquals(new int[] {4, 4}, Play.head());
    }
}
