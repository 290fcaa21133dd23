package yap.formula.tree;

import java.util.logging.Level;

import yap.model.events.CriticalEvent;
import yap.model.events.Mitigation;
import yap.model.graph.Transition;
import yap.model.patterns.ActionType;
import yap.util.Event;

/**
 * Exporter that records a resumption on the target CriticalEvent.
 */
final class ResumptionVisitor extends ModelExporter {

    private CriticalEvent model;
    private ConfigLoader context;

    ResumptionVisitor(ConfigLoader context, CriticalEvent model){
        this.context = context;
        this.model = model;
    }

    /**
     * Constructs a model resumption for the modification pattern
     * specified by 'event'.  A warning message is logged if no
     * mode of that name is known.
     */
    @Override public final void export (Event event) { 
        // A known mode is replaced by a new Mitigation wrapping it; an unknown name is logged and
        // a Mitigation is built from the event's type with controlLoop, then stored under that
        // name.
        if (context.modes
                .containsKey(event.getName()))
            context.modes.put(event.getName(),
            new Mitigation((Transition) context.modes
            .get(event.getName()),model,null,null));
        else {
            logger.log(Level.WARNING,
                "Resumption \"{0}\" not found.",
                event.getName());
            context.modes.put(event.getName(),
                new Mitigation((ActionType) event.getType(),
                    event.getName(),context.controlLoop,model));
        }
        // The event target is cast to CriticalEvent, so any other target throws
        // ClassCastException.
        ((CriticalEvent) event.getTarget()).addResumption((Mitigation) context.modes
                .get(event.getName()));
    }

}
