/*
 * Checks the order IntervalComparator puts on risk states by their risk intervals. A lower minimum
 * sorts first, and on an equal minimum the larger maximum sorts first.
 */
package yap.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import yap.matrix.Interval;
import yap.model.events.RiskModel;

/** Risk states are ordered by their risk intervals before severities are assigned. */
class IntervalComparatorTest {

    /**
     * Builds a risk state with an empty event list whose only set property is the interval from
     * lower to upper.
     */
    private static RiskModel state(float lower, float upper) {
        RiskModel rm = new RiskModel(new ArrayList());
        rm.setRiskInterval(new Interval(lower, upper));
        return rm;
    }

    @Test
    void earlierStartFirstAndLongerFirstOnEqualStart() {
        IntervalComparator c = new IntervalComparator();
        assertTrue(c.compare(state(0, 1), state(2, 3)) < 0, "precedes");
        assertTrue(c.compare(state(0, 5), state(1, 3)) < 0, "starts before, nested");
        // Nested intervals must still compare without an exception, and the outer one, starting
        // earlier, comes first.
        assertTrue(c.compare(state(0, 10), state(1, 5)) < 0, "nested intervals do not throw");
        assertTrue(c.compare(state(0, 5), state(0, 3)) < 0, "same start, longer first");
        assertTrue(c.compare(state(0, 3), state(0, 5)) > 0);
        assertEquals(0, c.compare(state(1, 2), state(1, 2)));
        assertTrue(c.compare(state(4, 5), state(1, 2)) > 0, "follows");
        // Sorting [2,3], [0,3], [0,5] must give [0,5], [0,3], [2,3], because both 0-starts precede
        // the 2-start and 5 beats 3 on the shared start. So the first maximum is 5 and the last
        // minimum is 2.
        List<RiskModel> states = new ArrayList<>(List.of(state(2, 3), state(0, 3), state(0, 5)));
        states.sort(c);
        assertEquals(5f, states.get(0).getRiskInterval().getMaximum());
        assertEquals(2f, states.get(2).getRiskInterval().getMinimum());
    }
}
