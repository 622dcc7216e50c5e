import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start: the real MIDlet on the headless phone reaches the main menu through the trial screen. */
public class StartTest
{
    @Test
    public void startReachesMainMenuThroughTrialScreen()
    {
        Game.start();
        Game.run(Game.FRAME);
        // One frame after the start, the state is still -1.
        assertEquals(-1, Game.state());
        Game.until(20, 10000);
        Game.press('5');
        Game.until(21, 2000);
        Game.press('5');
        Game.until(25, 2000);
        TrialController trial = Canvas.getTrial();
        // The trial screen counts this start as its first use.
        assertEquals(1, trial.useCount);
        Game.command(1);
        Game.until(8, 2000);
        Game.press('5');
        Game.until(7, 2000);
        Game.press('5');
        Game.until(0, 2000);
        assertTrue(Game.menu() != null);
    }
}
