package yap.model.expression;

import yap.model.patterns.PropertyItem;

/**
 * A Typed Value or variable in the model constructed from String literals
 *
 */
public final class TypedValue extends Expression {

    /**
     * Name used to display value or variable to user
     */
    private final String display;
    /**
     * Specific item-type
     */
    private final PropertyItem valueType;

    /**
     * Constructor
     * @param display Display value
     * @param type Type of value
     * @param value Internal value or variable for analysis
     */
    public TypedValue(final String display, final PropertyItem type, final String value) {
        super(value);
        this.display = display;
        this.valueType = type;
    }

    /**
     * Constructor with generic type
     * @param display Display value
     * @param value Internal value or variable for analysis
     */
    public TypedValue(final String display, final String value) {
        this(display, PropertyItem.GENERIC, value);
    }

    /**
     * Override toString to return formatted value
     *
     * @return A display value or formatted typed-value
     */
    @Override
    public final String toString() {
        // The display name is shown unless values are turned on; typed values other than integer
        // or real are then wrapped in parentheses.
        if (!ExpressionStore.isExpanding()) {
            return display;
        } else if (!valueType.equals(PropertyItem.INTEGER) && !valueType.equals(PropertyItem.REAL)) {
            return "(" + super.toString() + ")";
        } else {
            return super.toString();
        }
    }

    /**
     * Display value
     * @return the displayValue
     */
    public final String getDisplay() {
        return display;
    }

    /**
     * Type of value
     *
     * @return the value type
     */
    public final PropertyItem getValueType() {
        return valueType;
    }

    /**
     * Source-level representation of value
     *
     * @return A value string
     */
    @Override
    public final String toSource() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Checks the formatted value for blankness
     *
     * @param value Value to check
     * @return True if blank
     */
    @Override
    protected final boolean validate(final Object value) {
        // Checks the formatted text, not the argument, so the result depends on the current
        // ExpressionSettings.
        return toString().isBlank();
    }

}
