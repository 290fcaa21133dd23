/*
 * Links the inherited node and the registry item looked up for the applied CriticalEvent both
 * ways: the node is marked required by that item, and the item records the node among those that
 * require it.
 */
package yap.formula.tree;

import yap.model.events.CriticalEvent;
import yap.model.graph.Registry;
import yap.model.patterns.PatternKeywords;
import yap.util.Node;

final class RequiresAction extends Node {

    RequiresAction(ConfigLoader context,
    Registry registry, CriticalEvent modifier,
    PatternKeywords pattern){
        super(registry,modifier,pattern);
    }

    @Override
    public final void apply(CriticalEvent model) {
        node.markRequired(
            registry.getItem(model));
        registry.getItem(model).addRequiredBy(node);
    }

}
