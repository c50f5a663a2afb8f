/*
 * Checks Serial's 32-bit serial-number arithmetic: comparison wraps so that 0 counts as after MAX,
 * increment wraps MAX to 0, and arguments outside 0..MAX throw IllegalArgumentException.
 */
package org.xbill.DNS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SerialTest {

    /**
     * 2^32 - 1, the largest unsigned 32-bit value.
     */
    static final long MAX = 4294967295L;

    @Test
    public void compareWrapsAround() {
        // From MAX one increment reaches 0, so 0 compares as the later value.
        assertTrue(Serial.compare(0, MAX) > 0);
        assertTrue(Serial.compare(MAX, 0) < 0);
        assertTrue(Serial.compare(1, 2) < 0);
    }

    @Test
    public void incrementWrapsAtMax() {
        assertEquals(0, Serial.increment(MAX));
        assertEquals(MAX, Serial.increment(MAX - 1));
    }

    @Test
    public void outOfRangeIsRejected() {
        assertThrows(IllegalArgumentException.class, () -> Serial.compare(-1, 0));
        // MAX + 1 is 2^32, the first value above the range.
        assertThrows(IllegalArgumentException.class, () -> Serial.compare(0, MAX + 1));
        assertThrows(IllegalArgumentException.class, () -> Serial.increment(MAX + 1));
    }
}
