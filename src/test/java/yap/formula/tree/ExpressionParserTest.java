/*
 * Checks the expression pipeline: parse, push negations inward, normalize, then describe. It also
 * checks how parentheses and calls are printed, and that malformed input yields null rather than
 * an exception.
 */
package yap.formula.tree;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The formula language of guards and updates, as the expression register stores it. */
class ExpressionParserTest {

    /**
     * Applies the same steps, in the same order, that the register uses before storing a formula.
     */
    private static String store(String raw) {
        return ExpressionRewriter.pushNegation(ExpressionParser.getInstance().parse(raw)).normalize().describe();
    }

    @Test
    void negationsArePushedInward() {
        // By De Morgan the & becomes |, each comparison is inverted (= to !=, < to >=), and
        // comparisons lose their spaces.
        assertEquals("x!=1 | y>=2", store("!(x = 1 & y < 2)"));
        assertEquals("(!a & !b) & c", store("!(a | b) & c"));
        assertEquals("a", store("!!a"));
        // The negation passes into both branches, and the condition is negated with the branches
        // swapped: c ? x<=1 : y>=2 is printed as !c ? y>=2 : x<=1.
        assertEquals("!c ? y>=2 : x<=1", store("!(c ? x>1 : y<2)"));
    }

    @Test
    void parenthesesAndCallsAreKeptWhereNeeded() {
        // Doubled parentheses collapse to one pair, which is kept because & sits inside |.
        assertEquals("x | (a & b)", store("x | ((a & b))"));
        assertEquals("max(a, b + 1)>=3", store("max(a, b+1) >= 3"));
        // Without the negation and normalization steps, the primed updates and their parentheses
        // are printed as written.
        assertEquals("(s'=1) & (t'=2)", ExpressionParser.getInstance().parse("(s'=1) & (t'=2)").describe());
    }

    @Test
    void malformedInputGivesNoTree() {
        // Chained = and the && operator are not in the language, so parse returns null.
        assertNull(ExpressionParser.getInstance().parse("a=b=c"));
        assertNull(ExpressionParser.getInstance().parse("x && y"));
    }
}
