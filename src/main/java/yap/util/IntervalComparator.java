package yap.util;

import java.util.Comparator;

import yap.model.events.RiskModel;

/**
 * Ordering event evaluation intervals.
 */
public final class IntervalComparator implements Comparator {
    /** {@inheritDoc} */
    @Override
    public final int compare(Object a, Object b) {
        // Order: earlier start first; with starts equal within 1e-5, the longer interval first, so
        // [0,5] sorts before [0,3]. Starts use nearlyEqual, ends a plain <. If no branch matches,
        // compare throws IllegalStateException, which aborts any sort in progress.

        // does a take place completely before b?
        if (((RiskModel)a).getRiskInterval().precedes(((RiskModel)b).getRiskInterval()))
            return -1;
        // different start times and a starts before b
        else if (!ObjectArrays.nearlyEqual(((RiskModel)a).getRiskInterval().getMinimum(), ((RiskModel)b).getRiskInterval().getMinimum()) && ((RiskModel)a).getRiskInterval().startsBefore(((RiskModel)b).getRiskInterval()))
            return -1;
        // same start time and a ends later than b
        else if (ObjectArrays.nearlyEqual(((RiskModel)a).getRiskInterval().getMinimum(), ((RiskModel)b).getRiskInterval().getMinimum()) && ((RiskModel)b).getRiskInterval().getMaximum() < ((RiskModel)a).getRiskInterval().getMaximum())
            return -1;
        // if start and end match: "intervals are equal"
        else if (((RiskModel)a).getRiskInterval().sameRange(((RiskModel)b).getRiskInterval()))
            return 0;
        // does a take place completely after b?
        else if (((RiskModel)a).getRiskInterval().follows(((RiskModel)b).getRiskInterval()))
            return 1;
        // different start times and b starts before a
        else if (!ObjectArrays.nearlyEqual(((RiskModel)a).getRiskInterval().getMinimum(), ((RiskModel)b).getRiskInterval().getMinimum()) && ((RiskModel)b).getRiskInterval().startsBefore(((RiskModel)a).getRiskInterval()))
            return 1;
        // same start time and a ends earlier than b
        else if (ObjectArrays.nearlyEqual(((RiskModel)a).getRiskInterval().getMinimum(), ((RiskModel)b).getRiskInterval().getMinimum()) && ((RiskModel)a).getRiskInterval().getMaximum() < ((RiskModel)b).getRiskInterval().getMaximum())
            return 1;
        // no further case is expected
        else
            throw new IllegalStateException("Found unhandled case during comparison.");
    }
}
