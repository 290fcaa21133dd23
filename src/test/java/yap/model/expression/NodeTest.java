/*
 * Checks that copying a tree node or a graph node gives a copy whose later changes leave the
 * original alone. It also checks that a formula over primed variables is written out with a
 * negation for a variable set to false.
 */
package yap.model.expression;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import yap.explore.Settings;

/** Copies of tree and graph nodes, and formulas as the non-EvoChecker formats write them. */
class NodeTest {

    @Test
    void aCopyHasItsOwnAttributesChildrenAndEdges() {
        Node node = new Node("a");
        node.putAttribute("k", 1);
        node.addChild(new Node("b"));
        // After the clone is changed, the original must keep attribute k at 1 and its single child
        // b.
        Node copy = (Node) node.clone();
        copy.putAttribute("k", 2);
        copy.addChild(new Node("c"));
        assertEquals(1, node.getAttribute("k"));
        assertEquals(1, node.getDescendants(false).size());

        // The null Place cast picks a constructor overload, and the copy starts with from's one
        // edge, so adding z gives it two while from keeps one.
        yap.model.graph.Node from = new yap.model.graph.Node("x", (yap.model.graph.Place) null);
        from.addEdge(new yap.model.graph.Node("y", (yap.model.graph.Place) null));
        yap.model.graph.Node graphCopy = from.copyNode();
        graphCopy.addEdge(new yap.model.graph.Node("z", (yap.model.graph.Place) null));
        assertEquals(1, from.getEdges().size());
        assertEquals(2, graphCopy.getEdges().size());
    }

    @Test
    void aPrimedVariableSetToFalseBecomesANegation() {
        // The returned instance is discarded; the call is made for its effect before the formula
        // is built, where + is expected as | and b'=false as !b.
        Settings.getInstance();
        assertEquals("a | !b", new FormulaValue("(a'=true)+(b'=false)").toSource());
    }
}
