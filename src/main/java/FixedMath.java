/**
 * Fixed-point arithmetic with 12 fractional bits (1.0 is 4096).
 */
public final class FixedMath
{
    public static int mul(int a, int b)
    {
        // The long product cannot overflow before the shift; 2.0 * 1.5 is 8192 * 6144 >> 12 =
        // 12288 (3.0).
        return (int) (((long) a * b) >> 12);
    }

    public static int div(int a, int b)
    {
        // A zero b throws ArithmeticException from the long division.
        return (int) (((long) a << 12) / b);
    }

    /** The fraction numerator / denominator of two whole numbers. */
    public static int fraction(int numerator, int denominator)
    {
        // This shifts in int, so it holds only for numerators below 524288; 1 / 4 gives 1024.
        return (numerator << 12) / denominator;
    }
}
