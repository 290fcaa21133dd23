package yap.formula.tree;

import java.util.logging.Level;

import yap.model.expression.Node;
import yap.model.graph.Place;
import yap.util.Event;

/**
 * Exporter that links a Place reference to its declared item.
 */
final class ItemReferenceVisitor extends ModelExporter {

    private ConfigLoader context;

    ItemReferenceVisitor(ConfigLoader context){
        this.context = context;
    }

    /**
     * Links the reference 'event' to its item if the item is already given.
     * A warning message is logged if the item has not been declared
     * and initialised previously.
     */
    @Override public final void export (Event event) { 
        // The link is set in both directions, child on the item and parent on the reference.
        if (context.items.containsKey(event.getName())) {
            ((Place) context.items.get(event.getName()))
                .addChild((Place) event.getTarget());
            ((Place)event.getTarget())
                .setParent((Place) context.items.get(event.getName()));
        } else {
            logger.log(Level.WARNING,
                "Dangling reference to item \"{0}\" could not be resolved.",
                event.getName());
            // Unresolved references are attached to controlLoop, so every reference ends up with a
            // parent.
            context.controlLoop.addChild((Place) event.getTarget());
            ((Place) event.getTarget())
                .setParent(context.controlLoop);
        }
    }
}
