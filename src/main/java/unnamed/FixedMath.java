/*
 * Fixed-point arithmetic on ints with 12 fraction bits, so ONE is 4096 and 1.5 is 6144. toFixed
 * and parseFixed build values. multiply and divide split or shrink their operands to keep
 * intermediate products inside 32 bits. sqrt runs divide in a Newton loop, and sin and cos fold
 * the angle and evaluate a polynomial through multiply. The scaling constants are static fields
 * filled by the static block when the class is initialised.
 */
package unnamed;

public abstract class FixedMath
{
    private static int FRAC_BITS = 12;
    private static int DECIMAL_DIGITS = 4;
    private static int ONE;
    private static int MASK;
    private static int FRACTION_SCALE;
    private static int offset;
    private static int PI_FIXED;
    private static int EXP_TABLE[];
    private static int ANGLE_PI;

    public static int round(int fixed)
    {
        // divide(5 << 12, 10 << 12) takes the whole-divisor path: 20480 / 10 = 2048, one half.
        // Adding it away from zero before the arithmetic shift rounds halves outward: 6144 (1.5)
        // gives 2 and -6144 gives -2.
        int half = divide(5 << FRAC_BITS, 10 << FRAC_BITS);
        if(fixed < 0)
            half = -half;
        return (fixed + half) >> FRAC_BITS;
    }

    public static int toFixed(int value)
    {
        return value << FRAC_BITS;
    }

    /**
     * Keeps at most four fraction digits, padding or truncating. Without a '.', fraction stays "0"
     * and nothing is added. "0.2618" gives (2618 << 12) / 10000 = 1072.
     */
    public static int parseFixed(String s)
    {
        int start = 0;
        if(s.charAt(0) == '-')
            start = 1;
        String fraction = "0";
        int dot = s.indexOf('.');
        if(dot >= 0)
        {
            fraction = s.substring(dot + 1, s.length());
            for(; fraction.length() < DECIMAL_DIGITS; fraction = fraction + "0");
            if(fraction.length() > DECIMAL_DIGITS)
                fraction = fraction.substring(0, DECIMAL_DIGITS);
        } else
        {
            dot = s.length();
        }
        int whole = 0;
        if(start != dot)
            whole = Integer.parseInt(s.substring(start, dot));
        int digits = Integer.parseInt(fraction);
        int result = (whole << FRAC_BITS) + (digits << FRAC_BITS) / FRACTION_SCALE;
        if(start == 1)
            result = -result;
        return result;
    }

    private static int max(int val1, int val2)
    {
        return val1 >= val2 ? val1 : val2;
    }

    /**
     * Example 1.5 × 2.5 (6144, 10240): the whole parts 1 × 2 give 8192, and the three fraction
     * cross terms add 1024, 2048 and 4096, for 15360 = 3.75. A whole-number operand skips the
     * split.
     */
    public static int multiply(int fixed1, int fixed2)
    {
        boolean negative = false;
        int fracbits = FRAC_BITS;
        int mask = MASK;
        if((fixed1 & mask) == 0)
            return (fixed1 >> fracbits) * fixed2;
        if((fixed2 & mask) == 0)
            return fixed1 * (fixed2 >> fracbits);
        if(fixed1 < 0 && fixed2 > 0 || fixed1 > 0 && fixed2 < 0)
            negative = true;
        if(fixed1 < 0)
            fixed1 = -fixed1;
        if(fixed2 < 0)
            fixed2 = -fixed2;
        // While either magnitude reaches 2^(31 - fracbits), both are halved and one fraction bit
        // is dropped, giving up precision for room; the result is shifted back up afterwards.
        while(max(fixed1, fixed2) >= 1 << 31 - fracbits)
        {
            fixed1 >>= 1;
            fixed2 >>= 1;
            mask >>= 1;
            fracbits--;
        }

        int result = ((fixed1 >> fracbits) * (fixed2 >> fracbits) << fracbits) + ((fixed1 & mask) * (fixed2 & mask) >> fracbits) + ((fixed1 & ~mask) * (fixed2 & mask) >> fracbits) + ((fixed1 & mask) * (fixed2 & ~mask) >> fracbits);
        result = result << FRAC_BITS - fracbits;
        // A negative magnitude here means the shift back overflowed.
        if(result < 0)
            throw new ArithmeticException("Overflow");
        if(negative)
            return -result;
        else
            return result;
    }

