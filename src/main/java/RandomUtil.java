import java.util.Random;

/**
 * Pseudo-random number generator and math utilities:
 * clock-seeded random sequences, integer square root,
 * and arcsine table initialization.
 */
public final class RandomUtil {
    private static int seed;
    private static final int sqrtHalf;
    private static final int twoPi;
    private static int[] asinTable;
    private static short[] sqrtTable;

    static {
        new Random();
        // Fixed point with 12 fractional bits: sqrtHalf is about 0.7071 (near 2896), twoPi about
        // 6.2831 (near 25735).
        sqrtHalf = FixedMath.div(70710 << 12, 100000 << 12);
        twoPi = FixedMath.div(62831 << 12, 10000 << 12);
    }

    /**
     * Pre-compute arcsine and square root lookup tables.
     * The arcsine table holds 128 entries (as fractions of a full turn)
     * computed from a series expansion for inputs up to sqrt(1/2).
     * Sqrt table contains 256 entries for 16-bit fixed-point input.
     */
    public static final void initTables() {
        asinTable = new int[128];
        for (int k = 0; k < 128; k++) {
            // t runs from 0 to just under sqrt(1/2); k 64 gives about 0.354.
            int t = FixedMath.div(FixedMath.mul(sqrtHalf, k << 12), 128 << 12);
            int t2 = FixedMath.mul(t, t);
            int t3 = FixedMath.mul(t2, t);
            int t5 = FixedMath.mul(t3, t2);
            int t7 = FixedMath.mul(t5, t2);
            // asin series up to t^7, divided by 2π so the result is a fraction of a turn. At k 127
            // it is about 0.124.
            asinTable[k] = FixedMath.div(
                    t + FixedMath.mul(FixedMath.fraction(1, 6), t3)
                            + FixedMath.mul(FixedMath.fraction(3, 40), t5)
                            + FixedMath.mul(FixedMath.fraction(15, 336), t7),
                    twoPi);
        }
        sqrtTable = new short[256];
        for (int k = 0; k < 256; k++) {
            // Entry k is floor(sqrt(k*256)), which is sqrt(k) with 4 fractional bits: k 2 gives
            // 22.
            int target = k << 8;
            int guess = 0;
            // Keeps each bit from 256 down only while guess squared stays at most target.
            for (int bit = 256; bit != 0; bit >>= 1) {
                guess ^= bit;
                if (guess * guess > target) {
                    guess ^= bit;
                }
            }
            sqrtTable[k] = (short) guess;
        }
    }

    /** Reseed the pseudo-random generator from the system clock */
    public static final void reseed() {
        seed = (int) System.currentTimeMillis();
    }

    /** Advances a linear congruential generator, returns |value| % bound */
    public static final int randomBelow(int bound) {
        // A bound of 0 or less returns 0 without advancing the seed.
        if (bound <= 0) return 0;
        return Math.abs(seed = -1644122275 * seed - 1644122275) % bound;
    }

    /** Generates pseudo-random int in [min, max] */
    public static final int randomRange(int min, int max) {
        // randomRange(3, 5) adds 3 to randomBelow(3), giving 3 to 5.
        return min + randomBelow(max - min + 1);
    }

    /** Integer square root using lookup table + Newton's method */
    public static final int isqrt(int n) {
        // initTables must run first, or sqrtTable is null.
        if (n < 0) return 0;
        if (n >= 65536) {
            if (n >= 16777216) {
                int guess;
                // The table lookup on the top bits is shifted back. For n = 1<<30, entry 64 is
                // 128, and 128<<8 = 32768, exactly the root.
                if (n >= (1 << 28)) {
                    if (n >= (1 << 30))
                        guess = sqrtTable[n >> 24] << 8;
                    else
                        guess = sqrtTable[n >> 22] << 7;
                } else if (n >= (1 << 26))
                    guess = sqrtTable[n >> 20] << 6;
                else
                    guess = sqrtTable[n >> 18] << 5;
                // Widest range takes two Newton steps, the middle range one; the final check drops
                // an overshoot by one.
                int next = (guess + 1 + n / guess) >> 1;
                next = (next + 1 + n / next) >> 1;
                if ((long) next * next > n) next--;
                return next;
            } else {
                int guess;
                if (n >= (1 << 20)) {
                    if (n >= (1 << 22))
                        guess = sqrtTable[n >> 16] << 4;
                    else
                        guess = sqrtTable[n >> 14] << 3;
                } else if (n >= (1 << 18))
                    guess = sqrtTable[n >> 12] << 2;
                else
                    guess = sqrtTable[n >> 10] << 1;
                int result = (guess + 1 + n / guess) >> 1;
                if (result * result > n) result--;
                return result;
            }
        } else {
            // For n below 256, sqrtTable[n]>>4 is floor(sqrt(n)): n 200 gives 226>>4 = 14.
            int guess;
            if (n >= (1 << 8)) {
                if (n >= 4096) {
                    if (n >= 16384)
                        guess = sqrtTable[n >> 8] + 1;
                    else
                        guess = (sqrtTable[n >> 6] >> 1) + 1;
                } else if (n >= 1024)
                    guess = (sqrtTable[n >> 4] >> 2) + 1;
                else
                    guess = (sqrtTable[n >> 2] >> 3) + 1;
                // The estimate is one above the scaled table value, then lowered once if its
                // square exceeds n.
                if (guess * guess > n) guess--;
                return guess;
            } else {
                return sqrtTable[n] >> 4;
            }
        }
    }

    /** Sine of an angle in 65536ths of a turn, with 1.0 as 32768. */
    public static final int sin(int angle) {
        return (int) (Math.sin(angle * Math.PI / 32768) * 32768);
    }

    /** Cosine of an angle in 65536ths of a turn, with 1.0 as 32768. */
    public static final int cos(int angle) {
        return (int) (Math.cos(angle * Math.PI / 32768) * 32768);
    }
}
