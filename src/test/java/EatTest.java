import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Eating food and bonus food, the score, the popups and the HUD length bar. */
public class EatTest
{
    /** Filled pixels of the HUD length bar (top left, 0xd0d0d0 on 0x505050). */
    private static int bar()
    {
        int[] screen = Game.screen();
        int filled = 0;
        for (int x = 0; x < 80; x++)
        {
            // The bar is read on pixel row 5, x 0 to 79, with alpha masked off.
            filled += (screen[5 * Canvas.getWidth() + x] & 0xffffff) == 0xd0d0d0 ? 1 : 0;
        }
        return filled;
    }

    @Test
    public void foodScoresFiftyAndTheSnakeGrows()
    {
        Play.adventure(1);
        int bar = bar();
        assertEquals(5, Play.cell(3, 7));
        Game.press('8');
        Play.steps(1, 2000);
        assertArrayEquals(new int[] {3, 7}, Play.head());
        assertEquals(50, Play.game().score);
        assertEquals("+50", Play.game().popupTexts[0]);
        assertEquals(0, Play.cell(3, 7));
        // The snake grows one step after the meal, not on the step it eats.
        Play.steps(1, 1000);
        assertEquals(4, Play.board().getSegmentCount());
        assertTrue(bar + " -> " + bar(), bar() > bar);
    }

    /** The multiplier rises only after three bonus meals in a row (ChallengeTest); one alone scores 1. */
    @Test
    public void bonusFoodScoresTimesTheMultiplierWithItsPopup()
    {
        Play.adventure(3);
        Game.press('2');
        Play.at(3, 2, 4000);
        Game.press('6');
        Play.steps(1, 1000);
        assertEquals(0, Play.cell(4, 2));
        assertEquals(1, Play.board().getMultiplier());
        assertEquals("+1", Play.game().popupTexts[0]);
        assertEquals(1, Play.game().score);
    }

    @Test
    public void threeJoinedFoodAreEatenAtOnceForAHundred()
    {
        Play.adventure(5);
        Play.at(5, 6, 4000);
        // One more frame scores the three joined food as a single meal of 100.
        Game.run(Game.FRAME);
        assertEquals(100, Play.game().score);
        assertEquals("+100", Play.game().popupTexts[0]);
        assertEquals(0, Play.cell(7, 6));
        Play.steps(3, 3000);
        // Three food eaten add three segments: 3 + 3 = 6.
        assertEquals(6, Play.board().getSegmentCount());
    }
}
