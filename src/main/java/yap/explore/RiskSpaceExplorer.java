package yap.explore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.logging.Level;

import yap.util.ActionRecord;
import yap.util.ScoreComparator;
import yap.util.CostComparator;
import yap.util.ConfigException;
import yap.util.WeightComparator;
import yap.formula.tree.CommandLineParser;
import yap.formula.tree.ConfigLoader;
import yap.model.patterns.ActionType;
import yap.model.patterns.ModelConstants;
import yap.model.patterns.PatternKeywords;
import yap.model.patterns.PropertyItem;
import yap.model.events.Action;
import yap.model.events.CriticalEvent;
import yap.model.events.Fact;
import yap.model.events.FactorPhase;
import yap.model.events.RiskModel;
import yap.model.events.RiskStructure;

/**
 * Explores the risk space by expanding models from four priority queues (endangerment, mitigation,
 * mishap, resumption). Models are unique by name in the risk structure's factor map, and only
 * newly stored models are queued again.
 */
public final class RiskSpaceExplorer extends ExportOptions {

	private static RiskSpaceExplorer instance = null ;
	private PriorityQueue endangermentQueue ;
	private PriorityQueue mitigationQueue ;
	private PriorityQueue mishapQueue ;
	private PriorityQueue resumptionQueue ;

	private RiskSpaceExplorer(RiskStructure rs) throws IOException {
		super(rs) ;
		this.options      = Settings.getInstance() ;
		this.commandLineParser    = CommandLineParser.getInstance(null) ;
		this.modelCache   = ConfigLoader.getInstance(null) ;
	}

	/** Getting singleton instance. */
	public static final synchronized RiskSpaceExplorer getInstance(RiskStructure rs) throws IOException {
		// Only the first call needs a non-null structure. Later calls return the existing instance
		// and ignore the argument.
		if (instance == null) {
			if (rs != null)
				instance = new RiskSpaceExplorer(rs) ;
			else
				throw new IOException("Singleton cannot be created. Wrong use of singleton.") ;
			LOGGER.log(Level.FINE, "Explorer instantiated with {0}.", rs.getName()) ;
		}
		return instance ;
	}

	@Override
	public final void initialise(RiskStructure rootObj) {
		// Every queue starts with the root, so each kind of expansion begins from the initial
		// state.
		super.initialise(rootObj) ;
		RiskModel root = (RiskModel) rootObj.getRoot() ;
		this.endangermentQueue = new PriorityQueue<>(new ScoreComparator()) ;
		this.endangermentQueue.add(root) ;
		this.mitigationQueue = new PriorityQueue<>(new CostComparator()) ;
		this.mitigationQueue.add(root) ;
		this.resumptionQueue = new PriorityQueue<>(new WeightComparator()) ;
		this.resumptionQueue.add(root) ;
		this.mishapQueue = new PriorityQueue<>(new ScoreComparator()) ;

		this.mishapQueue.add(root) ;
	}

	public final RiskStructure getRiskSpace() {
		return this.model ;
	}

