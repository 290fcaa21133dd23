/*
 * RiskModel sets its endangerment flag only when an event marked direct is activated. An Action
 * built with a type renders that type's letter as its label.
 */
package yap.model.events;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import yap.model.patterns.ActionType;

/** Phase changes of a risk model and the labels of the actions between models. */
class RiskModelTest {

    @Test
    void onlyAnActivatedEndangermentSetsTheEndangermentFlag() {
        CriticalEvent burn = new CriticalEvent("WPburn"), close = new CriticalEvent("HRclose");
        // Only burn is marked direct, and it is set inactive, while the activated close is not
        // direct, so the flag stays off and the key is empty.
        burn.markDirect();
        RiskModel m = new RiskModel(List.of(new Fact(burn), new Fact(close)));
        m.applyPhase(Set.of(burn), FactorPhase.INACTIVE);
        m.applyPhase(Set.of(close), FactorPhase.ACTIVATED);
        assertFalse(m.hasEndangermentFlag());
        assertEquals("", m.endangermentKey());
    }

    @Test
    void anActionBuiltByNameRendersItsTypeLabel() {
        RiskModel m = new RiskModel(List.of(new Fact(new CriticalEvent("HRclose"))));
        Action a = new Action("stop", ActionType.MITIGATE, m, m);
        // Both select and renderLabel give m, the letter of the MITIGATE type, whatever name the
        // action was built with.
        assertEquals("m", a.select(false, (short) 0));
        assertEquals("m", a.renderLabel(false, (short) 0));
    }
}
