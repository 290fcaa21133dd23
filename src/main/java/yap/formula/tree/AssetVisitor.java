package yap.formula.tree;

import java.util.logging.Level;

import yap.matrix.Interval;
import yap.model.events.CriticalEvent;
import yap.model.events.Cost;
import yap.util.Event;

/**
 * Exporter that attaches an asset with its "sev" interval to the target CriticalEvent.
 */
final class AssetVisitor extends ModelExporter {

    private ConfigLoader context;

    AssetVisitor(ConfigLoader context){
        this.context=context;
    }

    /**
     * Constructs a model item for the asset specified by 'event'.
     * A warning message is logged if the asset has not been declared
     * and initialised previously.
     */
    @Override public final void export (Event event) { 
        // Only an existing Cost entry is copied; an entry of any other type is overwritten with a
        // new Cost of the same name.
        if (context.items
                .containsKey(event.getName()) &&
                context.items
                .get(event.getName()) instanceof Cost)
            context.items.put(event.getName(),
            new Cost((Cost) context.items
            .get(event.getName())));
        else {
            logger.log(Level.WARNING,"Asset \"{0}\" not found."
                +" Only items declared as \"asset\" are considered.",
                event.getName());
            context.items.put(event.getName(),
                new Cost(event.getName()));
        }
        // The "sev" parameter is cast to Interval; if it is missing, null is passed on.
        ((CriticalEvent) event.getTarget()).addAsset((Cost) context.items.get(event.getName()),
            (Interval) event.getParameter("sev"));
    }
}
