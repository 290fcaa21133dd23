package yap.model.expression;

import yap.explore.ExportOptions;
import yap.model.patterns.ExportType;
import yap.model.patterns.ModelConstants;

/**
 * A formula expression
 *
 */
public final class FormulaValue extends Expression {

    public FormulaValue(final String value) {
        super(value);
    }

    /**
     * Source text of the formula for the selected output format
     * @return Source text of expression
     */
    @Override
    public final String toSource() {
        // Example: "a'=true+b'=false" becomes "a=1 | b=0". The boolean replacements run after
        // apostrophes are stripped, because they look for "=true" directly after the name.
        if (ExportOptions.options.isSettingEqual(ModelConstants.OUT_FORMAT, ExportType.EVOCHECKER)) {
            // Remove parentheses and apostrophes, change
            // boolean values to '1' or '0'
            return getValue().toString()
                .replace("+", " | ")
                .replaceAll("(\\(|\\)|')", "").replaceAll("=true", "=1").replaceAll("=false", "=0");
        } else {
            // Example: "a'=true+b'=false" becomes "a | !b". The negation rule runs before
            // apostrophes are removed, because it looks for "b'=false".
            return getValue().toString()
                .replace("+", " | ")
                .replaceAll("(\\p{Alpha}[\\p{Alnum}_]*)'=false", "!$1").replaceAll("(\\(|\\)|'|=true)", "");
        }
    }

    /**
     * Checks a formula for blankness.
     * @param value Value to check
     * @return True if blank
     */
    @Override
    public final boolean validate(final Object value) {
        return ((String) value).isBlank();
    }
}
