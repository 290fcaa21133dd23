/*
 * Links the inherited node and the registry item looked up for the applied CriticalEvent both
 * ways: the node is marked provided by that item, and the item records the node among its
 * provisions.
 */
package yap.formula.tree;

import yap.model.events.CriticalEvent;
import yap.model.graph.Registry;
import yap.model.patterns.PatternKeywords;
import yap.util.Node;

final class ProvidesAction extends Node {

    ProvidesAction(ConfigLoader context,
    Registry registry, CriticalEvent modifier,
    PatternKeywords pattern){
        super(registry,modifier,pattern);
    }

    @Override
    public final void apply(CriticalEvent model) {
        node.markProvided(
            registry.getItem(model));
        registry.getItem(model).addProvision(node);
    }

}
