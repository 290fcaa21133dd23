package yap.util;

import java.util.LinkedList;

import yap.formula.tree.Token;
import yap.formula.tree.TokenType;

/**
 * Errors that occur when parsing elements of the input file.
 */
public final class ParseException extends Exception {
    /**
     * Rule that has been applied and is responsible for the error.
     */
    private final TokenType rule;

    /**
     * Underlying message.
     */
    private final String reason;

    /**
     * Input segment that caused the error.
     */
    private final Object input;

    /**
     * <p>Constructor for ParseException.</p>
     *
     * @param rule a {@link TokenType} object.
     * @param input a {@link Object} object.
     * @param reason a {@link String} object.
     */
    public ParseException(TokenType rule, Object input, String reason) {
        // reason goes to super as well, so getMessage returns it; toString appends it again after
        // the excerpt.
        super(reason);
        this.rule = rule;
        this.reason = reason;
        this.input = input;
    }

    /** {@inheritDoc} */
    @Override
    public final String toString() {
        int line, col;
        // input must be non-null, since its text is taken before any type check.
        String desc = input.toString();

        if (input instanceof LinkedList) {
            // query if information regarding problematic line and column are part of the input
            line = 1;
            col = 1;
            // Only a leading Token supplies a position, otherwise 1/1 is shown; peekFirst gives
            // null on an empty list.
            if (((LinkedList<?>)input).peekFirst() instanceof Token) {
                line = ((Token)((LinkedList<?>)input).getFirst()).getMinCount();
                col  = ((Token)((LinkedList<?>)input).getFirst()).getMaxCount();
            }

            // The excerpt holds at most 50 characters, e.g. a 10-character input shows all 10.
            return super.toString() + ": Parsing \"" + this.rule + "\" in input line " + line + "/column " + col + " (" + desc.substring(0, Math.min(desc.length(), 50)) + "). " + this.reason;
        } else
            return super.toString() + ": Parsing \"" + this.rule + "\" in \"" + desc.substring(0, Math.min(desc.length(), 50)) + "\". " + this.reason;
    }
}
