import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 6 links challenge screen c1; its two screens hold three collectibles. */
public class ChallengeTest
{
    /** Steers along shortest ways to cells of the values while there are any, then to the goal cell, until it is entered. */
    private static void eatAllThenTo(int[] values, int goal)
    {
        int turn = GameScreen.turn;
        // The loop stops on a change of turn (the next screen) or on state 3 (the head entering
        // the exit).
        for (int cells = 0; GameScreen.turn == turn && Play.board().getState() != 3; cells++)
        {
            assertTrue("stuck at " + Play.head()[0] + "," + Play.head()[1], cells < 300);
            if (Play.dialog())
            {
                Play.begin();
            }
            // firstStep returns -1 when no cell holding one of the values can be reached. The
            // snake then makes for the goal.
            Route.step(Route.firstStep(Route.cells(values)) != -1 ? Route.cells(values) : Route.cells(goal));
        }
    }

    /** Level 6: eat everything on both screens (three collectibles, target length 12), then the exit, into challenge screen c1. */
    private static void toChallenge()
    {
        Play.adventure(6);
        Play.set(RandomUtil.class, null, "seed", 1);
        // 16 and 5 are eaten on both screens. 11 is the way to the second screen, and 12 is the
        // open exit, as in ExitTest.
        eatAllThenTo(new int[] {16, 5}, 11);
        eatAllThenTo(new int[] {16, 5}, 12);
        // All three collectibles were taken.
        assertEquals(3, Play.game().comboCount);
        // The challenge screen takes keys only once challenge mode is on and the board is ready.
        for (int t = 0; !GameScreen.challengeMode || !Play.ready(); t += 330)
        {
            assertTrue("no challenge", t < 20000);
            if (Play.dialog())
            {
                Game.press('5');
            }
            Game.run(330);
        }
        assertEquals(4, GameScreen.turn);
    }

    @Test
    public void challengeRoundGrowsShrinksLeavesFoodAndIsEatenBack()
    {
        toChallenge();
        // challenge screen c1: the snake starts at (8,6) facing left and grows each step until the wall stops it;
        // its exit (11,10) is shut, though the level's exit was open
        assertEquals(4, Play.cell(11, 10));
        // (5,6) is empty before the round; the shrink fills x 5 to 9 of row 6 with 6.
        assertEquals(0, Play.cell(5, 6));
        Game.run(3000);
        assertArrayEquals(new int[] {1, 6}, Play.head());
        assertEquals(4, Play.board().getSegmentCount());
        // the shrink left bonus food on the cells it freed
        for (int x = 5; x <= 9; x++)
        {
            assertEquals(6, Play.cell(x, 6));
        }
        int score = Play.game().score;
        Game.press('2');
        Play.at(1, 5, 2000);
        Game.press('6');
        Play.at(2, 5, 2000);
        Game.press('8');
        Play.at(2, 6, 2000);
        Game.press('6');
        Play.at(5, 6, 3000);
        // the first bonus food brings a tip
        Play.begin();
        Play.at(9, 6, 3000);
        assertTrue(Play.game().score > score);
        // locked is set once the exit has opened.
        assertTrue(GameScreen.locked);
        assertEquals(12, Play.cell(11, 10));
        // five bonus meals in a row: the third doubles the points
        assertEquals(2, Play.board().getMultiplier());
        // the last one opens the exit (a tip); down the right side, the turn to the exit given before
        // the bottom row (a wall ahead would end the round)
        Play.begin();
        Game.press('8');
        for (int t = 0; Play.head()[1] != 9; t += Game.FRAME)
        {
            assertTrue("not down", t < 3000);
            Game.run(Game.FRAME);
        }
        Game.run(200);
        Game.press('6');
        for (int t = 0; Play.board().getState() != 3; t += Game.FRAME)
        {
            assertTrue("no exit run", t < 3000);
            Game.run(Game.FRAME);
        }
        assertFalse(Play.board().isDying());
        for (int t = 0; !Play.dialog(); t += Game.FRAME)
        {
            assertTrue("no results", t < 10000);
            Game.run(Game.FRAME);
        }
        // lastState 2 is the results box.
        assertEquals(2, Play.game().lastState);
        // confirming the results ends the challenge and the level: level 7 is open in the level select
        Game.run(1500);
        Game.press('5');
        Game.until(37, 10000);
        assertEquals(7, Game.field(Difficulty.class, Game.host(), "maxLevel"));
    }

    /** The first stop boxed in by its own body at (3,5): the shrink leaves food and the snake eats it back. */
    @Test
    public void boxedInAtTheFirstStopTheSnakeEatsItsWayBack()
    {
        toChallenge();
        Play.at(5, 6, 3000);
        Play.steer("2484268", new int[][] {{5, 5}, {4, 5}, {4, 6}, {2, 6}, {2, 4}, {3, 4}, {3, 5}}, 3000);
        // After 1200 ms boxed in, the snake has shrunk to 4 and left food at (3,6).
        Game.run(1200);
        assertFalse(Play.board().isDying());
        assertEquals(4, Play.board().getSegmentCount());
        assertEquals(6, Play.cell(3, 6));
        // Each cell of bonus food freed by the shrink is eaten back, within 20 steps.
        Route.eat(Route.cells(6), 20);
        assertFalse(Play.board().isDying());
    }
}
