/*
 * Integer division and base-2 logarithm that follow an explicit RoundingMode. divide truncates
 * with Java's / operator, then uses the remainder and the operands' signs to decide whether to
 * step the quotient one unit away from zero. log2 works from the count of leading zero bits.
 */
package d0;

import java.math.RoundingMode;

public final class IntMath {
    public static int divide(int p, int q, RoundingMode mode) {
        // null check on the rounding mode
        mode.getClass();
        if (q == 0) {
            throw new ArithmeticException("/ by zero");
        }
        // Java division truncates toward zero, so the remainder takes the sign of p; for example
        // -7 / 2 gives -3 with remainder -1.
        int quotient = p / q;
        int remainder = p - q * quotient;
        if (remainder == 0) {
            return quotient;
        }
        // 1 when p and q have the same sign, -1 otherwise
        int signum = (p ^ q) >> 31 | 1;
        switch (mode) {
            case UNNECESSARY:
                if (remainder != 0) {
                    throw new ArithmeticException("mode was UNNECESSARY, but rounding was necessary");
                }
                return quotient;
            case DOWN:
                return quotient;
            case FLOOR:
                // When the signs differ, the truncated quotient lies above the true value, so
                // FLOOR steps down; -7/2 becomes -4.
                if (signum < 0) {
                    break;
                }
                return quotient;
            case UP:
                break;
            case CEILING:
                if (signum > 0) {
                    break;
                }
                return quotient;
            case HALF_DOWN:
            case HALF_UP:
            case HALF_EVEN:
                {
                    int absRemainder = Math.abs(remainder);
                    // compares the remainder with half of the divisor
                    int cmpRemainderToHalf = absRemainder - (Math.abs(q) - absRemainder);
                    boolean roundAway;
                    if (cmpRemainderToHalf == 0) {
                        roundAway = mode == RoundingMode.HALF_UP
                                || (mode == RoundingMode.HALF_EVEN && (quotient & 1) != 0);
                    } else {
                        roundAway = cmpRemainderToHalf > 0;
                    }
                    if (roundAway) {
                        break;
                    }
                    return quotient;
                }
            default:
                throw new AssertionError();
        }
        // Adding signum moves the truncated quotient one step away from zero, for example -3 to -4
        // or 3 to 4.
        return quotient + signum;
    }

    public static int log2(int x, RoundingMode mode) {
        // Zero and negative inputs are rejected before any mode is looked at.
        if (x <= 0) {
            throw new IllegalArgumentException("x (" + x + ") must be > 0");
        }
        switch (mode) {
            case UNNECESSARY:
                // x has to be a power of two
                if (!(x > 0 && (x & (x - 1)) == 0)) {
                    throw new ArithmeticException("mode was UNNECESSARY, but rounding was necessary");
                }
                break;
            case DOWN:
            case FLOOR:
                break;
            case UP:
            case CEILING:
                // For x=5, nlz(4)=29 gives 32-29=3; subtracting 1 first keeps exact powers of two
                // from rounding up, so x=4 gives 2.
                return 32 - Integer.numberOfLeadingZeros(x - 1);
            case HALF_DOWN:
            case HALF_UP:
            case HALF_EVEN:
                {
                    int leadingZeros = Integer.numberOfLeadingZeros(x);
                    // -1257966797 is 0xB504F333, sqrt(2) scaled by 2^31; adds 1 when x lies above the midpoint
                    return 31 - leadingZeros + (((-1257966797 >>> leadingZeros) - x) >>> 31);
                }
            default:
                throw new AssertionError();
        }
        // The floor result: for x=5, nlz(5)=29, so 31-29=2.
        return 31 - Integer.numberOfLeadingZeros(x);
    }
}
