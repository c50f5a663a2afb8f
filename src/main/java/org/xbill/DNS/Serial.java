/*
 * Compares and increments 32-bit DNS serial numbers with wraparound arithmetic; both methods
 * reject values outside 0 to 4294967295.
 */
package org.xbill.DNS;

public final class Serial {
    private static final long MAX32 = 4294967295L;

    private Serial() {
    }

    public static int compare(long l, long r) {
        if (l < 0 || l > MAX32) {
            throw new IllegalArgumentException(l + " out of range");
        } else if (r < 0 || r > MAX32) {
            throw new IllegalArgumentException(r + " out of range");
        } else {
            long diff = l - r;
            // A difference of magnitude 2^32-1 is folded by 2^32 before the int cast, so
            // compare(4294967295, 0) gives -1, and compare(0, 4294967295) truncates to 1: the
            // wrapped zero counts as newer.
            if (diff >= MAX32) {
                diff -= 4294967296L;
            } else if (diff < -MAX32) {
                diff += 4294967296L;
            }
            return (int) diff;
        }
    }

    public static long increment(long value) {
        if (value >= 0 && value <= MAX32) {
            // The largest serial wraps to 0 rather than leaving the 32-bit range.
            return value == MAX32 ? 0L : value + 1L;
        } else {
            throw new IllegalArgumentException(value + " out of range");
        }
    }
}