	public final void explore() {
		// Each phase can add models to the other queues, so the phases repeat until one full round
		// leaves all four queues empty.
		while ( (!endangermentQueue.isEmpty()) || (!mitigationQueue.isEmpty()) || (!resumptionQueue.isEmpty()) || (!mishapQueue.isEmpty()) ) {
			if (options.isEnabled(ModelConstants.MDL_NO_ENDANGERMENTS)) {
				endangermentQueue.clear() ;
			} else {
				while (!endangermentQueue.isEmpty()) {
					RiskModel rm = (RiskModel) endangermentQueue.remove() ;
					// A depth of zero or less means the endangerment depth is unlimited.
					if (((Short) options.get(ModelConstants.MDL_ENDANGERMENTDEPTH)).shortValue() > 0) { // If recursion depth limited...
						if (rm.getEStage() >= ((Short) options.get(ModelConstants.MDL_ENDANGERMENTDEPTH)).shortValue()) {
							continue ; // ...abort endangerment expansion at current state.
						}
					}
					Action a = null ;
					if (!rm.isRankedEmpty()) {
						// Each pass takes only one ranked fact from the model. The model is queued
						// again below while facts remain.
						Fact f = rm.pollRanked() ; // Get the next essential factor that is pending certification.
						Set<CriticalEvent> ces = new HashSet<>() ;
						ces.add(f.getElement()) ; // Start with the critical event of the given factor.
						if (f.getState() == FactorPhase.INACTIVE) { // Factors that are inactive are pending to be considered in endangerment expansion.
							// The conditions short-circuit. If prerequisitesHeld passes, the other
							// checks and propagate are skipped. propagate is last because it adds
							// propagated events to ces and should only run once every other check
							// has passed.
							if (!rm.hasEndangermentFlag() && (prerequisitesHeld(rm, ces) || (requirementsMet(rm, ces) &&
							cardinalityWithin(rm, ces) && mitigatedRequirementsMet(rm, ces) && inactiveCover(rm, ces) &&
							activatedOrMitigatedCover(rm, ces) && noBlockers(rm, ces) && noBlockersS(rm, ces) && propagate(rm, ces)))) { // Check if endangerment flag is set and conditions for hazard activation are satisfied.
								// Keeps only events that are still inactive, so propagated events
								// that are already active or mitigated are not activated again.
								ces.retainAll(rm.getFactorsWithPhase(FactorPhase.INACTIVE)) ;
								ActionRecord choice = ActionType.determineEndangermentAction(model, ces) ;
								RiskModel resultModel = new RiskModel(rm, ces, FactorPhase.ACTIVATED) ;
								// The stage counts endangerment steps from the root and is
								// compared with the depth limit above.
								resultModel.setEStage((short) (rm.getEStage() + 1)) ;
								// Events suppressed by the newly activated ones are set to
								// inactive in the result model.
								resultModel.applyPhase(unionEffects(ces), FactorPhase.INACTIVE) ; // Mark inititally inactive effects as blocked.
								// A model with the same name already exists, so the action points
								// to the stored instance and no duplicate is kept.
								if (!model.getFactorMap().containsKey(resultModel.getName())) {
									a = new Action(choice.action, rm, resultModel, ces, choice.context, null) ;
								} else {
									a = new Action(choice.action, rm, (RiskModel) model.getFactorMap().get(resultModel.getName()), ces, choice.context, null) ; // Reference the risk model that already exists.
								}
							}
						}
					}
					if (a != null) {
						float p = (Float) this.generateValue(PropertyItem.PROBABILITY) ;
						RiskModel resultModel = (RiskModel) a.getResultModel() ;
						// Only unseen models are stored and queued. This stops revisited states
						// from being expanded again and lets the loop end once no new names
						// appear.
						if (!model.getFactorMap().containsKey(resultModel.getName())) { // If risk model has not been generated yet ...
							model.getFactorMap().put(resultModel.getName(), resultModel) ; // ...put result model into set of unique models by its name.
							endangermentQueue.add(resultModel) ;
							mishapQueue.add(resultModel) ;
							mitigationQueue.add(resultModel) ;
							resumptionQueue.add(resultModel) ;
						}
						// The action is recorded on the source model even when its target already
						// existed.
						rm.applyAction(a) ; // Add lense to current model such that it points to resultModel.
					}
					// If risk model has further potential endangered items, pass it back for further expansion.
					if ((!rm.hasEndangermentFlag()) && (!rm.isRankedEmpty())) {
						// A flagged model is never queued again, even if ranked facts remain.
						endangermentQueue.add(rm) ;
					}
				}
			}
			// When this option is set, the queue is emptied so the outer loop can still end.
			if (options.isEnabled(ModelConstants.MDL_NO_MITIGATIONS)) {
				mitigationQueue.clear() ;
			} else {
				expandMitigations() ;
			}
			if (options.isEnabled(ModelConstants.MDL_NO_MISHAPS)) {
				mishapQueue.clear() ;
			} else {
				expandMishaps() ;
			}
			if (options.isEnabled(ModelConstants.MDL_NO_RESUMPTIONS)) {
				resumptionQueue.clear() ;
			} else {
				expandResumptions() ;
			}
		}
		LOGGER.log(Level.INFO, "Risk space with {0} CEs: {1} risk states (incl. mishap states).", new Object[]{this.modelCache.getSortedFactorSpecs().size(), this.model.getFactorMap().size()}) ;
	}

