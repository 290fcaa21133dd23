package yap.formula.tree;

import yap.util.Node;
import yap.model.graph.Registry;
import yap.model.events.CriticalEvent;
import yap.model.patterns.PatternKeywords;

/**
 * Links an event to this node in both directions by a causes / caused-by relation.
 *
 */
final class CausesAction extends Node {
    /**
     * Constructor.
     * @param loader Reference to the enclosing ConfigLoader object.
     * @param r Current reference to the registry.
     * @param i Item that causes the other events.
     * @param attr Pattern keyword of the relation.
     */
    CausesAction(ConfigLoader loader, Registry r, CriticalEvent i, PatternKeywords attr) {
        super(r, i, attr);
    }

    @Override
    public final void apply(CriticalEvent m) {
        // The relation is recorded on both items, as causes here and as caused-by on the target,
        // so that it can be followed from either end.
        node.addRelation(PatternKeywords.MIT_CAUSES_MIT, registry.getItem(m));
        registry.getItem(m).addRelation(PatternKeywords.MIT_CAUSED_BY_MIT, node);
    }
}
