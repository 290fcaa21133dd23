/*
 * FactorPhase groups intermediate phases, parses only keys or constant names, and round-trips
 * every phase through its numeric value.
 */
package yap.model.events;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class FactorPhaseTest {

    @Test
    void simplifyGroupsIntermediatePhases() {
        // Both pre-mitigation phases fold into ACTIVATED, pre-resumption folds into MITIGATED, and
        // MISHAP stays as it is.
        assertEquals(FactorPhase.ACTIVATED, FactorPhase.simplify(FactorPhase.PREMITIGATED1));
        assertEquals(FactorPhase.ACTIVATED, FactorPhase.simplify(FactorPhase.PREMITIGATED2));
        assertEquals(FactorPhase.MITIGATED, FactorPhase.simplify(FactorPhase.PRERESUMED));
        assertEquals(FactorPhase.MISHAP, FactorPhase.simplify(FactorPhase.MISHAP));
    }

    @Test
    void parseAcceptsKeyAndNameOnly() {
        assertEquals(FactorPhase.ACTIVATED, FactorPhase.parse("act"));
        assertEquals(FactorPhase.ACTIVATED, FactorPhase.parse("ACTIVATED"));
        // active is neither a key nor a constant name, so it is rejected.
        assertThrows(IllegalArgumentException.class, () -> FactorPhase.parse("active"));
    }

    @Test
    void symbolsAndValuesAreDistinctAndOrdered() {
        java.util.Set<String> symbols = new java.util.HashSet<>();
        for (FactorPhase p : FactorPhase.values()) {
            // Set.add returns false on a repeated symbol, which fails the test.
            assertTrue(symbols.add(p.getSymbol()));
            assertEquals(p, FactorPhase.fromShort((short) p.getValue()));
        }
        // INACTIVE must have value 0 and MISHAP the highest value, one less than the number of
        // phases.
        assertEquals(0, FactorPhase.INACTIVE.getValue());
        assertEquals(FactorPhase.values().length - 1, FactorPhase.MISHAP.getValue());
    }
}
