package yap.formula.tree;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import yap.util.ParseException;
import yap.explore.ExportOptions;
import yap.model.patterns.Selectable;

/**
 * Base class for parsers that split an expression string into tokens and build
 * a formula tree from the token list.
 *
 */
public abstract class Tokenizer extends ExportOptions {

    /**
     * Tokenizes a given expression string and builds the formula from the tokens.
     * @param ending Token type signifying the end of an expression.
     * @param text Expression string.
     * @return The top node of the abstract syntax tree.
     */
    private FormulaNode tokenize(TokenType ending, String text) {
        Matcher m;
        StringBuffer input;
        List<TokenType> tkinds;
        FormulaNode ret = FormulaNode.empty();
        Token last = null;
        int errline = 1, chcount = 0;
        LinkedList tokens = new LinkedList();
        try {
            /* Tokenize string. */
            input = new StringBuffer(text);
            /* The first tokenizer is treated first in the following iterations. */
            tkinds = new ArrayList( Selectable.selectUnion(TokenType.values(), TokenType.SPECIAL2, TokenType.KEYWORD) );
            tkinds.addAll(Selectable.selectUnion(TokenType.values(), TokenType.OPERATOR, TokenType.GROUPING));
            tkinds.addAll(Selectable.selectUnion(TokenType.values(), TokenType.LITERAL, TokenType.IDENTIFIER) );
            Token token = null;
            while (input.length() > 0) {
                boolean match = false;
                for ( TokenType k : tkinds ) {
                    // Each pattern must capture its token in group 1, since the text, position and
                    // length are all taken from that group.
                    m = Pattern.compile(k.pattern()).matcher(input);
                    if (m.lookingAt()) {
                        match = true;
                        token = Token.create
                            ( k, m.group(1), errline, chcount);
                        // A boolean literal right after an arithmetic or comparison operator is
                        // turned into the number 1 or 0, so "x + true" is read as "x + 1".
                        if ((last != null) && (last.getType().equals(TokenType.PBinOp) || last.getType().equals(TokenType.ABinOp)) && token.getType().equals(TokenType.Bool) ) {
                            token = Token.create(TokenType.Num, token.getText().equals("true") ? "1" : "0", errline, chcount);
                        }
                        switch ( k ){
                            case NL : errline++; chcount = 0; break;
                            // After a multi-line comment the column restarts at the text after its
                            // last line break; with the match length added below, "/*a\nbc*/" gives
                            // 8 - 3 = 5, as a line break followed by "bc*/" does.
                            case MLC : errline += countLines(m.group(1)); if (m.group(1).contains("\n")) chcount =
                                                            - m.group(1).lastIndexOf("\n"); break;
                            // Whitespace and single-line comments move the position on but never
                            // reach the token list.
                            case HWS : case SLC : break;
                            default : tokens.add(token); break;
                        }
                        last = token;
                        chcount += m.end(1)-m.start(1);
                        // Removing the matched text makes the next pattern match start at the
                        // front of the remaining input again.
                        input.delete(m.start(1), m.end(1));
                        break;
                    }
                }
                // Input that no token type matches stops tokenizing; the exception reports the
                // line, column and the tokens read so far.
                if (!match) {
                    throw new ParseException(TokenType.NONTERMINAL, input, "Unknown character combination"
                        + (last != null ? " after " + last.toString() : "") + ", \"" + tokens.toString() + "\", line " + errline + "/column " + chcount );
                }
            }
            ret = parseList( ending, tokens );
            if ( !tokens.isEmpty() ) logger.log(Level.FINE, "Left unparsed tokens.");
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage());
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Parses text input for one of the pattern languages provided by the subclasses of {@code Tokenizer}.
     * @param text Input text.
     * @return If compilation was successful, return the top node of the abstract syntax tree representing the
     * formula.
     */
    public final FormulaNode parse(String text) {
        return tokenize(TokenType.NONTERMINAL, text);
    }

    /**
     * Convert the token list into a formula.
     * @param ending Token signifying the end of an expression.
     * @param tokens Token list to convert.
     * @return Top node of the abstract syntax tree representing the formula.
     * @throws ParseException if subformula list syntax is wrong.
     */
    protected FormulaNode parseList(TokenType ending, LinkedList<Token> tokens) throws ParseException {
        return buildTree(tokens);
    }

    /**
     * Builds tree structure of the formula in a subclass-specific manner.
     * @param list List of tokens.
     * @return Top node of the abstract syntax tree representing the formula.
     * @throws ParseException if there are any errors in the construction of the tree.
     */
    abstract FormulaNode buildTree(LinkedList<Token> list) throws ParseException;

    /**
     * Counts the number of line breaks in the given string.
     * @param s String.
     * @return Number of line breaks.
     */
    private static int countLines(String s) {
        Scanner sc = new Scanner(s);
        int r = 0;
        while ( sc.findWithinHorizon(TokenType.NL.pattern(), 0) != null ) r++;
        return r;
    }

}
