package yap.model.expression;

/**
 * A string value in the YAP Language
 *
 */
public final class StringValue extends Expression {

    public StringValue(final String value) {
        super(value);
    }

    /**
     * Source text of the value
     * @return Source text of expression
     */
    @Override
    public final String toSource() {
        return getValue().toString();
    }

    /**
     * Checks a string for blankness
     * @param value Value to check
     * @return True if blank
     */
    @Override
    public final boolean validate(final Object value) {
        // A non-String value throws ClassCastException and a null value throws
        // NullPointerException; only a blank string returns true.
        return ((String) value).isBlank();
    }
}
