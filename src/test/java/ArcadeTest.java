import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Arcade mode, one map per speed, open-ended: food is put down as it is eaten. */
public class ArcadeTest
{
    /**
     * Counts the set cells of a mask, such as the food cells Route.cells(5) marks.
     */
    private static int count(boolean[] cells)
    {
        int n = 0;
        for (boolean cell : cells)
        {
            n += cell ? 1 : 0;
        }
        return n;
    }

    /**
     * Slow, map ar0: each meal puts a new food on a free cell with no food beside it, so every meal
     * is one food worth 50; the pocket (6,1) under the top wall ends the run.
     */
    @Test
    public void slowArcadePlaysUntilDeathAndShowsTheBestForItsSpeed()
    {
        Play.arcade(0);
        // A fixed seed puts each new food on the same cells every run, so the ten meals and the
        // final score repeat.
        Play.set(RandomUtil.class, null, "seed", 1);
        assertEquals(420, Play.board().getStepValue());
        for (int meals = 0; meals < 10; meals++)
        {
            boolean[] food = Route.cells(5);
            assertEquals(4, count(food));
            int score = Play.game().score;
            Route.eat(food, 40);
            assertEquals(score + 50, Play.game().score);
            boolean[] now = Route.cells(5);
            assertEquals(4, count(now));
            // Starting at index 12 makes now[i - 12] the cell above; i % 12 > 0 keeps the left
            // neighbour in the same row of 12. No two foods may touch side by side or one above
            // the other.
            for (int i = 12; i < now.length; i++)
            {
                assertFalse(now[i] && (now[i - 12] || i % 12 > 0 && now[i - 1]));
            }
            // No food may be placed under the snake's body.
            for (int i = 0; i < Play.board().getSegmentCount(); i++)
            {
                CursorPos cell = Play.board().segmentAt(i);
                assertFalse(now[cell.x + cell.y * 12]);
            }
        }
        endInThePocket();
        // Ten meals of 50 each give 500.
        assertEquals(500, Play.game().score);
        // The arcade best is stored per speed: slot 0 for speed 0, and slot 1 stays untouched.
        assertEquals(500, Play.game().bestScoresMode2[0]);
        assertEquals(0, Play.game().bestScoresMode2[1]);
        Game.run(1500);
        Game.press('5');
        Game.until(2, 5000);
    }

    /** Steers from (6,2) up into the dead end (6,1) under the top wall and waits for the results. */
    private static void endInThePocket()
    {
        Route.to(6, 2);
        Game.press('2');
        for (int t = 0; !Play.dialog(); t += Game.FRAME)
        {
            assertTrue("no results", t < 8000);
            Game.run(Game.FRAME);
        }
        assertArrayEquals(new int[] {6, 1}, Play.head());
        assertTrue(Play.board().isDead());
    }

    /** Fast, map ar2: the pocket can be entered from (6,2), so a Fast run ends and keeps its best. */
    @Test
    public void fastArcadeEndsInItsPocketAndRecordsTheFastBest()
    {
        Play.arcade(2);
        Play.set(RandomUtil.class, null, "seed", 1);
        Route.eat(Route.cells(5), 40);
        endInThePocket();
        assertEquals(Play.game().score, Play.game().bestScoresMode2[2]);
        assertEquals(0, Play.game().bestScoresMode2[0]);
    }

    @Test
    public void eachSpeedStartsItsOwnMapAtItsSpeed()
    {
        // A lower step value comes with a higher speed.
        int[] steps = {420, 360, 260, 210};
        // The cells (4,2), (4,3) and (5,2) hold different values on each map, so they tell the
        // four maps apart.
        int[][] walls = {{0, 0, 0}, {0, 4, 0}, {0, 0, 4}, {4, 4, 0}};
        for (int speed = 0; speed < 4; speed++)
        {
            Play.arcade(speed);
            assertEquals(steps[speed], Play.board().getStepValue());
            assertArrayEquals(walls[speed], new int[] {Play.cell(4, 2), Play.cell(4, 3), Play.cell(5, 2)});
        }
    }
}
