/*
 * Checks RandomUtil's integer square root against Math.sqrt, its random ranges on small and
 * non-positive bounds, and FixedMath's fixed-point multiply, divide and fraction.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** RandomUtil's square root (its tables are built with FixedMath) and its ranges. */
public class RandomUtilTest
{
    @Test
    public void squareRootIsTheFloorInEveryBranch()
    {
        // The square-root tables are built here, before isqrt reads them.
        RandomUtil.initTables();
        // The samples sit on both sides of powers of two up to 2^30, so each range of the root
        // code is tested at its edges.
        int[] samples = {0, 1, 2, 15, 16, 255, 256, 1023, 1024, 4095, 4096, 16383, 16384, 65535, 65536,
            (1 << 18) + 7, (1 << 20) - 1, (1 << 22) + 3, 16777215, 16777216, (1 << 26) + 11, (1 << 28) - 1,
            1 << 30, (1 << 30) + 123457};
        for (int i = 0; i < samples.length; i++)
        {
            int n = samples[i];
            assertEquals("isqrt(" + n + ")", (int) Math.floor(Math.sqrt(n)), RandomUtil.isqrt(n));
        }
        assertEquals(0, RandomUtil.isqrt(-5));
    }

    @Test
    public void rangesStayInsideTheirBounds()
    {
        RandomUtil.reseed();
        boolean low = false;
        boolean high = false;
        for (int i = 0; i < 2000; i++)
        {
            int value = RandomUtil.randomRange(3, 5);
            assertTrue(value >= 3 && value <= 5);
            low |= value == 3;
            high |= value == 5;
        }
        assertTrue(low && high);
        // Zero and negative bounds yield 0 rather than throwing.
        assertEquals(0, RandomUtil.randomBelow(0));
        assertEquals(0, RandomUtil.randomBelow(-4));
    }

    @Test
    public void fixedPointKeepsTwelveFractionBits()
    {
        // With 12 fraction bits, 0.7071 × 4096 ≈ 2896.3, floored to 2896; likewise 4096 / 6 ≈
        // 682.7 gives 682.
        assertEquals(2896, FixedMath.div(70710 << 12, 100000 << 12));
        assertEquals(6 << 12, FixedMath.mul(2 << 12, 3 << 12));
        assertEquals(682, FixedMath.fraction(1, 6));
        // cos and sin peak at 32768, a scale different from the 12-bit values above.
        assertEquals(32768, RandomUtil.cos(0));
        assertEquals(32768, RandomUtil.sin(16384));
    }
}
