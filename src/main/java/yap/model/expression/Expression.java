package yap.model.expression;

/** Holds a value and validates it.
 */
public abstract class Expression extends BaseObject {

    private Object value;

    /** Creates an expression with an initial value.
     * @param val Initial value of expression.
     */
    public Expression(Object val) {
        super("YAP Expression");
        value = val;
    }

    public final Object getValue() {
        return value;
    }

    public final void setValue(Object val) {
        value = val;
    }

    /**
     * A null value is never reported as an error; only non-null values are validated.
     */
    public final boolean hasError() {
        if (value!=null && !validate(value)) return true;
        else return false;
    }

    @Override
    public String toString() {
        return value.toString();
    }

    /** True if the value is neither null nor blank. */
    public final boolean isSet() { return value != null && !value.toString().isBlank(); }

    public final boolean isDefined() { return isSet(); }

    public final String toFormula() { return toSource(); }

    public final String describe() { return toSource(); }

    public final String toExpression() { return toSource(); }

    /** Validates the given value.
     * @param val Value to be validated.
     * @return True if the value is valid.
     */
    protected abstract boolean validate(Object val);

    /** Generates a textual representation of the formula described by this expression.
     */
    public abstract String toSource();

    /**
     * Removes every single quote and parenthesis, so "('a')" becomes "a"; a null value throws.
     */
    public final String toStripped() {
        return value.toString().replaceAll("'|\\(|\\)", "");
    }

}
