package yap.model.events;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;

import yap.model.expression.BaseObject;
import yap.model.patterns.ExportType;
import yap.model.patterns.IntervalBracket;
import yap.util.PhaseException;
import yap.matrix.Interval;
import yap.matrix.ItemList;

/**
 * A set of facts, one per critical event, each holding a phase; it is a node in a directed graph
 * whose edges are actions held in the item list. Facts are copied on entry, so two models never
 * share a fact object.
 */
public final class RiskModel extends ItemList implements Serializable {
    private final List entries = new ArrayList(); private Interval riskInterval; private short eStage; private short mStage = 0;
    private final Set activeFactors = new HashSet(); private Set endangermentFactors = new HashSet();
    private boolean hasEndangerment = false;
    private Queue rankedQueue; private Queue reverseQueue; private Queue tempQueue;
    public RiskModel(List aEntries) {
        // The stage counters start at zero; eStage is set here and mStage by its initializer.
        super("unidentified"); this.eStage = 0; // each reference to a RiskModel object must get cloned, i.e. as a deep copy.
        // A duplicate that fails is rethrown unchecked with only its message, so the cause is
        // lost.
        try { for (Fact o : (List<Fact>) aEntries) {
                Fact e = o.duplicate(); this.entries.add(e);
                if (e.isActivated()) {
                    // An activated fact adds its element to the active set, and sets the
                    // endangerment flag only when that element is itself an endangerment.
                    this.activeFactors.add(e.getElement()); if (e.getElement().isEndangerment()) {
                        this.hasEndangerment = true; this.endangermentFactors.add(e.getElement());
                    }
                } if (e.isMishap()) { this.hasEndangerment = true; this.endangermentFactors.add(e.getElement()); }
            }} catch (RuntimeException ex) { throw new RuntimeException(ex.getMessage()); }
        // The name is the concatenated keys of the entries, so it must be set after all entries
        // are in place.
        super.setName(toString()); this.riskInterval = RiskLevel.UNDEFINED.getInterval();
        // The three queues start as separate priority queues over the same facts, so each can be
        // drained on its own, the reverse one in the opposite order; they are filled once here and
        // never refilled by applyPhase.
        this.rankedQueue = new PriorityQueue(entries); 
        this.reverseQueue = new PriorityQueue(Collections.reverseOrder()); this.reverseQueue.addAll(entries);
        this.tempQueue = new PriorityQueue(entries);
    }
    
    /**
     * Copying goes through the list constructor, so phases are kept but flags, stages and the risk
     * interval start fresh.
     */
    private RiskModel(RiskModel base) { this(base.entries); }
    public RiskModel(RiskModel base, Set factorsToChange, FactorPhase phaseType) { this(base); applyPhase(factorsToChange, phaseType); }
    public RiskModel(String aName, List entries, Set factorsToChange, FactorPhase phaseType) { 
        // The name is set last so that the given name replaces the key-based name that applyPhase
        // sets.
        this(entries); applyPhase(factorsToChange, phaseType); super.setName(aName);
    }


    /**
     * Compares phases entry by entry in list order only; a model with another number of entries
     * is not equal. hashCode is not overridden to match.
     */
    @Override public final boolean equals(Object obj) {
        if (obj instanceof RiskModel) {
            final List otherEntries = ((RiskModel) obj).entries; if (otherEntries.size() != this.entries.size()) return false;
            for (int i = 0; i < this.entries.size(); i++) {
                if (((Fact) this.entries.get(i)).getState() != ((Fact) otherEntries.get(i)).getState()) return false;
            } return true;
        } return false;
    }


    private RiskModel copyModel() { 
        // The result of super.copy() is discarded; only the new model built from the entries is
        // returned.
        super.copy(); return new RiskModel(this.entries);
    }


    @Override public final String toString() { return this.getName(); }

    /**
     * Keys are joined in entry order; a model with no entries is named "0".
     */
    @Override public final String getName() { String name = new String(); for (Fact i:(List<Fact>)this.entries) name+=i.getKey();
                                              return (name.isEmpty())? "0":name; }

    // composes the names of all endangerment factors, each marked with "a" if it is an endangerment, "_" otherwise.
    public final String endangermentKey() { return ((Set<CriticalEvent>) endangermentFactors).stream().
        map(i -> i.getName()+((i.isEndangerment())?"a":"_")).reduce("",(s1, s2) -> s1+s2); }

    @Override public final String select(boolean showTex, short aNestingLevel) { return this.renderLatex(showTex, aNestingLevel, false); }
    
