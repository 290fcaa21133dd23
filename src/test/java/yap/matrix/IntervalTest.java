/*
 * Interval keeps its bracket kind through hull, gives zero as [0,0] and rejects an upper bound
 * below the lower.
 */
package yap.matrix;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import yap.model.patterns.IntervalBracket;

class IntervalTest {

    @Test
    void hullSpansBothIntervalsAndKeepsBrackets() {
        Interval a = new Interval(1f, 3f, IntervalBracket.LEFT_CLOSED);
        // The hull takes the smaller lower and larger upper bound, 1 and 5, and keeps the
        // receiver's LEFT_CLOSED bracket.
        Interval h = a.hull(new Interval(2f, 5f));
        assertEquals(1f, h.getLower());
        assertEquals(5f, h.getUpper());
        assertEquals("[1.0,5.0)", h.toString());
    }

    @Test
    void zeroIsTheZeroInterval() {
        // zero is declared with a wider return type, hence the cast.
        Interval z = (Interval) new Interval(1f, 3f).zero();
        assertEquals(0f, z.getLower());
        assertEquals(0f, z.getUpper());
    }

    @Test
    void upperBelowLowerIsRejected() {
        assertThrows(IllegalArgumentException.class, () -> new Interval(2f, 1f));
    }
}
