/*
 * Represents yapFormula parse trees as FormulaNode objects, each wrapping one Token and built with
 * addChild, addToken and consume, which moves a matching token from the front of a token list into
 * a new child. Queries walk the tree by token type. isValid follows a single descent path from Exp
 * to decide whether the formula is arithmetic rather than boolean. describe and toFormula turn a
 * tree back into text, choosing spacing and line breaks from each terminal's type and the token of
 * the preceding sibling. negate builds a new tree for the logical negation by recursing over the
 * nonterminals, swapping connectives and flipping comparisons and literals.
 */
package yap.formula.tree;

import java.util.LinkedList;

import yap.matrix.TreeNode;
import yap.util.ParseException;

/**
 * An instance of {@code FormulaNode} represents a single node on a
 * yapFormula parse tree.  In addition to nodes for nonterminals, such as
 * {@code AExp} and {@code Term}, it is used to represent terminals
 * such as {@code LPar} and {@code APlus}.
 */
public final class FormulaNode extends TreeNode<
                        Token, FormulaNode> {

    private FormulaNode(FormulaNode parent, Token value) {
        super(null, value);
        new LinkedList<>();
    }

    /**
     * Instantiate a new root node with the given value.
     */
    public FormulaNode(Token value) {
        // Delegates with a null parent, so the node starts as a root.
        this(null,value);
    }

    /**
     * Used by negate to create the operator, literal and BNeg tokens it introduces; like addToken,
     * it passes 1 and 1 as the last two arguments of Token.create.
     */
    private FormulaNode(TokenType type, String value) {
        this(Token.create(type,value,1,1));
    }

    /**
     * Always returns {@code null}.
     * @return null
     */
    public static FormulaNode empty() { return null; }

    public final Token getToken() { return getValue(); }

    public final boolean isWrapped() { return hasParent(); }

    /**
     * Gives the same text as describe, which renders from this node with no previous token.
     */
    public final String toFormula() { return describe(); }

    /**
     * Appends a new child node with the given {@code value} to this.
     */
    public final void addChild(Token value){
        // Wraps the token in a new root node and appends it through the inherited addChild that
        // takes a node.
        addChild(new FormulaNode(value));
    }

    /**
     * Appends a new child node with the given {@code value} to this.
     */
    public final void addToken(TokenType type, String value){
        addChild(Token.create(type,value,1,1));
    }

    /**
     * If {@code tokens} is not empty and the first token in
     * {@code tokens} is of the same type as {@code type},
     * removes the first element from {@code tokens}
     * and appends a new tree node to this.  Otherwise, a parse
     * error is signalled.
     * @param type designated token type
     * @param tokens the token list
     * @throws ParseException if tokens is empty or its first
     * token is not of the given type
     */
    public final void consume(TokenType type,
    LinkedList<Token> tokens)
    throws ParseException {
        // On a match the head token is removed and becomes the new last child; on a mismatch the
        // list is left unchanged. For example, with tokens [LPar, Id], consume(LPar) appends LPar
        // and leaves [Id], and a following consume(RPar) throws "Unexpected element".
        if (tokens.isEmpty())
            throw new ParseException
                    (type,tokens,
                    "Unexpected end of input."+
                    " Expecting: "+type);
        else if (tokens.getFirst().getType().equals(type))
            addChild(tokens.poll());
        else throw new ParseException
                    (type,tokens,
                    "Unexpected element."+
                    " Expecting: "+type.toString());
    }

    /** Returns the {@code i}-th child of this node. */
    public final FormulaNode child(int i){
        return super.getChildren().get(i);
    }

    /**
     * Scans the children in order and returns the first whose token type matches, or null if none
     * does; a later child of the same type is never found.
     */
    private FormulaNode findChild(TokenType type){
        for (FormulaNode child: super.getChildren()) {
            if (child.getValue().getType().equals(type))
                return child;
        }
        return null;
    }

    private boolean hasChild(TokenType type) {
        return findChild(type) != null;
    }

    /** Returns {@code true} if and only if {@code index} is in range and
     * {@code child(index).getValue().getType().equals(type)}.
     */
    public final boolean hasTokenAt(
                         int index, TokenType type){
        // The size check runs first, so child is only called with an index below children.size().
        return index < children.size()
            && child(index).getValue()
                    .getType().equals(type);
    }

    /**
     * Returns {@code true} if and only if this node has at least one
     * child and, for each of the first two types in {@code types},
     * this node has a child with a value of that type.
     */
    public final boolean hasAllChildren(TokenType... types){
        // A node with no children gives false at once, whatever types are passed.
        if (children.isEmpty()) return false;
        for (int i = 0; i < 2; i++) {
            // Only types[0] and types[1] are checked, so callers must pass at least two types, and
            // any further ones are ignored. For example, hasAllChildren(LPar, RPar, Comma) is true
            // for a node with LPar and RPar children but no Comma.
            if (!hasChild(types[i])) return false;
        }
        return true;
    }

    /**
     * Walks down this tree to check whether it represents a
     * non-boolean expression.
     * @throws ParseException if a node of an unexpected type is met
     */
    public final boolean isValid() throws ParseException {
        FormulaNode t = this;
        // Each case either returns or moves t to one child; break leaves only the switch, so the
        // loop resumes with the new t.
        while (true) switch (t.getValue().getType()) {
            case Exp:
                if (t.hasChild(TokenType.BExp))
                    t = t.findChild(TokenType.BExp);
                else return false;
                break;
            case BExp:
                // A BExp with one child is a plain clause; otherwise the walk goes on into its
                // BExpOpt continuation.
                if (t.childCount() == 1)
                    t = t.findChild(TokenType.Clause);
                else t = t.findChild(TokenType.BExpOpt);
                break;
            case BExpOpt:
                // Only a conditional can be non-boolean here. Children 1 and 3 are its then and
                // else branches, and both must be valid; a BExpOpt without IfThen gives false.
                if (t.hasChild(TokenType.IfThen))
                    return t.child(1).isValid()
                        && t.child(3).isValid();
                else return false;
            case Clause:
                // A Clause with no Prop child counts as boolean.
                if (t.hasChild(TokenType.Prop))
                    t = t.findChild(TokenType.Prop);
                else return false;
                break;
            case Prop:
                // A Prop with more than one child holds a comparison such as x < 3 and is boolean;
                // a single child is its arithmetic expression.
                if (t.childCount() == 1)
                    t = t.findChild(TokenType.AExp);
                else return false;
                break;
            case AExp:
                // More than one child means an AExpOpt continuation, as in x + 1, which settles
                // the result as true.
                if (t.childCount() > 1) return true;
                t = t.findChild(TokenType.Term);
                break;
            case Term:
                // Likewise, a TermOpt continuation, as in a * b, settles the result as true.
                if (t.childCount() > 1) return true;
                t = t.findChild(TokenType.Factor);
                break;
            case Factor:
                // A parenthesised BExp is followed inside, and a Bool literal is boolean. A
                // leading AMinus skips to the operand at child 1.
                if (t.hasChild(TokenType.BExp))
                    t = t.findChild(TokenType.BExp);
                else if (t.hasTokenAt(0,TokenType.Bool))
                    return false;
                else if (t.hasTokenAt(0,TokenType.AMinus))
                    t = t.child(1);
                else return true; //numeric atom or inner AExp
                break;
            // Bool, UExp, UExpOpt and Assmnt end the walk with false; Id, Num, FunCl, AExpOpt and
            // TermOpt end it with true.
            case Bool:
            case UExp: case UExpOpt:
            case Assmnt: return false;
            case Id:
            case Num:
            case FunCl:
            case AExpOpt:
            case TermOpt: return true;
            // Any other type raises a ParseException rather than giving false.
            default: throw new ParseException
                    (t.getValue().getType(),
                    t,"Unexpected input"); 
        }
    }

    private boolean hasKind(TokenType type){
        return this.getValue().getType().equals(type);
    }

    @Override
    public final String describe() {
        return renderNode(null);
    }

    private String renderNode(Token prev){
        Token n = this.getValue();
        // A nonterminal writes no text of its own. Its children are rendered in order, each given
        // the token of its preceding sibling as prev, which may be a nonterminal token; the first
        // child gets this node's prev.
        if (n.getType().belongsTo(TokenType.NONTERMINAL)) {
            String str = "";
            for (FormulaNode c: this.getChildren()) {
                str += c.renderNode(prev);
                prev = c.getValue();
            }
            return str;
        } else switch(n.getType()) {
            // An identifier right after LModPar is followed by a line break.
            case Id: return n.getText()
                    + ( prev != null
                    && prev.getType().equals(TokenType.LModPar)
                    ? System.lineSeparator()
                    : "" );
            case RInvPar: return System.lineSeparator() +
                                n.getText() +
                                System.lineSeparator();
            // These closing brackets and PType are followed by a blank line.
            case RModPar:
            case RRewPar:
            case PType: return n.getText() +
                                System.lineSeparator() +
                                System.lineSeparator();
            case ElSep:
            case LInvPar: return n.getText() +
                                System.lineSeparator();
            case LModPar:
            case LRewPar:
            case REvPar: return n.getText() +
                                " ";
            case Colon:
            case IfThen: return " " +
                                n.getText() +
                                " ";
            case APlus: return " " +
                                n.getText() +
                                " ";
            // After a preceding token that is neither an operator nor grouping, the minus is
            // spaced as a binary operator. At the start of the text (prev null), or after an
            // operator or grouping token, it is written tight as a sign.
            case AMinus: return ((prev != null
                                && !prev.getType()
                                .belongsTo(TokenType.OPERATOR)
                                && !prev.getType()
                                .belongsTo(TokenType.GROUPING))
                                ? " " +
                                n.getText() +
                                " "
                                : n.getText());
            case BImpl:
            case BAnd: 
            case BOr: return " " +
                                n.getText() +
                                " ";
            case CmpOp: return " " +
                                n.getText() +
                                " ";
            // A Quote right after an Id is followed by a line break.
            case Quote: return n.getText()
                                + (
                                prev != null
                                && prev.getType().
                                equals(TokenType.Id)
                                ? System.lineSeparator()
                                : "");
            case Comma:
            case Sort:
            case Const:
            case Init:
            case FrmPre:
            case LblPre: return n.getText() +
                                " ";
            // Update tokens are indented with a tab.
            case Update: return "\t" +
                                n.getText() +
                                " ";
            // Among ABinOp2 tokens only "*" gets spaces around it; others are written tight.
            case ABinOp2: return (n.getText().equals("*")
                                ? " " + n.getText() + " "
                                : n.getText());
            // Any other terminal is written as its bare text.
            default: return n.getText();
        }
    }

    /**
     * Returns this tree flattened and with its parentheses stripped.
     */
    public final FormulaNode normalize(){
        // Flattening runs before the parentheses are stripped.
        return ExpressionRewriter.stripParentheses(
            ExpressionRewriter.flatten(this));
    }

    /**
     * Returns a {@code FormulaNode} representing
     * the logical negation of the subtree represented by this.
     * @throws ParseException if a node of an unexpected type is met
     */
    public final FormulaNode negate()
    throws ParseException {
        // Each pass takes one of three routes. It returns a result directly, or it fills neg (a
        // new node with t's token) with kept and negated children, or it moves t to a child and
        // continues, which drops that wrapper from the result.
        FormulaNode t = this;
        while (true) {
            FormulaNode neg = new FormulaNode(t.getValue());
            Token v = t.getValue();
            switch (v.getType()) {
                // The Exp wrapper is dropped, so negating an Exp gives a tree rooted at its BExp.
                case Exp: t = t.child(0);
                continue;
                // Both the leading Clause and any BExpOpt continuation are negated.
                case BExp: neg.addChild(
                    t.child(0).negate());
                    if (t.childCount() > 1) neg.addChild(
                    t.child(1).negate());
                break;
                // For a conditional the then and else branches are negated and swapped and a Colon
                // is inserted; the condition is negated by the enclosing BExp.
                case BExpOpt: if (t.hasTokenAt(0,
                                TokenType.IfThen)) {
                    neg.addChild(t.child(0));
                    neg.addChild(t.child(3).negate());
                    neg.addToken(TokenType.Colon,":");
                    neg.addChild(t.child(1).negate());
                } else { 
                    // For a connective, child 0 is the operator, whose negation swaps & and |, so
                    // a | b becomes a negated a joined by & to a negated b.
                    neg.addChild(t.child(0).negate());
                    neg.addChild(t.child(1).negate());
                    if (t.childCount() > 2) neg.addChild(
                    t.child(2).negate());
                }
                break;
                // A negated clause !p gives back p's subtree (child 1), removing the double
                // negation; otherwise the walk continues into the Prop.
                case Clause: if (t.hasTokenAt(
                                0,TokenType.BNeg))
                    return t.child(1);
                else t = t.child(0);
                continue;
                case Prop:
                    // A comparison keeps its left operand and negates the PropOpt, which flips the
                    // operator.
                    if (t.childCount() > 1) {
                        neg.addChild(t.child(0));
                        neg.addChild(t.child(1).negate());
                    } else if (!ExpressionRewriter.flatten(t)
                                .hasChildren()
                                && ExpressionRewriter.flatten(t)
                                .hasKind(TokenType.Bool)) {
                        // When the Prop flattens to a single Bool leaf, that literal is flipped.
                        neg.addChild(
                            ExpressionRewriter.flatten(t).negate());
                    } else if (!ExpressionRewriter.flatten(t)
                                .hasChildren()
                                && ExpressionRewriter.flatten(t)
                                .hasKind(TokenType.Id)) {
                        // A lone identifier is negated by putting a new BNeg token "!" before it.
                        neg.addChild(new FormulaNode
                                (TokenType.BNeg,"!"));
                        neg.addChild(ExpressionRewriter.flatten(t));
                    } else {
                        // Any other single-child Prop is arithmetic, so the walk goes on into it
                        // and the Prop wrapper is dropped.
                        t = t.child(0);
                        continue;
                    }
                break;
                // Connective and comparison tokens are replaced by new nodes. & becomes |, |
                // becomes &, and each comparison maps to its complement, for example < to >= and
                // <= to >.
                case BAnd: return new FormulaNode
                                (TokenType.BOr,"|");
                case PBinOp:
                    if (v.getText().equals("="))
                        return new FormulaNode(TokenType.
                                            PBinOp,"!=");
                    else if (v.getText().equals("!="))
                        return new FormulaNode(TokenType.
                                            PBinOp,"=");
                    else if (v.getText().equals("<"))
                        return new FormulaNode(TokenType.
                                            PBinOp,">=");
                    else if (v.getText().equals("<="))
                        return new FormulaNode(TokenType.
                                            PBinOp,">");
                    else if (v.getText().equals(">"))
                        return new FormulaNode(TokenType.
                                            PBinOp,"<=");
                    else if (v.getText().equals(">="))
                        return new FormulaNode(TokenType.
                                            PBinOp,"<");
                    // falls through
                case BOr: return new FormulaNode
                                (TokenType.BAnd,"&");
                // Only the operator is negated; the right operand is kept as it is.
                case PropOpt:
                    neg.addChild(t.child(0).negate());
                    neg.addChild(t.child(1));
                break;
                // Arithmetic nodes are rebuilt child by child with their operators kept. Only
                // parenthesised content and Bool atoms change; identifiers and other atoms come
                // back unchanged.
                case AExp: neg.addChild(
                    t.child(0).negate());
                    if (t.hasTokenAt(1,TokenType.AExpOpt))
                        neg.addChild(
                        t.child(1).negate());
                break;
                case AExpOpt: neg.addChild(t.child(0));
                    neg.addChild(
                    t.findChild(TokenType.Term).negate());
                    if (t.hasTokenAt(2,TokenType.AExpOpt))
                        neg.addChild(
                        t.child(2).negate());
                break;
                case Term: neg.addChild(t.child(0).negate());
                    if (t.hasTokenAt(1,TokenType.TermOpt))
                        neg.addChild(t.child(1).negate());
                break;
                case TermOpt: neg.addChild(t.child(0));
                    neg.addChild(
                    t.findChild(TokenType.Factor).negate());
                    if (t.hasTokenAt(2,TokenType.TermOpt))
                        neg.addChild(
                        t.child(2).negate());
                break;
                // A parenthesised factor keeps both brackets and negates its content. An Id
                // factor, or any other factor that is not Bool, is returned as it is. A Bool
                // factor goes on to its literal, which is then flipped.
                case Factor: if (t.hasTokenAt(0,TokenType.LPar)){
                    neg.addChild(t.child(0));
                    neg.addChild(t.child(1).negate());
                    neg.addChild(t.child(2));
                } else if (t.hasTokenAt(0,TokenType.Id))
                    return t;
                else if (t.hasTokenAt(0,TokenType.Bool)) {
                    t = t.child(0);
                    continue;
                }
                else return t;
                break;
                // The name and the opening bracket are kept and each argument is negated. The
                // closing bracket is a newly created RPar token rather than a child of t.
                case FunCl:
                    neg.addChild(t.child(0));
                    neg.addChild(t.child(1));
                    neg.addChild(t.child(2).negate());
                    if (t.hasTokenAt(3,TokenType.FunClOpt))
                        neg.addChild(
                        t.child(3).negate());
                    neg.addChild(Token.create(TokenType.RPar, ")", 1, 1));
                break;
                // The separator is kept and the argument negated; further arguments are handled by
                // the nested FunClOpt.
                case FunClOpt:
                    neg.addChild(t.child(0));
                    neg.addChild(t.child(1).negate());
                    if (t.hasTokenAt(2,TokenType.FunClOpt))
                        neg.addChild(
                        t.child(2).negate());
                break;
                // Only the texts true and false are flipped; any other Bool text falls through to
                // the ParseException.
                case Bool:
                    if (v.getText().equals("false"))
                        return new FormulaNode(TokenType.
                                            Bool,"true");
                    else if (v.getText().equals("true"))
                        return new FormulaNode(TokenType.
                                            Bool,"false");
                    // falls through
                default: throw new ParseException
                            (t.getValue().getType(),
                            t,"Unexpected input");
            }
            // Reached only from cases that break after filling neg.
            return neg;
        }
    }
}
