package yap.formula.tree;

import java.util.logging.Level;

import yap.model.expression.Node;
import yap.model.graph.Transition;
import yap.util.Event;

/**
 * Exporter that links a Transition reference to its declared mode.
 */
final class ModeReferenceVisitor extends ModelExporter {

    private ConfigLoader context;

    ModeReferenceVisitor(ConfigLoader context) {
        this.context=context;
    }

    /**
     * Links the reference 'event' to its mode if the mode is already given.
     * A warning message is logged if the mode has not been declared
     * and initialised previously.
     */
    @Override public final void export (Event event) { 
        // The link is set in both directions through addChild and setParent.
        if (context.modes.containsKey(event.getName())) {
            ((Transition) context.modes.get(event.getName()))
                .addChild((Transition) event.getTarget());
            ((Transition)event.getTarget())
                .setParent((Node) context.modes.get(event.getName()));
        } else {
            logger.log(Level.WARNING,
                "Dangling reference to mode \"{0}\" could not be resolved.",
                event.getName());
            // Unresolved references are attached to controller.
            context.controller.addChild((Transition) event.getTarget());
            ((Transition) event.getTarget())
                .setParent(context.controller);
        }
    }
}