    /**
     * Example 3.0 / 1.5: (12288 << 12) / 6144 = 8192, or 2.0. A whole divisor takes the
     * integer-division path, where a zero divisor throws ArithmeticException.
     */
    private static int divide(int dividend, int divisor)
    {
        boolean negative = false;
        int fracbits = FRAC_BITS;
        if(divisor == ONE)
            return dividend;
        if((divisor & MASK) == 0)
            return dividend / (divisor >> fracbits);
        if(dividend < 0 && divisor > 0 || dividend > 0 && divisor < 0)
            negative = true;
        if(dividend < 0)
            dividend = -dividend;
        if(divisor < 0)
            divisor = -divisor;
        // Shrinks both operands until dividend << fracbits fits in an int, then undoes the shrink
        // on the quotient.
        while(max(dividend, divisor) >= 1 << 31 - fracbits)
        {
            dividend >>= 1;
            divisor >>= 1;
            fracbits--;
        }

        int result = (dividend << fracbits) / divisor;
        result = result << FRAC_BITS - fracbits;
        if(negative)
            return -result;
        else
            return result;
    }

    /**
     * Newton's step x = (x + n / x) / 2 in fixed point settles where x * x / ONE = n. It starts at
     * (n + ONE) / 2 and runs 16 rounds: sqrt(16384), which is 4.0, goes 10240, 8396, … towards
     * 8192.
     */
    public static int sqrt(int n)
    {
        int iterations = 16;
        if(n < 0)
            throw new ArithmeticException("Bad Input");
        if(n == 0)
            return 0;
        int x = n;
        x = x + ONE >> 1;
        for(int i = 0; i < iterations; i++)
            x = (x + divide(n, x)) >> 1;

        if(x < 0)
            throw new ArithmeticException("Overflow");
        else
            return x;
    }

    public static int sin(int rad)
    {
        // Treats ANGLE_PI as a half turn and scales the input to fixed degrees, then reduces it
        // modulo 360 into [0, 360).
        rad = multiply(rad, divide(180 << FRAC_BITS, ANGLE_PI));
        int tmp = rad %= 360 << FRAC_BITS;
        if(tmp < 0)
        {
            tmp = rad += 360 << FRAC_BITS;
        }
        rad = tmp;
        // Folds the angle with the sine symmetries: 90 to 270 maps to 180 - t, and 270 to 360 maps
        // to t - 360.
        if(tmp >= 90 << FRAC_BITS)
        {
           if(tmp < 270 << FRAC_BITS)
            {
                rad = (180 << FRAC_BITS) - tmp;
            }
        }
        if(tmp >= 270 << FRAC_BITS)
        {
            if(tmp < 360 << FRAC_BITS)
            {
                rad = -((360 << FRAC_BITS) - tmp);
            }
        }
        // rad is now in degrees within [-90, 90]; evaluate a polynomial approximation
        int ratio = rad / 90;
        // ratio is the folded angle as a fraction of 90 degrees, in [-1, 1]; squaring it lets the
        // next line evaluate an odd polynomial in Horner form.
        int x = multiply(ratio, ratio);
        return multiply(multiply(multiply(multiply(-18, x) + 326, x) - 2646, x) + 6434, ratio);
    }

    public static int cos(int rad)
    {
        // Shifts by a quarter turn, ANGLE_PI / 2, and reuses sin.
        rad = ANGLE_PI / 2 - rad;
        return sin(rad);
    }

    /**
     * Static initialisers run in text order, so FRAC_BITS is already 12 here. FRACTION_SCALE has
     * to match 10 to the power DECIMAL_DIGITS for parseFixed. PI_FIXED is a raw literal that does
     * not follow a change of FRAC_BITS.
     */
    static 
    {
        ONE = 1 << FRAC_BITS;
        MASK = ONE - 1;
        FRACTION_SCALE = 10000;
        offset = 0;
        PI_FIXED = 12868;
        EXP_TABLE = new int[] {ONE, 11134, 30266, 82270, 223636};
        ANGLE_PI = PI_FIXED;
    }
}
