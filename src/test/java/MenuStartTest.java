import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start: the loading bar fills, and fire skips each splash before its animation ends. */
public class MenuStartTest
{
    /** Black pixels across the middle row of the screen: the bar's outline and fill. */
    private static int barPixels()
    {
        int[] screen = Game.screen();
        int width = Canvas.getWidth();
        int row = Canvas.getHeight() / 2 * width;
        int count = 0;
        for (int x = 0; x < width; x++)
        {
            // Only opaque black counts, the colour of the bar's outline and fill.
            count += screen[row + x] == 0xFF000000 ? 1 : 0;
        }
        return count;
    }

    @Test
    public void theLoadingBarFillsAndFireSkipsBothSplashes()
    {
        Game.start();
        Game.run(Game.FRAME * 2);
        int early = barPixels();
        Game.run(Game.FRAME * 3);
        // After two frames at least the outline shows. Three frames later there are more than ten
        // pixels beyond that.
        assertTrue(early >= 2 && barPixels() > early + 10);
        // each splash animation runs 1500 ms; fire leaves at once (400 ms fade out, 400 in)
        Game.until(20, 10000);
        Game.press('5');
        // Each fire must reach the next state within 1000 ms, less than the 1500 ms animation.
        Game.until(21, 1000);
        Game.press('5');
        Game.until(25, 1000);
    }
}
