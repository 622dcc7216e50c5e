import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A passage slides the snake to the next screen of level 6, and the other passage back to the previous one. */
public class ScreensTest
{
    /** Runs frames, confirming tips, until the slide to the screen has ended. */
    private static void slideTo(int turn)
    {
        // Fails after 30000 ms of frames without the slide, naming the head's cell.
        for (int t = 0; GameScreen.turn != turn; t += Game.FRAME)
        {
            assertTrue("head " + Play.head()[0] + "," + Play.head()[1], t < 30000);
            if (Play.dialog())
            {
                Play.begin();
            }
            Game.run(Game.FRAME);
        }
    }

    @Test
    public void passageSlidesToNextScreenAndBack()
    {
        Play.adventure(6);
        slideTo(2);
        assertEquals(11, Play.cell(0, 6));
        // The slide leaves the head at or past the left edge, level with the passage.
        assertTrue(Play.head()[0] <= 0 && Play.head()[1] == 6);
        Play.begin();
        Play.steps(5, 8000);
        for (char key : new char[] {'2', '4', '8', '4'})
        {
            // A tip may be showing, so it is confirmed before each key.
            Play.begin();
            Game.press(key);
            Play.steps(1, 3000);
        }
        slideTo(1);
        assertEquals(11, Play.cell(11, 6));
        assertTrue(Play.head()[0] >= 11 && Play.head()[1] == 6);
    }
}
