/*
 * Sets the shared output format to the pDTMC target, calls formatAssignment on a bare
 * BaseSynthesizer subclass and restores the format afterwards. Inequalities must stay
 * inequalities, and a short value is printed as a number.
 */
package yap.codegen;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

import yap.explore.Settings;
import yap.model.patterns.ExportType;
import yap.model.patterns.ModelConstants;

/** The pDTMC spelling of comparisons, which no program run formats today. */
class BaseSynthesizerTest {

    @Test
    void pdtmcBooleanInequalityStaysAnInequality() {
        // Settings is a process-wide singleton, so the change below would leak into later tests in
        // the same JVM unless undone.
        Settings options = Settings.getInstance();
        // The old value is read with the constant itself but written back through its key.
        Object format = options.get(ModelConstants.OUT_FORMAT);
        options.set(ModelConstants.OUT_FORMAT.getKey(), ExportType.PDTMCALLDPS);
        // The anonymous subclass exists only to reach formatAssignment. synthesize is never
        // called.
        BaseSynthesizer synthesizer = new BaseSynthesizer() {
            @Override
            public Map synthesize() {
                return null;
            }
        };
        try {
            // For both values 1 and 0, != is kept and the short value is printed as a number.
            assertEquals("door != 1", synthesizer.formatAssignment("door", Map.of("door", (short) 1), "!="));
            assertEquals("door != 0", synthesizer.formatAssignment("door", Map.of("door", (short) 0), "!="));
            assertEquals("door = 1", synthesizer.formatAssignment("door", Map.of("door", (short) 1), "="));
        } finally {
            // The finally block restores the format even when an assertion fails.
            options.set(ModelConstants.OUT_FORMAT.getKey(), format);
        }
    }
}
