package yap.formula.tree;

import yap.util.Node;
import yap.model.graph.Registry;
import yap.model.events.CriticalEvent;
import yap.model.patterns.PatternKeywords;

/**
 * Marks an event and this node as conflicting with each other.
 *
 */
final class ConflictAction extends Node {
    /**
     * Constructor.
     * @param loader Reference to the enclosing ConfigLoader object.
     * @param r Current reference to the registry.
     * @param i Item that conflicts with the other events.
     * @param attr Pattern keyword of the relation.
     */
    ConflictAction(ConfigLoader loader, Registry r, CriticalEvent i, PatternKeywords attr) {
        super(r, i, attr);
    }

    @Override
    public final void apply(CriticalEvent m) {
        // Conflicts are stored in both directions, with this node listing the target and the
        // target recording that this node conflicts with it.
        node.addConflict( registry.getItem(m) );
        registry.getItem(m).addConflictedBy( node );
    }
}
