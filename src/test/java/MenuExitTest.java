import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Exit: in the trial build the exit item shows the trial screen, then the black exit screen ends the MIDlet. */
public class MenuExitTest
{
    @Test
    public void exitEndsTheMidletThroughTheTrialScreen()
    {
        Game.start();
        Game.toMainMenu();
        Game.choose(13);
        Game.until(26, 3000);
        assertTrue(Canvas.getTrial().screen != null);
        assertTrue(!Game.midlet.quitPending);
        Game.command(1);
        Game.until(34, 3000);
        assertTrue(Game.midlet.quitPending);
        Game.run(450);
        // Index width * height / 2 is the first pixel of the middle row when the height is even:
        // 240 x 320 gives row 160, x 0.
        assertEquals(0xFF000000, Game.screen()[Canvas.getWidth() * Canvas.getHeight() / 2]);
    }
}