	private void expandMitigations() {
		while ( !mitigationQueue.isEmpty()) {
			RiskModel rm = (RiskModel) mitigationQueue.remove() ;
			// A limit of zero or less means mitigation depth is unlimited.
			if (((Short) options.get(ModelConstants.MDL_MITIGATIONDEPTH)).shortValue() > 0) {
				if (rm.getMStage() >= ((Short) options.get(ModelConstants.MDL_MITIGATIONDEPTH)).shortValue()) {
					continue ;
				}
			}
			Action a = null ;
			if (!rm.isReverseEmpty()) {
				Fact f = rm.pollReverse() ; // Get the next essential factor that is pending certification (through mitigation).
				Set<CriticalEvent> ces = new HashSet<>() ;
				ces.add(f.getElement()) ; // Start with the critical event of the given factor.
				if (f.getState() == FactorPhase.ACTIVATED) { // Factors that are active are pending to be considered in reverse traversal.
					// propagateAndPrune may add propagated events to ces and remove some of them.
					// Everything that follows works on that changed set.
					if ((!rm.hasEndangermentFlag()) && (propagateAndPrune(rm, ces))) {
						// Add the events reached through mitigation-causes-mitigation relations, restricted to active factors.
						ces.addAll(typedClosure(PatternKeywords.MIT_CAUSES_MIT, ces, true)) ;
						// The mitigation closure is limited to factors that are currently active.
						ces.retainAll(rm.getActiveFactors()) ;
						// Mitigation goes ahead only when all three helpers return false: no
						// active factor conflicts, no contained event is active or mitigated, and
						// no item contains a mitigated factor.
						if ((!noRemainingL(rm, ces)) && (!noUnsatisfiedK(rm, ces)) && (!noUnsatisfiedL(rm, ces))) {
							ces.retainAll(rm.getFactorsWithPhase(FactorPhase.ACTIVATED)) ;
							ActionRecord choice = ActionType.determineMitigationAction(model, ces) ;
							RiskModel resultModel = null ;
							ces.retainAll(rm.getFactorsWithPhase(FactorPhase.ACTIVATED)) ;
							FactorPhase ph = FactorPhase.MITIGATED ;
							// When every event is verified, they go straight back to INACTIVE
							// instead of MITIGATED.
							if (allVerified(ces)) // All essential factors that are about to be mitigated within model are labelled as "verified".
								ph = FactorPhase.INACTIVE ; // Mark completely mitigated models (i.e. no endangered factors left).
							Set<CriticalEvent> delMinIds = new HashSet<>() ;
							// Irreversible events are never part of a mitigation. If only
							// irreversible events remain, no action is built.
							for (CriticalEvent minId : ces) {
								if (minId.isIrreversible())
									delMinIds.add(minId) ;
							}
							ces.removeAll(delMinIds) ;
							if (!ces.isEmpty()) { // Otherwise "null transformation" (Action without effects.)
								resultModel = new RiskModel(rm, ces, ph) ;
								// Mitigation and resumption share the MStage counter and the
								// mitigation depth limit.
								resultModel.setMStage((short) (rm.getMStage() + 1)) ;

								if (!model.getFactorMap().containsKey(resultModel.getName())) {
									a = new Action(choice.action, rm, resultModel, ces, choice.context, choice.entries) ;
								} else {
									a = new Action(choice.action, rm, (RiskModel) model.getFactorMap().get(resultModel.getName()), ces, choice.context, choice.entries) ;
								}
							}
						}
					}
				}
			}
			// ... if a mitigation action was generated, switch model accordingly.
			if (a != null) {
				float p = (Float) this.generateValue(PropertyItem.PROBABILITY) ;
				float c = (Integer) this.generateValue(PropertyItem.COST) ;
				RiskModel resultModel = (RiskModel) a.getResultModel() ;
				if (!model.getFactorMap().containsKey(resultModel.getName())) {
					model.getFactorMap().put(resultModel.getName(), resultModel) ;
					mitigationQueue.add(resultModel) ;
					resumptionQueue.add(resultModel) ;
					endangermentQueue.add(resultModel) ;
					mishapQueue.add(resultModel) ;
				}
				rm.applyAction(a) ;
			}
			// If there are mitigated effects within the model, pass it back for further mitigation.
			if ((!rm.hasEndangermentFlag()) && (!rm.isReverseEmpty())) {
				// The model stays in the queue while reverse facts remain and the endangerment
				// flag is not set.
				mitigationQueue.add(rm) ;
			}
		}
	}

