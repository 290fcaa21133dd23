/*
 * Links the inherited node and the registry item looked up for the applied CriticalEvent both
 * ways: the node is marked excluded by that item, and the item records the node among its
 * exclusions.
 */
package yap.formula.tree;

import yap.model.events.CriticalEvent;
import yap.model.graph.Registry;
import yap.model.patterns.PatternKeywords;
import yap.util.Node;

final class ExcludesAction extends Node {

    ExcludesAction(ConfigLoader context,
    Registry registry, CriticalEvent modifier,
    PatternKeywords pattern){
        super(registry,modifier,pattern);
    }

    @Override
    public final void apply(CriticalEvent model) {
        node.markExcluded(
            registry.getItem(model));
        registry.getItem(model).addExclusion(node);
    }

}
