/*
 * generateValue must give every default probability within 0 to 1 inclusive.
 */
package yap.explore;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import yap.model.patterns.PropertyItem;

class ExportOptionsTest {

    @Test
    void defaultProbabilityLiesBetweenZeroAndOne() {
        ExportOptions analyser = new ExportOptions() {};
        // The value is drawn at random, so many draws are taken to make a value out of range
        // likely to show.
        for (int i = 0; i < 1000; i++) {
            float p = (Float) analyser.generateValue(PropertyItem.PROBABILITY);
            assertTrue(0 <= p && p <= 1, "probability " + p);
        }
    }
}