	private void expandResumptions() {
		while ( (!resumptionQueue.isEmpty())) {
			RiskModel rm = (RiskModel) resumptionQueue.remove() ;
			// Resumption uses the mitigation depth option and MStage, not a separate limit.
			if (((Short) options.get(ModelConstants.MDL_MITIGATIONDEPTH)).shortValue() > 0) {
				if (rm.getMStage() >= ((Short) options.get(ModelConstants.MDL_MITIGATIONDEPTH)).shortValue()) {
					continue ;
				}
			}
			Action a = null ;
			if (!rm.isTempEmpty()) {
				Fact f = rm.pollTemp() ; // Get the next mitigated (essential) factor that is pending certification.
				Set<CriticalEvent> ces = new HashSet<>() ;
				ces.add(f.getElement()) ; // Start with the critical event of the given factor.
				// Only facts that are still MITIGATED when polled can be resumed or repaired.
				if (f.getState() == FactorPhase.MITIGATED) { // Factors that are mitigated may or may not be considered in resumption action.
					if (!rm.hasEndangermentFlag() && !noRemainingMitigatedL(rm, ces)) {
						ActionType at = ActionType.RESUME ;
						// A repairable event becomes a REPAIR action and can take other events
						// back to inactive along with it.
						if (f.getElement().isRepairable()) { // Repairable critical events are repaired instead of resumed.
							at = ActionType.REPAIR ;
							if (f.getElement().isGlobalRepair()) {
								// A global repair covers every entry in the risk structure's
								// factor list.
								ces.addAll(model.getFactorList()) ; // ...add all entries of the risk structure's factor list.
							} else {
								ces.addAll(collectRepairedCauses(rm)) ; // Calculate the relevant actively activated and mitigated potential causes.
								ces.addAll(f.getElement().getRepairedEvents()) ; // Add the events that are repaired along with the original cause.
							}
							// Events that are already inactive are removed, so the repair only
							// changes phases that differ.
							ces.removeAll(rm.getFactorsWithPhase(FactorPhase.INACTIVE)) ;
						}
						// The result model is built after irreversible events are removed. The
						// model and the action therefore both use only the reversible part.
						Set<CriticalEvent> delVerIds = new HashSet<>() ;
						for (CriticalEvent verId : ces) {
							if (verId.isIrreversible())
								delVerIds.add(verId) ;
						}
						ces.removeAll(delVerIds) ;
						RiskModel resultModel = new RiskModel(rm, ces, FactorPhase.INACTIVE) ;
						resultModel.setMStage((short) (rm.getMStage() + 1)) ;
						// Nothing reversible is left, so no action is recorded for this fact.
						if (!ces.isEmpty()) { // Otherwise "null transformation" (Action without effects.)
							if (!model.getFactorMap().containsKey(resultModel.getName())) {
								a = new Action(at, rm, resultModel, ces) ;
							} else {
								a = new Action(at, rm, (RiskModel) model.getFactorMap().get(resultModel.getName()), ces) ;
							}
						}
					}
				}
			}
			if (a != null) {
				float p = (Float) this.generateValue(PropertyItem.PROBABILITY) ;
				float c = (Integer) this.generateValue(PropertyItem.COST) ;
				RiskModel resultModel = (RiskModel) a.getResultModel() ;
				if (!model.getFactorMap().containsKey(resultModel.getName())) {
					model.getFactorMap().put(resultModel.getName(), resultModel) ;
					resumptionQueue.add(resultModel) ;
					mitigationQueue.add(resultModel) ;
					endangermentQueue.add(resultModel) ;
					mishapQueue.add(resultModel) ;
				}
				rm.applyAction(a) ;
			}
			if ((!rm.hasEndangermentFlag()) && (!rm.isTempEmpty())) {
				resumptionQueue.add(rm) ;
			}
		}
	}

	private void expandMishaps() {
		while ( (!mishapQueue.isEmpty())) {
			RiskModel rm = (RiskModel) mishapQueue.remove() ;
			Action a = null ;
			// Add mishap state.
			if (!rm.getActiveFactors().isEmpty()) {
				RiskModel resultModel = new RiskModel(rm, rm.getActiveFactors(), FactorPhase.MISHAP) ;
				a = new Action(ActionType.MISHAP, rm, resultModel, rm.getActiveFactors()) ;
			}
			if (a != null) {
				float p = (Float) this.generateValue(PropertyItem.PROBABILITY) ;
				RiskModel resultModel = (RiskModel) a.getResultModel() ;
				// The mishap state's interval is set when it is created. calculateSeverities sets
				// it again later.
				resultModel.setRiskInterval(resultModel.combinedInterval()) ;
				// Unlike the other phases, a mishap model is stored without a name check and is
				// never queued, so mishap states are not expanded further.
				model.getFactorMap().put(resultModel.getName(), resultModel) ;
				rm.applyAction(a) ;
			}
		}
	}

	/** Generates set of (absorbing) effects inherent by a set of currently manifested critical events.
	 * @param triggers A set of critical event records that are currently manifested.
	 * @return Set of effects suppressed by the given critical events.
	 */
	static private Set unionEffects(Set<CriticalEvent> triggers) {
		// Example: triggers A and B that suppress {X} and {X, Y} give {X, Y}. An empty input gives
		// an empty set.
		Set<CriticalEvent> effects = new HashSet<>() ;
		for (CriticalEvent minId : triggers) {
			effects.addAll(minId.getSuppressedEvents()) ;
		}
		return effects ;
	}

