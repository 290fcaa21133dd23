package yap.formula.tree;

import java.util.logging.Level;

import yap.util.Event;
import yap.model.graph.Arc;
import yap.model.graph.Transition;
import yap.model.events.CriticalEvent;
import yap.model.events.Mitigation;
import yap.model.patterns.ActionType;

/**
 * Event listener of Adder. Sets a mitigation in a critical item by changing
 * either the filter or transition of a mitigation.
 *
 */
final class MitigationSetter extends ModelExporter {
    private CriticalEvent target;
    private ConfigLoader registry;
    /**
     * Constructor.
     * @param r Reference to the current registry.
     * @param target Critical item owning the mitigation event.
     */
    MitigationSetter(ConfigLoader r, CriticalEvent target) {
        super();
        this.registry = r;
        this.target = target;
    }

    @Override
    public final void export(Event e) {
        Arc a;
        if ( registry.modes.containsKey(e.getName()) ) {
            a = new Mitigation( (Transition) registry.modes.get(e.getName()), target, null, null);
            // Only the phase change type is overwritten by the event detail; any other type taken
            // from the transition is kept.
            if ( a.getType().equals(ActionType.PHASECHANGE) ) {
                a.setType( (ActionType) e.getType() );
            }
        } else {
            logger.log(Level.WARNING, "Mitigation \"{0}\" not found.", e.getName());
            // When no mode has that name, the mitigation is built from the event detail and the
            // control loop instead.
            a = new Mitigation((ActionType) e.getType(), e.getName(), registry.controlLoop, target);
        }
        // The mitigation is stored under the event name whether or not the mode was known, so the
        // map entry for an existing mode is replaced by the new mitigation that wraps it.
        registry.modes.put(e.getName(), a);
        ((CriticalEvent) e.getTarget()).addMitigation( (Mitigation) registry.modes.get(e.getName()));
    }

}
