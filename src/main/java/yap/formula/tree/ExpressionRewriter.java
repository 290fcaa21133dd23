package yap.formula.tree;

import java.util.List;
import java.util.logging.Level;

import yap.util.ParseException;
import yap.explore.ExportOptions;
import yap.matrix.TreeNode;

public final class ExpressionRewriter extends ExportOptions
{
	/**
	 * The returned tree is a copy built from the input. On ParseException the partially built copy
	 * is returned.
	 */
	public static FormulaNode pushNegation(FormulaNode expression)
	{
		/* the new, rewritten sub-tree */
		FormulaNode negated = new FormulaNode(expression.getToken());

		try
		{
			/* check that node is not a leaf */
			if (!expression.hasChildren())
				return negated;

			/* we have found a negation */
			if (expression.hasTokenAt(0, TokenType.BNeg) && !expression.child(1).isValid())
				return pushNegation(expression.child(1).negate());

			/* traverse the tree, possibly rewriting sub-trees */
			for (FormulaNode child : expression.getChildren())
			{
				negated.addChild(pushNegation(child));
			}
		}
		catch (ParseException e)
		{
			logger.log(Level.SEVERE, "Problem with expression manipulation.");
			e.printStackTrace();
		}

		return negated;
	}

	/**
	 * Rewrites the current parsetree to eliminate all sub-nodes with only one child.
	 */
	public static FormulaNode flatten(FormulaNode parsetree)
	{
		/* the new, flattened expression */
		FormulaNode flattened = new FormulaNode(parsetree.getToken());

		/* check if node has only one child still, then go down one level */
		FormulaNode node = parsetree;
		// Chains of single-child nodes collapse. For example, A→B→C(leaf) returns C itself, not a
		// copy.
		while (node.getChildren().size() == 1)
			node = node.child(0);

		/* flatten all branches */
		if (node.getChildren().size() > 1)
		{
			for (FormulaNode child : node.getChildren())
			{
				// The copy keeps the token of the original top node, not of the node where descent
				// stopped.
				flattened.addChild(flatten(child));
			}
		}
		/* end traversal if node is leaf */
		else if (node.getChildren().isEmpty())
			return node;

		return flattened;
	}

	/**
	 * Strips nested parentheses from a parsetree, keeping one pair where the original node is wrapped.
	 */
	public static FormulaNode stripParentheses(FormulaNode parsetree)
	{
		/* the new expression */
		FormulaNode result = new FormulaNode(parsetree.getToken());

		boolean inParens = false;

		/* descend through nodes enclosed in parentheses */
		FormulaNode node = parsetree;
		// Stops at identifiers so that parentheses of function-like nodes with an Id at 0 are
		// kept.
		while (node.hasAllChildren(new TokenType[]
			{ TokenType.LPar, TokenType.RPar }) && !node.hasTokenAt(0, TokenType.Id))
		{
			inParens = true;
			node = node.child(1);
		}

		// A leaf is added as its token, so the result wraps it one level deeper than the original.
		if (node.getChildren().isEmpty())
			result.addChild(node.getToken());
		else
		{
			/* re-add parentheses */
			if (inParens && parsetree.isWrapped())
				result.addToken(TokenType.LPar, "(");

			for (FormulaNode child : node.getChildren())
			{
				result.addChild(stripParentheses(child));
			}

			if (inParens && parsetree.isWrapped())
				result.addToken(TokenType.RPar, ")");
		}

		return result;
	}
}