	/** Collects the transitive dependencies of given critical events.
	 * @param ces A collection of critical events to start from.
	 * @return A Set of all critical events reachable via dependencies (not including the start events unless reached again).
	 */
	static private Set closureOfN(Set<CriticalEvent> ces) {
		// The start events are not added at first. They appear only if a dependency chain leads
		// back to them.
		Set<CriticalEvent> closure = new HashSet<>() ;
		List<CriticalEvent> nextToVisit = new ArrayList<>(ces) ;
		while ( !nextToVisit.isEmpty()) {
			CriticalEvent cur = (CriticalEvent) nextToVisit.remove(0) ;
			Set<CriticalEvent> ns = new HashSet<>(cur.getDependencies()) ;
			// Events already collected are dropped, so each event is visited at most once and
			// cycles end the loop.
			ns.removeAll(closure) ;
			closure.addAll(ns) ;
			nextToVisit.addAll(ns) ;
		}
		return closure ;
	}

	/** Collects the closure of given critical events over relations of the given type.
	 * @param typ   A modifier specifying the relation employed as a closure.
	 * @param ces   The critical events to start from.
	 * @param ext   A flag that is not evaluated.
	 * @return A Set containing the given critical events and all events reachable via the given relation.
	 */
	static private Set typedClosure(PatternKeywords typ, Set<CriticalEvent> ces, boolean ext) {
		// Unlike closureOfN, the result always contains the start events.
		Set<CriticalEvent> closure = new HashSet<>(ces) ;
		List<CriticalEvent> nextToVisit = new ArrayList<>(ces) ;
		while ( !nextToVisit.isEmpty()) {
			CriticalEvent cur = (CriticalEvent) nextToVisit.remove(0) ;
			Set<CriticalEvent> ns = new HashSet<>(cur.getRelated(typ)) ;
			ns.removeAll(closure) ;
			closure.addAll(ns) ;
			nextToVisit.addAll(ns) ;
		}
		return closure ;
	}

	/** Collects all repairable causes that are activated or mitigated.
	 * @param m A risk model.
	 * @return A Set of all active and mitigated repairable causes.
	 */
	static private Set collectRepairedCauses(RiskModel m) {
		Set<CriticalEvent> causesRepaired = new HashSet<>() ;
		// Only events that are repairable and currently activated or mitigated are collected.
		for (Fact fp : (List<Fact>) m.getFacts()) {
			if (fp.getElement().isRepairable())
				if (fp.isActivated() || fp.isMitigated())
					causesRepaired.add(fp.getElement()) ;
		}
		return causesRepaired ;
	}

	/** Checks whether given Action's certain requirements (for a critical event to be activated) (e.g. initial conditions) are met within given risk model.
	 * @param m           A RiskModel
	 * @param actualCEs   A Set of CriticalEvents to be applied.
	 * @return            Boolean
	 */
	static private boolean requirementsMet(RiskModel m, Set<CriticalEvent> actualCEs) {
		Set<CriticalEvent> triggers = new HashSet<>() ;
		for (CriticalEvent e : actualCEs)
			triggers.addAll(e.getRequiredActive()) ;
		return m.getActiveFactors().containsAll(triggers) ;
	}

	/** Checks whether given Action's certain requirements (for a given CE to be active) (e.g. initial mitigated phases) are met within given risk model.
	 * @param m           A RiskModel
	 * @param actualCEs   A Set of CriticalEvents to be applied.
	 * @return            Boolean
	 */
	static private boolean mitigatedRequirementsMet(RiskModel m, Set<CriticalEvent> actualCEs) {
		Set<CriticalEvent> triggers = new HashSet<>() ;
		for (CriticalEvent e : actualCEs)
			triggers.addAll(e.getRequiredMitigated()) ;
		// Every required-mitigated event must be MITIGATED. An empty requirement set always
		// passes.
		return m.getFactorsWithPhase(FactorPhase.MITIGATED).containsAll(triggers) ;
	}

	/** Checks whether given action's certain requirements (for a given CE to be activated) (e.g. initial activation phases) are met within given risk model.
	 * @param m           A RiskModel
	 * @param actualCEs   A Set of CriticalEvents to be applied.
	 * @return            Boolean
	 */
	static private boolean activatedOrMitigatedCover(RiskModel m, Set<CriticalEvent> actualCEs) {
		Set<CriticalEvent> triggers = new HashSet<>() ;
		for (CriticalEvent e : actualCEs)
			triggers.addAll(e.getRequiredActivatedOrMitigated()) ;
		Set<CriticalEvent> activatedPart = m.getFactorsWithPhase(FactorPhase.ACTIVATED) ;
		// Counts both activated and mitigated phases as covering the requirement.
		activatedPart.addAll(m.getFactorsWithPhase(FactorPhase.MITIGATED)) ;
		return activatedPart.containsAll(triggers) ;
	}

