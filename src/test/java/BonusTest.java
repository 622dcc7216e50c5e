import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The bonus screen of level 4 (screen 2; fish 0 starts at (7,5)). */
public class BonusTest
{
    /** Pixels of fish body (orange) on the screen as drawn now. */
    private static int fishPixels()
    {
        int n = 0;
        for (int pixel : Game.screen())
        {
            // The screen is ARGB, so the alpha byte is masked off before comparing.
            n += (pixel & 0xFFFFFF) == 0xF08020 ? 1 : 0;
        }
        return n;
    }

    /** The cells of the fish that swim. */
    private static boolean[] fishCells(Piece[] fish)
    {
        // One flag per cell of a 12 by 12 grid, indexed x + y * 12.
        boolean[] cells = new boolean[144];
        for (int i = 0; i < fish.length; i++)
        {
            // Fish that are not active add no cells.
            for (int j = 0; fish[i].isActive() && j < fish[i].getDrawCount(); j++)
            {
                Cursor cell = fish[i].segmentAt(j);
                // A negative x marks a path entry that holds no cell.
                if (cell.xPos >= 0)
                {
                    cells[cell.xPos + cell.yPos * 12] = true;
                }
            }
        }
        return cells;
    }

    /** The snake runs right along its start row through the passages onto the bonus screen, and takes keys there. */
    static void toBonusScreen(int level)
    {
        Play.adventure(level);
        // the fish turn at random: a fixed seed makes every run the same
        Play.set(RandomUtil.class, null, "seed", 1);
        // Tips that open on the way are closed, so the snake keeps running until the bonus piece
        // has the turn.
        for (int t = 0; GameScreen.turn != GameScreen.bonusPiece; t += Game.FRAME)
        {
            assertTrue("no bonus screen", t < 30000);
            if (Play.dialog())
            {
                Play.begin();
            }
            Game.run(Game.FRAME);
        }
        Play.begin();
    }

    @Test
    public void fishEmergesAndSwimsOnItsOwnThenTheSnakeGoesOn()
    {
        toBonusScreen(4);
        Piece fish = Play.game().pieces[0];
        assertEquals(1, fish.getDrawCount());
        assertEquals(0, fishPixels());
        // Phase 3 is when the fish comes out.
        for (int t = 0; GameScreen.actionCode != 3; t += Game.FRAME)
        {
            assertTrue("no intro", t < 5000);
            Game.run(Game.FRAME);
        }
        // the snake waits while the fish comes out and swims off
        assertEquals(0, Play.board().getState());
        Game.run(3000);
        assertTrue(fish.getDrawCount() > 3);
        assertTrue(fish.getPosition().xPos < 7);
        // 3 * 14 * 14 = 588, more than three 14 by 14 cells of orange body.
        assertTrue(fishPixels() > 3 * 14 * 14);
        for (int t = 0; GameScreen.actionCode != 5; t += Game.FRAME)
        {
            assertTrue("no end of the bonus intro", t < 20000);
            Game.run(Game.FRAME);
        }
        assertTrue(fish.isWon());
        int[] head = Play.head();
        Play.steps(1, 5000);
        // Once the intro has ended, the snake moves again, one cell to the right.
        assertEquals(head[0] + 1, Play.head()[0]);
    }

    /** Level 12 (bonus screen 3, fish 0 of 12 cells): with the power pill at (5,10) the snake bites the fish. */
    @Test
    public void biteSplitsTheFishAndTheBonusEndsWhenNoFishIsLeft()
    {
        toBonusScreen(12);
        for (int t = 0; GameScreen.actionCode != 5; t += Game.FRAME)
        {
            assertTrue("no end of the bonus intro", t < 20000);
            Game.run(Game.FRAME);
        }
        Piece[] fish = Play.game().pieces;
        assertEquals(12, fish[0].getDrawCount());
        // Cell value 14 marks the power pill at (5,10). The loop ends once the pill is eaten.
        for (int cells = 0; Play.cell(5, 10) == 14; cells++)
        {
            assertTrue("no power pill", cells < 40);
            Play.begin();
            Route.step(Route.cells(14));
        }
        assertTrue(Play.board().isPowerMode());
        // Fish 1 only becomes active when a bite splits fish 0.
        for (int cells = 0; !fish[1].isActive(); cells++)
        {
            assertTrue("no bite", cells < 60 && Play.board().isPowerMode());
            Play.begin();
            Route.step(fishCells(fish));
        }
        // the part behind the bite swims off as fish 1; the bitten front shrinks away
        assertTrue(fish[0].isBonusMode());
        assertTrue(fish[0].getDrawCount() <= 3);
        assertTrue(fish[1].getDrawCount() >= 3);
        Game.run(2000);
        assertFalse(fish[0].isActive());
        assertTrue(fish[1].isActive());
        // the snake keeps running into the fish, which lose cells until none is left: the bonus ends (phase 6)
        for (int cells = 0; GameScreen.actionCode != 6; cells++)
        {
            assertTrue("bonus goes on", cells < 400);
            Play.begin();
            Route.step(fishCells(fish));
        }
        for (int i = 0; i < fish.length; i++)
        {
            assertFalse(fish[i].isActive());
        }
    }

    /** A fish's cells from the head, as x + y * 20. */
    private static int[] cells(Piece fish)
    {
        int[] cells = new int[fish.getDrawCount()];
        for (int j = 0; j < cells.length; j++)
        {
            // The boards here are 20 wide, so (3,5) is 3 + 5 * 20 = 103.
            cells[j] = fish.segmentAt(j).xPos + fish.segmentAt(j).yPos * 20;
        }
        return cells;
    }

    /** The bitten-off part swims on as another fish (GameScreen's power bite): a second bite of the first fish leaves it as it is. */
    @Test
    public void splitOffFishKeepsItsCellsWhenTheFirstIsBittenAgain()
    {
        Piece[] fish = new Piece[2];
        Cursor[] path = new Cursor[17];
        for (int i = 0; i < fish.length; i++)
        {
            fish[i] = new Piece();
            fish[i].initBoard(16, 20, 20, 14, 14);
        }
        // fish 0: sixteen cells along row 5, the head at (17,5) swimming right
        for (int j = 0; j < path.length; j++)
        {
            path[j] = new Cursor();
            // Entries 0 to 15 run from x 17 down to x 2; entry 16 is (-1,-1) and ends the path.
            path[j].xPos = j < 16 ? 17 - j : -1;
            path[j].yPos = j < 16 ? 5 : -1;
            path[j].index = 2;
        }
        fish[0].setPathBuffer(path);
        assertTrue(fish[0].loadPath(0));
        // The cells behind (8,5) are x 7 down to 2. Moved one on they become x 8 down to 3, and
        // reversed the head is (3,5), which gives 103 to 108.
        fish[1].setPathBuffer(fish[0].buildPath(8, 5));
        assertTrue(fish[1].loadPath(0));
        // the six cells behind the bite, each moved one on, swim back the other way: head (3,5)
        int[] split = {103, 104, 105, 106, 107, 108};
        assertArrayEquals(split, cells(fish[1]));
        // Biting at (12,5) keeps x 17 to 13 in fish 0, which is 5 cells. Fish 1 must not change,
        // so it cannot share fish 0's cells.
        fish[0].buildPath(12, 5);
        assertEquals(5, fish[0].getDrawCount());
        assertArrayEquals(split, cells(fish[1]));
    }
}
