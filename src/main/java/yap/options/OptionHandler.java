package yap.options;

import yap.explore.Settings;
import yap.model.patterns.ModelConstants;

/**
 * Class for adapting different handling of profile options depending on the formalism.
 */
public abstract class OptionHandler {
    /**
     * Handles a single option value.
     *
     * @param settings   a {@link Settings} object.
     * @param identifier a {@link ModelConstants} object.
     * @param value      a {@link Object} object.
     */
    public abstract void apply(Settings settings, ModelConstants identifier, Object value);
}
