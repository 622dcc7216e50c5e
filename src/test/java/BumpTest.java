import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A wall holds the snake; the dead end of level 10 (5,5)-(5,8) shrinks it to death; a trap that opens lets it go; blocks stop it while closed. */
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
        // The start length of 3 plus two food gives 5.
        assertEquals(5, Play.board().getSegmentCount());
        // The food at (2,8) is eaten on the way; the retry puts it back.
        assertEquals(0, Play.cell(2, 8));
        Play.at(5, 5, 3000);
    }

    /** Runs until the game-over box is open (the one-time tip 11 closed on the way). */
    private static void toGameOver()
    {
        // lastState 4 is the tip box, which '5' closes; lastState 3 is game over.
        for (int t = 0; Play.game().lastState != 3; t += 330)
        {
            assertTrue("no game over", t < 10000);
            if (Play.game().lastState == 4)
            {
                Game.press('5');
            }
            Game.run(330);
        }
        // This gives the game-over box time before commands are sent to it.
        Game.run(1000);
    }

    @Test
    public void deadEndShrinksTheSnakeUntilItDiesThenRetry()
    {
        intoDeadEnd();
        // Pressed against the dead end, the snake shrinks within 150 ms.
        Game.run(150);
        assertEquals(3, Play.board().getSegmentCount());
        // It shrinks down to one segment, still at (5,5).
        Game.run(1100);
        assertArrayEquals(new int[] {5, 5}, Play.head());
        assertEquals(1, Play.board().getSegmentCount());
        toGameOver();
        assertTrue(Play.board().isDead());
        assertTrue(Play.dialog());
        // Command 2 retries the level: the head, length, score and food are all reset.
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
        // Two seconds against a plain wall cost no segment.
        Game.run(2000);
        assertArrayEquals(new int[] {10, 6}, Play.head());
        assertEquals(3, Play.board().getSegmentCount());
        assertFalse(Play.board().isDying());
        Game.press('2');
        // A turn away from the wall lets the snake move again.
        Play.steps(1, 1000);
        assertArrayEquals(new int[] {10, 5}, Play.head());
    }

    /** Level 1: two food, then a coil into the corner (1,1), boxed in by the wall and its own body (2,1). */
    @Test
    public void trapEndsWhenTheShrinkFreesTheWay()
    {
        Play.adventure(1);
        Play.at(8, 6, 5000);
        // Each key is paired with the cell to reach before the next key is pressed.
        Play.steer("2424842", new int[][] {{8, 2}, {3, 2}, {3, 1}, {2, 1}, {2, 2}, {1, 2}, {1, 1}}, 5000);
        Game.run(1500);
        assertFalse(Play.board().isDying());
        // The snake ate two food (3 + 2 = 5) and the shrink took one cell, which freed the way.
        assertEquals(4, Play.board().getSegmentCount());
        // held at the wall as at any wall; the freed cell (2,1) takes it on
        Game.press('6');
        Play.at(2, 1, 1000);
        Play.steps(1, 1000);
        assertFalse(Play.board().isDying());
        assertEquals(4, Play.board().getSegmentCount());
    }

    /** Level 9: the dynamic block (8,7) holds the snake until it opens; blocks 1 (3,7) and 8 (4,4) close and open too, drawn as they are. */
    @Test
    public void blocksStopTheSnakeOnlyWhileClosed()
    {
        Play.adventure(9);
        BoardView view = Play.view();
        // the bonus food (7,6) on the way brings a tip
        Play.at(7, 6, 5000);
        Play.begin();
        Play.at(8, 6, 1000);
        Game.press('8');
        Game.run(Game.FRAME);
        assertTrue(view.isRunningCell(8, 7));
        assertEquals(0xB07030, Play.pixel(8, 7));
        boolean opened = false;
        // While the block is closed, the head stays at x 8 on row 6; it enters (8,7) only after
        // the block opens.
        for (int t = 0; Play.head()[1] == 6; t += Game.FRAME)
        {
            assertTrue("never opens", t < 5000);
            assertEquals(8, Play.head()[0]);
            opened |= !view.isRunningCell(8, 7);
            Game.run(Game.FRAME);
        }
        assertTrue(opened);
        assertArrayEquals(new int[] {8, 7}, Play.head());
        // held at the bottom wall below: a whole cycle of the blocks
        Play.at(8, 10, 3000);
        int[] seen = new int[4];
        for (int t = 0; t < 4000; t += Game.FRAME)
        {
            boolean closed1 = view.cellStateAt(3, 7) == 3;
            boolean closed8 = view.isFreeCell(4, 4);
            // seen counts block 1 open and closed in slots 0 and 1, and block 8 in slots 2 and 3.
            seen[closed1 ? 1 : 0]++;
            seen[closed8 ? 3 : 2]++;
            assertEquals(closed1, Play.pixel(3, 7) == 0x8B5A2B);
            assertEquals(closed8, Play.pixel(4, 4) == 0x5A3A1A);
            // Samples are taken every third frame for 4000 ms.
            Game.run(Game.FRAME * 3);
        }
        for (int i = 0; i < 4; i++)
        {
            assertTrue("block " + (i < 2 ? 1 : 8) + (i % 2 == 0 ? " never open" : " never closed"), seen[i] > 0);
        }
    }

    @Test
    public void gameOverQuitGoesBackToTheLevelSelect()
    {
        intoDeadEnd();
        toGameOver();
        // Command 7 quits to the level select, which is state 37.
        Game.command(7);
        Game.until(37, 5000);
    }
}
