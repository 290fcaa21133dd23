/*
 * CriticalEvent renders phase tests and updates for PRISM on the variable formed from its name
 * plus p. merge combines definitions only between events with the same identifier, and
 * getMitigations returns a list whose changes do not reach the event.
 */
package yap.model.events;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import yap.model.patterns.ExportType;
import yap.util.ModelException;

/** Phase tests and updates of a factor as the synthesizers render them, and merging its fragments. */
class CriticalEventTest {

    @Test
    void phasesAreRenderedOnThePhaseVariable() {
        CriticalEvent x = new CriticalEvent("HRclose");
        assertEquals("HRclosep=act", x.render(ExportType.PRISM, FactorPhase.ACTIVATED));
        // Several phases become a parenthesised disjunction in the order given.
        assertEquals("(HRclosep=mit | HRclosep=sfd)", x.render(ExportType.PRISM, FactorPhase.MITIGATED, FactorPhase.PRERESUMED));
        assertEquals("(HRclosep'=mis)", x.renderUpdate(ExportType.PRISM, FactorPhase.MISHAP));
    }

    @Test
    void fragmentsMergeOnlyUnderTheSameIdentifier() throws ModelException {
        CriticalEvent a = new CriticalEvent("HRcoll"), b = new CriticalEvent("HRcoll"), other = new CriticalEvent("WPburn");
        // Only b is defined, marked as an accident and given a required event. The merge must
        // carry all three into a.
        b.initialise();
        b.markAccident();
        b.markRequired(other);
        a.merge(b);
        assertTrue(a.isDefined());
        assertTrue(a.isMishap());
        assertTrue(a.getRequiredActive().contains(other));
        // WPburn differs from HRcoll, so the merge is rejected with ModelException.
        assertThrows(ModelException.class, () -> a.merge(other));
    }

    @Test
    void mitigationsAreHandedOutAsACopy() {
        CriticalEvent x = new CriticalEvent("HRclose");
        // Adding to the returned list leaves the event's own mitigations empty.
        x.getMitigations().add(null);
        assertTrue(x.getMitigations().isEmpty());
    }
}
