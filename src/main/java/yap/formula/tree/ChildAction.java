package yap.formula.tree;

import yap.util.Node;
import yap.model.graph.Registry;
import yap.model.events.CriticalEvent;
import yap.model.patterns.PatternKeywords;

/**
 * Adds an event to the list of children of the event to which this filter is applied.
 *
 */
final class ChildAction extends Node {
    /**
     * Constructor.
     * @param loader Reference to the enclosing ConfigLoader object.
     * @param r Current reference to the registry.
     * @param i Item that receives the children.
     * @param attr Pattern keyword of the relation.
     */
    ChildAction(ConfigLoader loader, Registry r, CriticalEvent i, PatternKeywords attr) {
        super(r, i, attr);
    }

    @Override
    public final void apply(CriticalEvent target) {
        // The child link is set on both sides so the item can be reached from this node and can
        // also find this node as its parent.
        node.addChild( registry.getItem(target) );
        registry.getItem(target).setParent( node );
    }
}
