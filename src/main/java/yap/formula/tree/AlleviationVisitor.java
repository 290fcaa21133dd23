package yap.formula.tree;

import java.util.logging.Level;

import yap.model.events.CriticalEvent;
import yap.model.events.Mitigation;
import yap.model.graph.Transition;
import yap.model.patterns.ActionType;
import yap.util.Event;

/**
 * Exporter that records an alleviation on the target CriticalEvent.
 */
final class AlleviationVisitor extends ModelExporter {

    private CriticalEvent model;
    private ConfigLoader context;

    AlleviationVisitor(ConfigLoader context,CriticalEvent model){
        this.context = context;
        this.model = model;
    }

    /**
     * Constructs a mitigation for the modification action
     * specified by 'event'.  A warning message is logged if no
     * mode of that name is known.
     */
    @Override public final void export (Event event) { 
        // Same lookup as for resumptions: a known mode is wrapped again, an unknown name is logged
        // and a new Mitigation on controlLoop is stored under that name.
        if (context.modes
                .containsKey(event.getName()))
            context.modes.put(event.getName(),
            new Mitigation((Transition) context.modes
            .get(event.getName()),model,null,null));
        else {
            logger.log(Level.WARNING,
                "Alleviation \"{0}\" not found.",
                event.getName());
            context.modes.put(event.getName(),
                new Mitigation((ActionType) event.getType(),
                    event.getName(),context.controlLoop,model));
        }
        ((CriticalEvent) event.getTarget()).addAlleviation((Mitigation) context.modes.get(event.getName()));
    }

}