    /** Generates a string of the keys (or LaTeX codes) of all entries that are not inactive:
     * <entry>[<interval>]<br>
     * the risk interval, if set, is appended to or stacked above the entries.
     * @param showTex indicate if output shall be formatted in LaTeX code.
     * @param aNestingLevel if greater than one, the stage numbers (LaTeX) or the risk interval (plain text) are shown as well.
     * @param showLabel indicate if the risk interval shall be stacked above the LaTeX output.
     * @return a string representation of the RiskModel.
     */
    public final String renderLatex(boolean showTex, short aNestingLevel, boolean showLabel) { 
        // Inactive entries are left out of the text, so a model whose facts are all inactive
        // renders as "0".
        String text = new String(); 
        for (Fact i:(List<Fact>) this.entries) {
            if (i.getState() != FactorPhase.INACTIVE) { if (showTex) text+=i.toLatex(); else text+=i.getKey(); }
        }
        if (showTex) {
            if (text.isEmpty()) return "$\\mathbf{0}$"; // RiskModel contains all factors in inactive state.
            else if (showLabel && this.riskInterval!=null) return "$\\stackrel{"+this.riskInterval.toString()+"}{"+text+"}$"; 
            else if (1 < aNestingLevel) return "$\\stackrel{e"+this.eStage+",m"+this.mStage+"}{"+text+"}$"; 
            else return "$"+text+"$"; 
        } else {
            if (text.isEmpty()) return "0"; 
            return  text + ((1 < aNestingLevel && this.riskInterval!=null)?
            this.riskInterval.toString() :""); 
        }
    }


    /**
     * Returns the live list; changes by the caller alter this model.
     */
    public final List getFacts() { return this.entries; }
    public final List getFactors() { List outList = new ArrayList(); for (Fact i:(List<Fact>) this.entries) outList.add(i.getElement()); return outList; }
    public final Set getActiveFactors() { return this.activeFactors; }
    public final Set getFactorsWithPhase(FactorPhase aRiskModelType) {
        Set outList = new HashSet(); for (Fact i:(List<Fact>) this.entries) { if (i.getState()==aRiskModelType) outList.add(i.getElement()); }
        return outList; 
    }

    /**
     * Gives the hull of the intervals of all activated or mishap facts, e.g. [10,20] and [40,60]
     * give [10,60].
     */
    public final Interval combinedInterval() {
        Interval oldI = null, curI; // combine lower and upper limit over all activated or mishap factors:
        for (Fact i : (List<Fact>) this.entries) { if (i.isActivated() || i.isMishap()) {
            curI = i.getElement().getInterval(); if (oldI == null) { oldI = curI; } else oldI = oldI.hull(curI);
        } }
        // With no activated or mishap fact the result is the empty interval [0,0].
        if (oldI == null) oldI = new Interval(0.0f,0.0f,IntervalBracket.LEFT_CLOSED); // no activated or mishap factor
        return oldI;
    }

    public final Interval getRiskInterval() { return this.riskInterval; }
    public final void setRiskInterval(Interval i){ this.riskInterval = i; }
    /**
     * Throws NoSuchElementException once the queue is drained; check isRankedEmpty first.
     */
    public final Fact pollRanked() { return (Fact) this.rankedQueue.remove(); }
    public final boolean isRankedEmpty() { return this.rankedQueue.isEmpty(); }
    public final int rankedSize() { return this.rankedQueue.size(); }
    public final Fact pollReverse() { return (Fact) this.reverseQueue.remove(); }
    public final boolean isReverseEmpty() { return this.reverseQueue.isEmpty(); }
    public final int reverseSize() { return this.reverseQueue.size(); }

    @Override public final List<Action> getItems() { return this.items; }
    public final void applyAction(Action a) { add(a); }
    /**
     * Copies the outgoing actions and removes every non-endangerment, leaving only endangerment
     * actions.
     */
    public final List<Action> getUnendangeredEntries() { List endangers = new ArrayList(this.items); endangers.removeIf(new EndangermentFilter(this)); return endangers; }
    
    public final boolean hasEndangermentFlag() { return this.hasEndangerment; }
    public final Set getEndangermentFactors() { return this.endangermentFactors; }
    public final Fact pollTemp() { return (Fact) this.tempQueue.remove(); }
    public final boolean isTempEmpty() { return this.tempQueue.isEmpty(); }
    public final int tempSize() { return this.tempQueue.size(); }
    
    
    /** ------ DIRECTED GRAPH METHODS'S SECTION ----- */
    @Override public final void clearFlag() { super.clearFlag(); for (Object i: this.items) { 
            if (i instanceof Action && ((RiskModel) ((Action) i).getTarget()).isFlagged())
            { ((RiskModel) ((Action) i).getTarget()).clearFlag(); }
    } }


    /**
     * Counts outgoing actions of this model and of every reachable model, each model once per
     * traversal; flags stay set, so clearFlag must run before another count.
     */
    public final int countNested() { int i = 0; 
        super.markFlagged(); for (Object a: this.items) {
            if (a instanceof Action && !((RiskModel) ((Action) a).getTarget()).isFlagged() ) i += ((RiskModel) ((Action) a).getTarget()).countNested();
        }; return this.items.size()+i;
    }


