package yap.formula.tree;

import java.util.LinkedList;

import yap.util.ParseException;

public final class ListTranslator extends Tokenizer {

	private final ExpressionParser treeBuilder = ExpressionParser.getInstance();

	@Override
	final FormulaNode buildTree(LinkedList tokens) throws ParseException {
		// The root always carries a PCTLFrm token, and the parsed token list becomes its single
		// child.
		FormulaNode root = new FormulaNode(Token.create(TokenType.PCTLFrm));

		// Opening and closing bracket the parse so treeBuilder is closed again after buildTree
		// returns or throws.
		treeBuilder.enterStateMode();
		try {
			root.addChild(treeBuilder.buildTree(tokens));
		} finally {
			treeBuilder.enterNormalMode();
		}
		return root;
	}

}
