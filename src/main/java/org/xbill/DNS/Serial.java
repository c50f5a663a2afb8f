package org.xbill.DNS;

public final class Serial {
    private static final long MAX32 = 4294967295L;

    private Serial() {
    }

    public static int compare(long l, long r) {
        if (l < 0 || l > 4294967295L) {
            throw new IllegalArgumentException(l + " out of range");
        } else if (r < 0 || r > 4294967295L) {
            throw new IllegalArgumentException(r + " out of range");
        } else {
            long diff = l - r;
            if (diff >= 4294967295L) {
                diff -= 4294967296L;
            } else if (diff < -4294967295L) {
                diff += 4294967296L;
            }
            return (int) diff;
        }
    }

    public static long increment(long value) {
        if (value >= 0 && value <= 4294967295L) {
            return value == 4294967295L ? 0L : value + 1L;
        } else {
            throw new IllegalArgumentException(value + " out of range");
        }
    }
}