	/** Checks whether given action's certain requirements (for a given CE to be activated) (e.g. initial null phases) are met within given risk model.
	 * @param m           A RiskModel
	 * @param actualCEs   A Set of CriticalEvents to be applied.
	 * @return            Boolean
	 */
	static private boolean inactiveCover(RiskModel m, Set<CriticalEvent> actualCEs) {
		Set<CriticalEvent> triggers = new HashSet<>() ;
		for (CriticalEvent e : actualCEs)
			triggers.addAll(e.getRequiredInactive()) ;
		Set<CriticalEvent> inactivePart = m.getFactorsWithPhase(FactorPhase.INACTIVE) ;
		return inactivePart.containsAll(triggers) ;
	}

	/** Checks whether given Action's certain requirements (e.g. initial the limits on a number of factors s.t. a critical event can be activated) are met within given risk model.
	 * @param m           A RiskModel
	 * @param actualCEs   A Set of CriticalEvents to be applied.
	 * @return            Boolean
	 */
	static private boolean cardinalityWithin(RiskModel m, Set<CriticalEvent> actualCEs) {
		Set<CriticalEvent> k = new HashSet<>() ;
		for (CriticalEvent e : actualCEs) {
			// Events with no counted events place no limit.
			if (!e.getCountedEvents().isEmpty()) {
				k.addAll(m.getActiveFactors()) ;
				k.retainAll(e.getCountedEvents()) ;
				// Example: counted events {A, B, C}, active {A, B, X}, min 1 and max 2 give k =
				// {A, B}, size 2, which passes. With max 1 it fails.
				if ( (k.size() < e.getMinCount()) || (k.size() > e.getMaxCount()))
					return false ;
				else
					k.clear() ;
			}
		}
		return true ;
	}

	/** Checks whether each of given critical events has at least one of its causes active in given model.
	 * @param m             A RiskModel
	 * @param triggeringCEs A set of critical events.
	 * @return                             Boolean
	 */
	static private boolean prerequisitesHeld(RiskModel m, Set<CriticalEvent> triggeringCEs) {
		for (CriticalEvent a : triggeringCEs) {
			Set<CriticalEvent> ess = new HashSet<>(a.getCauses()) ;
			// removeAll returns true only if at least one cause is active. An event with no causes
			// therefore fails, and so does the whole check.
			if (!ess.removeAll(m.getActiveFactors()))
				return false ;
		}
		return true ;
	}

	/** Checks in a given risk model whether any factors block the downstream effects inherent by a set of critical events.
	 * @param m             A RiskModel
	 * @param triggeringCEs A set of critical events.
	 * @return                             Boolean
	 */
	static private boolean noBlockers(RiskModel m, Set<CriticalEvent> triggeringCEs) {
		Set<CriticalEvent> blockers = new HashSet<>() ;
		Set<CriticalEvent> essentialFacts = new HashSet<>() ;
		// Both active and mitigated factors can block an event.
		essentialFacts.addAll(m.getActiveFactors()) ;
		essentialFacts.addAll(m.getFactorsWithPhase(FactorPhase.MITIGATED)) ;
		for (CriticalEvent s : essentialFacts)
			blockers.addAll(s.getPreventedEvents()) ;
		// Returns false as soon as any trigger is prevented by one of those factors.
		if (!blockers.removeAll(triggeringCEs))
			return true ;
		else
			return false ;
	}

	/** Checks in a given risk model whether any factors block the downstream effects inherent by a set of critical events.
	 * @param m             A RiskModel
	 * @param triggeringCEs A set of critical events.
	 * @return                             Boolean
	 */
	static private boolean noBlockersS(RiskModel m, Set<CriticalEvent> triggeringCEs) {
		Set<CriticalEvent> blockers = new HashSet<>() ;
		Set<CriticalEvent> essentialFacts = new HashSet<>() ;
		essentialFacts.addAll(m.getActiveFactors()) ;
		essentialFacts.addAll(m.getFactorsWithPhase(FactorPhase.MITIGATED)) ;
		for (CriticalEvent s : essentialFacts)
			blockers.addAll(s.getSuppressedEvents()) ;
		// Same rule as noBlockers, but uses suppressed events instead of prevented ones.
		if (!blockers.removeAll(triggeringCEs))
			return true ;
		else
			return false ;
	}

