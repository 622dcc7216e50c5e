import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6: at the target length the exit opens, the run into it scores, the results box, the next level. */
public class ExitTest
{
    /** Eats until the exit opens, then runs into it; the score as the head enters. */
    private static int eatThenExit()
    {
        for (int n = 0; !GameScreen.locked; n++)
        {
            assertTrue("head " + Play.head()[0] + "," + Play.head()[1] + " state " + Play.board().getState(), n < 200);
            Play.begin();
            Route.step(Route.cells(5));
        }
        assertEquals(GameScreen.targetCount, Play.board().getLength());
        for (int n = 0; Play.board().getState() != 3; n++)
        {
            assertTrue("head " + Play.head()[0] + "," + Play.head()[1], n < 100);
            Play.begin();
            Route.step(Route.cells(12));
        }
        return (Integer) Game.field(GameScreen.class, Play.game(), "score");
    }

    @Test
    public void levelOneExitRunScoresAndUnlocksLevelTwo()
    {
        Play.adventure(1);
        int entered = eatThenExit();
        Game.run(1200);
        int run = (Integer) Game.field(GameScreen.class, Play.game(), "score");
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
}
