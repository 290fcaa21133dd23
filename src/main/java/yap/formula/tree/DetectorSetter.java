package yap.formula.tree;

import java.util.logging.Level;

import yap.util.Event;
import yap.model.graph.Transition;
import yap.model.events.CriticalEvent;
import yap.model.patterns.ActionType;

/**
 * Event listener of Adder. Sets a mode as detector in a critical item by changing
 * the type held by that transition.
 * 
 */
final class DetectorSetter extends ModelExporter {
    private ConfigLoader registry;

    /**
     * Constructor.
     * @param r Reference to the current registry.
     */
    DetectorSetter(ConfigLoader r) {
        super();
        registry = r;
    }

    @Override
    public final void export(Event e) {
        // An unknown mode name only logs a warning and leaves the source item without a detector,
        // so a typo in the input never stops loading.
        if ( registry.modes.containsKey(e.getName()) ) {
            ((Transition) registry.modes.get(e.getName())).setType((ActionType) e.getType());
            ((CriticalEvent) e.getTarget()).addDetector( (Transition) registry.modes.get(e.getName()) );
        } else {
            logger.log(Level.WARNING, "Mode \"{0}\" not found. Detector not set.", e.getName());
        }
    }
}