	/** Propagates given critical events to all events they propagate to and adds those to ces,
	 *  unless they are prevented by active factors.
	 * @param m   An existing risk model.
	 * @param ces Critical events that are issued with the intent to activate.
	 * @return    Whether propagation succeeded without conflict.
	 */
	private boolean propagate(RiskModel m, Set<CriticalEvent> ces) {
		try {
			Set<CriticalEvent> nextToBeApplied = new HashSet<>() ;
			// This is the same set as ces. The caller's set is changed only at the end, after all
			// checks.
			Set<CriticalEvent> targetsContainer = ces ;
			List<CriticalEvent> nextToVisit = new ArrayList<>(ces) ;
			while ( !nextToVisit.isEmpty()) {
				CriticalEvent cur = (CriticalEvent) nextToVisit.remove(0) ;
				// A breadth-first walk over propagation links. Already visited events are skipped
				// so cycles end.
				nextToBeApplied.add(cur) ;
				Set<CriticalEvent> ns = new HashSet<>(cur.getPropagatedEvents()) ;
				ns.removeAll(nextToBeApplied) ;
				nextToVisit.addAll(ns) ;
			}
			Set<CriticalEvent> preToBeApplied = new HashSet<>() ;
			Set<CriticalEvent> deltas = null ; // Bucket of all effects that are to be prevented by a specific lense.
			for (CriticalEvent nextPre : nextToBeApplied) {
				// Only events reached by propagation must have their required-active events met.
				// The requested events were already checked by the caller.
				if (!targetsContainer.contains(nextPre))
					preToBeApplied.addAll(nextPre.getRequiredActive()) ;
			}
			Set<CriticalEvent> actualFactors = new HashSet<>(m.getActiveFactors()) ;
			actualFactors.addAll(nextToBeApplied) ;
			// A required event must be active now or be part of this propagation. Otherwise the
			// whole propagation fails and ces is left unchanged.
			if (!actualFactors.containsAll(preToBeApplied)) {
				throw new ConfigException("Propagation conflict: " + nextToBeApplied.toString() + " require(s) " + preToBeApplied.toString() + " outside set of currently activated factors.") ;
			}
			deltas = new HashSet<>() ;
			// Only active factors prevent propagated events here, not mitigated ones.
			for (CriticalEvent s : (Set<CriticalEvent>) m.getActiveFactors())
				deltas.addAll(s.getPreventedEvents()) ;
			Set<CriticalEvent> antiTriggers = new HashSet<>(nextToBeApplied) ;
			// Events that are already active are never treated as prevented.
			antiTriggers.removeAll(m.getActiveFactors()) ;
			if (antiTriggers.removeAll(deltas)) {
				antiTriggers.addAll(m.getActiveFactors()) ;
				LOGGER.log(Level.INFO, "Propagation override: {0} are prevented by one of {1}.", new Object[]{deltas.toString(), antiTriggers.toString()}) ;
				// Prevented events are removed without failing the propagation.
				nextToBeApplied.removeAll(deltas) ;
			}
			ces.addAll(nextToBeApplied) ;
			return true ;
		} catch (ConfigException pe) {
			LOGGER.log(Level.INFO, pe.getMessage()) ;
			return false ;
		}
	}

	/** Check whether there are effects within given risk model model that can no longer be neutralized without mitigating
	 *  one of itemsToBeApplied.
	 * @param m     A RiskModel.
	 * @param items A Collection of CriticalEvents that are to be applied to endangermentModel.
	 * @return                    If unwanted absorbing equilibrium conditions exist.
	 */
	static private boolean noRemainingL(RiskModel m, Set<CriticalEvent> items) {
		Set<CriticalEvent> damages = new HashSet<>() ;
		for (CriticalEvent s : items)
			damages.addAll(s.getConflictingEvents()) ;
		// Works on a clone, so the removals do not touch the model's active set.
		Set<CriticalEvent> resistors = (Set<CriticalEvent>) (((HashSet) m.getActiveFactors()).clone()) ;
		resistors.removeAll(items) ;
		// Returns true when some active factor outside items conflicts with an item.
		return resistors.removeAll(damages) ;
	}


