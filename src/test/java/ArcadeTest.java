import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 10 job 9: arcade mode, one map per speed. */
public class ArcadeTest
{
    @Test
    public void slowArcadePlaysUntilDeathAndShowsTheBestForItsSpeed()
    {
        Play.arcade(0);
        Play.set(RandomUtil.class, null, "seed", 1);
        assertEquals(420, Play.board().getStepValue());
        // up the right column through the food at (8,2), left through (3,2), then coil into the corner
        Play.at(8, 5, 5000);
        Game.press('2');
        Play.at(8, 2, 5000);
        Game.press('4');
        Play.at(3, 2, 5000);
        Game.press('2');
        Play.at(3, 1, 5000);
        Game.press('4');
        Play.at(2, 1, 5000);
        Game.press('8');
        Play.at(2, 2, 5000);
        Game.press('4');
        Play.at(1, 2, 5000);
        Game.press('2');
        Play.at(1, 1, 5000);
        for (int t = 0; !Play.dialog(); t += Game.FRAME)
        {
            assertTrue("no results", t < 5000);
            Game.run(Game.FRAME);
        }
        assertTrue(Play.board().isDead());
        assertEquals(100, Play.game().score);
        assertEquals(100, Play.game().bestScoresMode2[0]);
        assertEquals(0, Play.game().bestScoresMode2[1]);
        Game.run(1500);
        Game.press('5');
        Game.until(2, 5000);
    }

    @Test
    public void eachSpeedStartsItsOwnMapAtItsSpeed()
    {
        int[] steps = {420, 360, 260, 210};
        int[][] walls = {{0, 0, 0}, {0, 4, 0}, {0, 0, 4}, {4, 4, 0}};
        for (int speed = 0; speed < 4; speed++)
        {
            Play.arcade(speed);
            assertEquals(steps[speed], Play.board().getStepValue());
            assertArrayEquals(walls[speed], new int[] {Play.cell(4, 2), Play.cell(4, 3), Play.cell(5, 2)});
        }
    }
}