    /**
     * Phases are set before the sets are updated. Endangerment elements are added to
     * endangermentFactors only when activated, and a null phase changes facts but leaves the sets
     * alone.
     */
    public final void applyPhase(Set factorsToChange, FactorPhase aRiskModelType) {
        final Set elements = new HashSet();
        for (Fact o : (List<Fact>) entries) { if (factorsToChange.contains(o.getElement())) {
            if (o.getElement().isEndangerment() && aRiskModelType == FactorPhase.ACTIVATED) endangermentFactors.add(o.getElement());
            o.setState(aRiskModelType); elements.add(o.getElement());
        } }
        if (aRiskModelType != null) switch (aRiskModelType) {
            // The endangerment flag depends on all endangerment factors gathered so far, not only
            // on those changed now.
            case ACTIVATED: activeFactors.addAll(elements); if (!endangermentFactors.isEmpty()) this.hasEndangerment = true; break;
            case INACTIVE: case MITIGATED: activeFactors.removeAll(elements); break;
            case MISHAP: this.hasEndangerment = true; this.endangermentFactors.addAll(elements); break;
            // Any other phase that was applied to facts still throws here, after the facts were
            // changed.
            default: throw new RuntimeException("Phase type "+aRiskModelType.toString()+" not handled yet.");
        }
        // The key-based name must be refreshed because the phases changed.
        super.setName(this.toString());
    }


    public final FactorPhase getPhaseOf(CriticalEvent aFactor) throws PhaseException {
        // Relies on fact equality to locate the entry for the event; an event with no fact here
        // raises PhaseException.
        if (this.entries.indexOf(aFactor.getFact()) != -1) {
            return ((Fact) this.entries.get(this.entries.indexOf(aFactor.getFact()))).getState();
        } else throw new PhaseException();
    }

    public final void setEStage(short aNum) { this.eStage = aNum; }
    public final short getEStage() { return this.eStage; }
    public final void setMStage(short aNum) { this.mStage = aNum; }
    public final short getMStage() { return this.mStage; }
    public final String getNarrowing(ExportType eType, CriticalEvent aFactor) { return render(eType, aFactor); }
    /**
     * Joins one term per fact with " & "; the fact of aFactor is left out. Iteration is over a
     * hash set, so term order is not fixed.
     */
    public final String render(ExportType eType, CriticalEvent aFactor) {
        String currentLocation = ""; short oToggle = 0;
        Set factorList = new HashSet(this.entries);
        if (aFactor != null) factorList.remove(aFactor.getFact());
        for (Fact oFact: (Set<Fact>) factorList) {
            if (eType != ExportType.FDR && oToggle++ > 0) currentLocation+=" & ";
            switch (eType) {
                case CSICOBOT: // export to csicobot format
                    if (oFact.getState() == FactorPhase.MITIGATED) { currentLocation +="(SafCtr."+oFact.getElement().getName()+"p="+FactorPhase.MITIGATED.csicobotName()+"|SafCtr."+oFact.getElement().getName()+"p="+FactorPhase.PRERESUMED.csicobotName()+")"; }
                    else if (oFact.getState() == FactorPhase.ACTIVATED) { currentLocation +="(SafCtr."+oFact.getElement().getName()+"p="+FactorPhase.ACTIVATED.csicobotName()+"|SafCtr."+oFact.getElement().getName()+"p="+FactorPhase.PREMITIGATED1.csicobotName()+"|SafCtr."+oFact.getElement().getName()+"p="+FactorPhase.PREMITIGATED2.csicobotName()+")"; }
                    else currentLocation +="SafCtr."+oFact.getElement().getName()+"p="+oFact.getState().csicobotName();; break;
                // No separator is added for FDR either, so the FDR result is empty.
                case FDR: // FDR adds no term for a fact.
                    break;
                case EVOCHECKER: // export to EvoChecker format
                    if (oFact.getState() == FactorPhase.MITIGATED) { currentLocation +="(" + oFact.getElement().getName() + "p=" + FactorPhase.MITIGATED.evoName() + "|" +
                        oFact.getElement().getName() + "p=" + FactorPhase.PRERESUMED.evoName() + ")"; }
                    else if (oFact.getState() == FactorPhase.ACTIVATED) { currentLocation +="(" + oFact.getElement().getName() + "p=" + FactorPhase.ACTIVATED.evoName() + "|" +
                        oFact.getElement().getName() + "p=" + FactorPhase.PREMITIGATED1.evoName() + "|" +  oFact.getElement().getName() + "p=" + FactorPhase.PREMITIGATED2.evoName() + ")"; }
                    else currentLocation += oFact.getElement().getName() + "p=" + oFact.getState().evoName();
                    break;
                // Unlike EvoChecker, activated facts here get a single term without the
                // premitigated alternatives.
                default:
                    if (oFact.getState() == FactorPhase.MITIGATED) { currentLocation +="(" + oFact.getElement().getName() + "p=" + FactorPhase.MITIGATED.evoName() + "|" +
                        oFact.getElement().getName() + "p=" + FactorPhase.PRERESUMED.evoName() + ")"; }
                    else currentLocation += oFact.getElement().getName() + "p=" + oFact.getState().evoName();
            }
        } return currentLocation;
    }


    public final boolean hasActiveEndangerment() {
        for (CriticalEvent i: (Set<CriticalEvent>) this.activeFactors) {
            if (i.isEndangerment()) return true;
        }
        return false;
    }

    @Override public final BaseObject copy() { return copyModel(); }
    @Override public final Object clone() { return copyModel(); }
}