	/** Propagates given critical events and drops propagated events whose dependencies are not all contained.
	 * @param m     An existing risk model.
	 * @param ces Critical events that are issued with the intent to activate.
	 * @return                       Whether propagation succeeded.
	 */
	private boolean propagateAndPrune(RiskModel m, Set<CriticalEvent> ces) {
		// Keeps the events requested before propagation. Only events added by propagation can be
		// pruned.
		Set<CriticalEvent> proxy = new HashSet<>(ces) ;
		if (!propagate(m, ces)) {
			return false ;
		} else {
			Iterator<CriticalEvent> it = ces.iterator() ;
			while (it.hasNext()) {
				CriticalEvent minId = it.next() ;
				Set<CriticalEvent> atom = new HashSet<>() ;
				atom.add(minId) ;
				if ( (!proxy.contains(minId))) {
					// A propagated event is kept only if all of its transitive dependencies are in
					// ces. Because removals happen during iteration, later events are checked
					// against the set as it has shrunk so far.
					if (!ces.containsAll(closureOfN(atom))) {
						it.remove() ;
					}
				}
			}
			return true ;
		}
	}

	/** Check whether there are effects within given risk model that can no longer be neutralized without mitigating
	 *  one of itemsToBeApplied.
	 * @param m     A RiskModel.
	 * @param items A Collection of CriticalEvents that are to be applied to endangermentModel.
	 * @return                        If unwanted absorbing equilibrium conditions exist.
	 */
	static private boolean noRemainingMitigatedL(RiskModel m, Set<CriticalEvent> items) {
		Set<CriticalEvent> damages = new HashSet<>() ;
		for (CriticalEvent s : items)
			damages.addAll(s.getConflictingEvents()) ;
		Set<CriticalEvent> resistors = new HashSet<>((Set<CriticalEvent>) (((HashSet) m.getFactorsWithPhase(FactorPhase.MITIGATED)).clone())) ;
		resistors.removeAll(items) ;
		// Returns true when a mitigated factor outside items conflicts with an item.
		return resistors.removeAll(damages) ;
	}

	/** Check whether all essential factors associated with items are labelled as "verified factor".
	 * @param items A Collection of CriticalEvents
	 * @return      If all items are labelled as "verified factor".
	 */
	static private boolean allVerified(Set<CriticalEvent> items) {
		for (CriticalEvent minId : items) {
			// An empty set counts as all verified.
			if (!minId.isVerified())
				return false ;
		}
		return true ;
	}

	/** Check whether there are effects within given risk model that can no longer be neutralized without mitigating
	 *  one of itemsToBeApplied.
	 * @param m     A RiskModel.
	 * @param items A Collection of CriticalEvents that are planned to be applied to endangermentModel.
	 * @return                        If unwanted absorbing equilibrium conditions exist.
	 */
	static private boolean noUnsatisfiedK(RiskModel m, Set<CriticalEvent> items) {
		Set<CriticalEvent> requirements = new HashSet<>() ;
		for (CriticalEvent s : items)
			requirements.addAll(s.getContainedEvents()) ;
		Set<CriticalEvent> assumedActiveFactors = new HashSet<>() ;
		assumedActiveFactors.addAll(m.getActiveFactors()) ;
		assumedActiveFactors.addAll(m.getFactorsWithPhase(FactorPhase.MITIGATED)) ;
		// Returns true when any event contained in the items is currently active or mitigated.
		return requirements.removeAll(assumedActiveFactors) ;
	}

	/** Check whether there are mitigated factors within given risk model that can no longer be satisfied
	 *  by any of itemsToBeApplied.
	 * @param m     A RiskModel.
	 * @param items A Collection of CriticalEvents that are planned to be applied to endangermentModel.
	 * @return                        If unwanted absorbing equilibrium conditions exist.
	 */
	static private boolean noUnsatisfiedL(RiskModel m, Set<CriticalEvent> items) {
		Set<CriticalEvent> assumedMitigatedFactors = new HashSet<>() ;
		assumedMitigatedFactors.addAll(m.getFactorsWithPhase(FactorPhase.MITIGATED)) ;
		Set<CriticalEvent> deltas = new HashSet<>() ;
		for (CriticalEvent md : assumedMitigatedFactors) {
			deltas.addAll(md.getContainingEvents()) ;
		}
		// Returns true when any item contains one of the model's mitigated factors.
		return deltas.removeAll(items) ;
	}

	/** Calculate risk interval for every risk model.
	 *
	 */
	final void calculateSeverities() {
		LOGGER.log(Level.INFO, "Calculating severity for risk space ...") ;
		// Recomputes the interval for every stored model, including mishap states, and overwrites
		// any earlier value.
		for (RiskModel rm : (Collection<RiskModel>) model.getFactorMap().values()) {
			rm.setRiskInterval(rm.combinedInterval()) ;
		}
	}
}
