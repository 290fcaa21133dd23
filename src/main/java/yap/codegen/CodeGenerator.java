/*
 * Builds the text of a C# safety controller and hands each piece to addSection under a named
 * section key. The pieces are channel descriptors, one message class per message type, publish
 * helpers, sensor callbacks with their subscriptions, enums, hazard phase properties, an
 * initialiser and a guard dispatcher. The inherited maps sensors, actuators, internalNames,
 * variablesByName, transitions, scenarioIds, handlers, states and counterVars drive all of them.
 * readStateName turns a transition's source sensor values into a guard key and registers a
 * scenario for it; writeSection files that transition's update under the same key;
 * generateComplexEvent then emits the scenario. The EVENT-DISPATCHER method is opened by
 * generateTransitionsHeader and closed by generateControllerEnd, so the per-scenario dispatch
 * lines must be added between those two calls.
 */
package yap.codegen;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;

import yap.formula.tree.ConfigLoader;
import yap.model.expression.Enumeration;
import yap.model.expression.ExpressionStore;
import yap.model.graph.Place;
import yap.model.patterns.ModelConstants;
import yap.util.ObjectArrays;

/**
 * Specialisation of BaseGenerator for the code generation of target-specific artefacts.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public final class CodeGenerator extends BaseGenerator
{
    // Shared instance that getInstance creates lazily; the constructor is public, so further
    // independent instances can still be made.
    private static CodeGenerator instance = null;
    
    // Maps each helper method name to its generated text; entries go in with putIfAbsent, so the
    // first definition of a name wins.
    private final Map helperMethods;
    // Maps a controlled variable name to the name of the helper that publishes it; writeSection
    // reads it and uses "defHelper" for variables that are missing.
    private final Map helperByVariable;
    // Maps a message type name to its class text so that places sharing a message type produce
    // only one class; entries stay across calls.
    private final Map<String,String> messageClasses;
    
    public CodeGenerator()
    throws IOException
    {
        this.helperMethods = new HashMap();
        this.helperByVariable = new HashMap();
        this.messageClasses = new HashMap();
    }
    
    // Synchronized so that concurrent first calls cannot create two instances; each later call
    // returns the cached one.
    public final static synchronized CodeGenerator getInstance()
    throws IOException
    {
        if (instance == null) {
            instance = new CodeGenerator();
            LOGGER.log(Level.FINE, "Code generator instantiated.");}
        return instance;
    }
    
    @Override
    protected final void generateChannels(Map out)
    {
        // emit topic descriptors
        String chdecls = "";
        // Each sensor yields one subscription descriptor: the channel attribute names the field,
        // the message attribute is the generic type and the topic attribute becomes a string
        // literal, e.g. channel doorCh, message DoorMsg, topic "door" gives
        // SubscriptionChannelDescriptor doorCh =
        // SubscriptionChannelDescriptor.Create<DoorMsg>("door").
        for (Map.Entry<String,Place> m : (Set<Map.Entry<String,Place>>)(sensors.entrySet())) {
            Place pub = m.getValue();
            chdecls += "[ConfigurableDescriptor(DescriptorFields.Topic)]\n"
                        + "public SubscriptionChannelDescriptor "+pub.getAttributeValue("channel")+indent(1)
                        + "= SubscriptionChannelDescriptor.Create<"+pub.getAttributeValue("message")+">("+indent(2)+'"'+pub.getAttributeValue("topic")
                        + "\");\n";}
        // write topic descriptors to file
        addSection(out, "CHANNELS-IN", "", ObjectArrays.indentLines(chdecls, (byte) 2, "    "));
        
        // as above: emit topic descriptors
        chdecls = "";
        // Same layout as the sensor loop, but actuators get publication descriptors and go into
        // the CHANNELS-OUT section.
        for (Map.Entry<String,Place> m : (Set<Map.Entry<String,Place>>)(actuators.entrySet())) {
            Place pub = m.getValue();
            chdecls += "[ConfigurableDescriptor(DescriptorFields.Topic)]\n"
                        + "public PublicationChannelDescriptor "+pub.getAttributeValue("channel")+indent(1)
                        + "= PublicationChannelDescriptor.Create<"+pub.getAttributeValue("message")+">("+indent(2)+'"'+pub.getAttributeValue("topic")
                        + "\");\n";}
        // write topic descriptors to file
        addSection(out, "CHANNELS-OUT", "", ObjectArrays.indentLines(chdecls, (byte) 2, "    "));
    }
    
    @Override
    protected final void generateFooter(Map out)
    {
        // Sensors and actuators are merged into one map; if both use the same key, the actuator
        // entry replaces the sensor entry.
        Map issuers = new HashMap(sensors);
        issuers.putAll(actuators);

        for (Map.Entry<String,Place> m : (Set<Map.Entry<String,Place>>)(issuers.entrySet())) {
            Place pub = m.getValue();
            // resolveType gives the type of the status field and of the constructor parameter in
            // the generated message class.
            String vartyp = resolveType((String)pub.getAttributeValue("varname"), (String)pub.getAttributeValue("vartype"));
            // The class text is prefixed by two marker comments, the second naming a .cs file
            // after the message attribute, followed by a class with a single status field set by
            // its constructor.
            String message =  indent(0)+"//<%YAP#NEXT-CHUNK%>"
                            + indent(0)+"//<%YAP#FILE:"+pub.getAttributeValue("message")+".cs%>"
                            + indent(0)+"public class "+pub.getAttributeValue("message")+" : SafetyControllerMessage {"
                            + indent(1)+"public "+vartyp+" status;"
                            + indent(1)+"public "+pub.getAttributeValue("message")+'('+vartyp+" status) {"
                            + indent(2)+"this.status = status;"
							+ indent(1)+"}"
                            + indent(0)+"}"
            ;
            // Only the first place seen for a message name decides its class, so a later place
            // that shares the name but has another status type does not change it.
            messageClasses.putIfAbsent((String)pub.getAttributeValue("message"), message);}
        
        // All stored class texts are joined into one section; since messageClasses is a HashMap,
        // the order of the classes is not fixed.
        addSection(out, "HELPER-CLASSES", "", messageClasses.values().stream().reduce("", String::concat));
    }
    
    @Override
    protected final void generateCounters(Map out)
    {
        // helper specifications of the controller, followed by the default helper
        final String defaultSpec = "default:defHelper";
        // Looks up the controller place named by the MDL_CTR_NAME option and takes its helpers
        // attribute, or an empty string if it has none.
        String def = ((Place)modelCache.getItems().get(options.get((Object)ModelConstants.MDL_CTR_NAME))).hasKey("helpers") ?
                            (String)((Place)modelCache.getItems().get(options.get((Object)ModelConstants.MDL_CTR_NAME))).getAttributeValue("helpers") : "";
        // The default spec always comes last, e.g. "door:setDoor | lamp:setLamp" becomes
        // "door:setDoor | lamp:setLamp|default:defHelper", and the split then yields three specs
        // without their surrounding spaces.
        String specs = def + (def.isBlank() ? defaultSpec : '|'+defaultSpec);
        String[] specList = specs.split("\\s*\\|\\s*");
        
        // Generate helper methods for all publication helpers specified
        for (Map.Entry<String,Place> m : (Set<Map.Entry<String,Place>>)(actuators.entrySet())) {Place pub;
            // Actuators that carry a helper attribute get a method that takes their message type
            // and publishes it on their channel's Topic.
            if ((pub = m.getValue()).hasKey("helper")) {
                String impl =  "private void "+pub.getAttributeValue("helper")+"("+pub.getAttributeValue("message")+" msg) {"+
                               "\n    "+
                               "broker.Publish("+pub.getAttributeValue("channel")+".Topic, msg);"+
                               "\n}"+System.lineSeparator()
                ;
                // Actuator helpers are registered before the controller specs, so when both define
                // the same helper name, the actuator's version is kept.
                helperMethods.putIfAbsent(pub.getAttributeValue("helper"), impl);
                helperByVariable.putIfAbsent(pub.getAttributeValue("varname"), pub.getAttributeValue("helper"));}}
        // A spec must split on ':' into exactly two parts, e.g. "door:setDoor" gives variable door
        // and helper setDoor; "door" or "a:b:c" are only logged and skipped.
        for (String spec : specList) {String[] part;
            if ((part=spec.split("\\s*:\\s*")).length!=2) {
                LOGGER.log(Level.WARNING, "Found erroneous helper specification: {0}.", spec);}
            else {
            // For a spec, part[1] serves as the method name, the parameter type and the prefix of
            // the channel field, e.g. setDoor publishes on setDoorChannel.
            String impl =   "private void "+part[1]+"("+part[1]+" msg) {"+
                            "\n    "+
                            "broker.Publish("+part[1]+"Channel, msg);"+
                            "\n}"+System.lineSeparator()
            ;
            helperMethods.putIfAbsent(part[1], impl);
            // The default spec registers the key "default" for defHelper, so writeSection can fall
            // back to defHelper for any actuator without its own entry.
            helperByVariable.putIfAbsent(part[0], part[1]);}}
        
        // Assert that for each controlled variable there is a suggestion for setting its value
        for (Map.Entry<String,Place> m : (Set<Map.Entry<String,Place>>)(actuators.entrySet())) {
            // A missing helper only causes a warning; writeSection then emits a call to defHelper
            // for that variable.
            if (!helperByVariable.containsKey(m.getValue().getAttributeValue("varname"))) {
                LOGGER.log(Level.WARNING, "Helper specification missing for {0}. Using default method 'defHelper'.", m.getValue().getAttributeValue("varname"));
            }
        }
        
        // Emit helper methods
        for (Map.Entry<String,String> m : (Set<Map.Entry<String,String>>)(helperMethods.entrySet())) {
            // Each helper goes in as its own HELPERS addition, in HashMap iteration order.
            addSection(out, "HELPERS", "", ObjectArrays.indentLines(m.getValue(), (byte) 2, "    "));
        }
    }
    
    @Override
    protected final void generateEvents(Map out)
    {
        String message;
        String callback;
        String callback_impl;
        String subscription;
        // Set anew for each sensor before use; the initial null is never read.
        String callback_body = null;
        // Counts the sensors already emitted, so only entries after the first are preceded by a
        // newline.
        int    idx = 0;
        
        String data_eventlist = "";
        String data_subscriptions = "";
        
        for (Map.Entry<String,Place> m : (Set<Map.Entry<String,Place>>)(sensors.entrySet())) {
            Place sub = m.getValue();
            String varname = (String)sub.getAttributeValue("varname");
            String vartype = (String)sub.getAttributeValue("vartype");
            
            // Picks the enum used as the variable's type: a vartype that names an existing
            // enumeration is upper-cased; otherwise an enumeration named after the upper-cased
            // varname is used, e.g. varname door with enumeration DOOR; if neither exists the type
            // stays empty and bool is used.
            if (vartype.isBlank() || ExpressionStore.getEnumeration(vartype)==null) {
                if (ExpressionStore.getEnumeration(varname.toUpperCase())!=null) {
                    vartype = varname.toUpperCase();}
                else {
                    vartype = "";}}
            else { // vartype exists && corresponding enum exists
                vartype = vartype.toUpperCase();}
            
            callback = "On"+varname+"Change";
            // The default message type is derived from the type, e.g. DOORStatus or boolStatus; a
            // message attribute on the place replaces it.
            message = (vartype.isBlank() ? "bool" : vartype)+"Status";

            // dummy template for callback body in case no code gets loaded from file
            callback_body = "    this."+varname+" = msg.status;\n";
            
            if (sub.hasKey("message"))
            message = (String)sub.getAttributeValue("message");
            
            // The labelled loop runs once for the "code" key; a place without that attribute
            // breaks out and keeps the default body, which copies msg.status into the field.
            custom_operations:
            for (String acts : new String[]{"code"}) {
                String file;
                
                if (sub.hasKey(acts))
                file = (String)sub.getAttributeValue(acts);
                else break custom_operations;
                try {
                    // read callback body from file
                    final ConfigLoader loader = ConfigLoader.getInstance(null);
                    // The file name is appended directly to the model directory string, so the
                    // directory value must already end with a separator.
                    final Path path = Paths.get(new File(loader.getModelDir()+file).getPath());
                    LOGGER.log(Level.INFO, "Reading file {0} ...", path.getFileName());
                    // The bytes are decoded with the platform default charset, and the file's text
                    // replaces the default callback body after indenting.
                    String fragment = new String(Files.readAllBytes(path));
                    if (acts.equals("code")) {
                        callback_body = ObjectArrays.indentLines(fragment, (byte) 1, "    ");}
                }
                catch (IOException x) {
                    // If the read fails, a warning is logged and the default body stays, so
                    // generation continues.
                    LOGGER.log(Level.WARNING, "Problem reading code fragment {0}: {1}", new Object[]{file, x.getMessage()});}}

            // The generated callback saves the old field value in tmp, runs the body, and only
            // when the value has changed logs it and calls UpdateGuards.
            callback_impl =   "protected void "+callback+"("+message+" msg) {"
                        +indent(1)+(vartype.isBlank()?"bool":vartype)+" tmp = this."+varname+";\n"
                        +callback_body
                        +ObjectArrays.indentLines("if (this."+varname+" != tmp) { "+indent(1)
                            +"Debug.Log(\\$\"Safety Controller::Updated "+varname+" {this."+varname+"}\");"
                            +indent(1)+"UpdateGuards();\n}", (byte) 1, "    ")
                        +"}";
            // The subscription connects the callback to the channel's Topic and passes the
            // channel's Restricted value as well.
            subscription =  "broker.Subscribe<"+message+">("+callback+", "+sub.getAttributeValue("channel")+".Topic, "+sub.getAttributeValue("channel")+".Restricted);";
            
            data_eventlist += (idx>0?"\n":"")+callback_impl;
            // idx is incremented only here, after both lists have used it, so callbacks and
            // subscriptions stay separated the same way.
            data_subscriptions += (idx++>0?"\n":"")+subscription;}
        
        addSection(out, "ATOMIC-EVENT-LIST", "", ObjectArrays.indentLines(data_eventlist, (byte) 2, "    "));
        addSection(out, "ATOMIC-EVENT-SUBSCRIPTIONS", "", ObjectArrays.indentLines(data_subscriptions, (byte) 3, "    "));
    }
    
    @Override
    protected final void generateStateMachine(Map out)
    {
        String enums = "";
        int idx = 0;
        
        // Each enumeration becomes a C# enum whose name is upper-cased and whose constants are its
        // attribute keys, e.g. phase with keys inact and act gives "public enum PHASE {inact,
        // act};", in key-set order.
        Set enumsets = ExpressionStore.getEnumerations().entrySet();
        for (Map.Entry<String,Enumeration> m : (Set<Map.Entry<String,Enumeration>>)enumsets) {
            enums += (idx++>0?"\n":"")
                    + "public enum "+m.getKey().toUpperCase()+" {"
                    + m.getValue().getAttributes().keySet().stream().reduce("", (x,y)->x+(!x.isBlank()?", ":"")+y)+"};"
                    ;}
        
        addSection(out, "ENUMS", "", ObjectArrays.indentLines(enums, (byte) 1, "    "));
    }
    
    @Override
    protected final void writeVariables(Map out, String listedvars)
    {
        // The remark is passed as the section's second argument, separate from the variable list.
        String remark = "Process parameters"+indent(0)
                        +"(reflect the actual state of the process/world, "+indent(0)
                        +"monitored parameters should NOT be changed directly by the controller)";
        addSection(out, "MONCTRVARS", ObjectArrays.indentLines(remark, (byte) 2, "    "), ObjectArrays.indentLines(listedvars, (byte) 2, "    "));
    }
    
    @Override
    protected final void generateMonitors(Map out)
    {
        String displayhazards = "";
        int h = 0;
        // Each internal name gets a backing field that starts as PHASE.inact and a property whose
        // private setter calls UpdateGuards only when the value actually changes; the generated
        // code needs a PHASE enum with an inact constant.
        for (String lv : internalNames) {
            displayhazards += (h++>0?System.lineSeparator():"")+"private PHASE _"+lv+" = PHASE.inact;"+indent(0)
                             +"public PHASE "+lv+" {"+indent(1)
                             +"get => this._"+lv+";"+indent(1)
                             +"private set {"+indent(2)
                             +"if (value != this._"+lv+") {"+indent(3)
                             +"this._"+lv+" = value;"+indent(3)
                             +"UpdateGuards();"+indent(2)
                             +"}"+indent(1)
                             +"}"+indent(0)
                             +"}";}
        
        addSection(out, "INTVARS", "", ObjectArrays.indentLines(displayhazards, (byte) 2, "    "));
    }

    @Override
    protected final void generateActions(Map out)
    {
        String init = "";
        String caller = "";
        String params = "";
        int idx = 0;
        // Each variable adds one parameter, one field assignment and one argument of the init
        // call; with two variables a and b, the method takes two parameters and assigns this.a and
        // this.b.
        for (Map.Entry<String,Place> m : (Set<Map.Entry<String,Place>>)(variablesByName.entrySet())) {
            Place subinit = m.getValue();
            // The descriptor is the varname alone or "varname:vartype" when a type is given;
            // formatAssignment and resolveType take this form.
            String v = (String)subinit.getAttributeValue("varname") + (!((String)subinit.getAttributeValue("vartype")).isBlank()?":"+subinit.getAttributeValue("vartype"):"");
            init += indent(1)+"this." + m.getKey() + " = " + m.getKey() + ";";
            caller += (idx>0?", ":"")+formatAssignment(v, null, "init2");
            params += (idx++>0?", ":"")+resolveType(v)+" "+m.getKey();}

        String initialiser =  "public void initControllerState("+params+") {"+init+"\n}";
        String initcall = "initControllerState("+caller+");";
        
        addSection(out, "INITIALISER", "", ObjectArrays.indentLines(initialiser, (byte) 2, "    "));
        addSection(out, "INITIALISER-CALL", "", ObjectArrays.indentLines(initcall, (byte) 3, "    "));
    }
    
    @Override
    protected final void generateTransitionsHeader(Map out)
    {
        String dispatcher;
        // The method body is left open here: complex events append their guard checks and
        // generateControllerEnd closes the brace.
        dispatcher =  "protected void UpdateGuards() {\n    // return because scenarios are disjoint";
        
        // Only the opening line of UpdateGuards is emitted here.
        addSection(out, "EVENT-DISPATCHER", "", ObjectArrays.indentLines(dispatcher, (byte) 2, "    "));
    }
    
    @Override
    protected final void generateComplexEvent(Map out, Map.Entry updt, int scenario_id)
    {
        String dispatcher;
        // One dispatch line per scenario: once EvaluateGuardN returns true, OnScenarioN runs and
        // UpdateGuards returns, so later scenarios are not checked.
        dispatcher =  "if (EvaluateGuard"+scenarioIds.get(updt.getKey())+"())"+'\t'+"{ OnScenario"+scenarioIds.get(updt.getKey())+"(); return; }";

        addSection(out, "EVENT-DISPATCHER", "", ObjectArrays.indentLines(dispatcher, (byte) 3, "    "));
        // The entry's key is the guard key used for scenarioIds and formatHandler, and its value
        // is emitted as a method text in the complex event list.
        addSection(out, "COMPLEX-EVENT-LIST", "", ObjectArrays.indentLines((String)updt.getValue(), (byte) 2, "    "));
        addSection(out, "CALLBACKS", "", ObjectArrays.indentLines(formatHandler((String)updt.getKey()), (byte) 2, "    "));
    }
    
    @Override
    protected final String readStateName(Map transition)
    {
        String guards = "";
        String scenario = "";
        // The source state's row of settings supplies the sensor values compared in the guard.
        Map source = arrays.getSettings().getRowMap((int)transition.get("sourceState"));
        
        // The key joins each sensor's "!=" condition with a trailing ':', so transitions whose
        // source states agree on every sensor share one key and one EvaluateGuard method, which
        // returns false at the first mismatch.
        for (Map.Entry<String,Place> m : (Set<Map.Entry<String,Place>>)(sensors.entrySet())) {
            Place sub = m.getValue();
            String v = (String)sub.getAttributeValue("varname") + (!((String)sub.getAttributeValue("vartype")).isBlank()?":"+sub.getAttributeValue("vartype"):"");
            String cnd = formatAssignment(v, source, "!=");
            guards += cnd+':';
            scenario += "\n    if ("+cnd+") { return false; }";}
        
        // Only the first transition with a new key gets an id from nextId, a guard method and an
        // empty handler map; later ones reuse them.
        if (!transitions.containsKey(guards)) {int id;
            scenario =  "protected bool EvaluateGuard"+(id = nextId())+"() {"+scenario+"\n    "+"return true;\n}";
            transitions.put(guards, scenario);
            scenarioIds.put(guards, id);
            handlers.put(guards, new HashMap());
        }
        
        return guards;
    }
    
    @Override
    protected final void generateControllerEnd(Map out)
    {
        // Closes the UpdateGuards body opened in generateTransitionsHeader, after all dispatch
        // lines.
        addSection(out, "EVENT-DISPATCHER", "", ObjectArrays.indentLines("}", (byte) 2, "    "));
    }
    
    @Override
    protected final String formatHandler(String guards)
    {
        // The handler texts are joined with " else ", and each starts with "if (", so they form
        // one if/else-if chain in which at most one branch runs per call.
        String callback = "protected void OnScenario"+scenarioIds.get(guards)+"() {";
        int k = 0;
        
        // Build callback
        for (Map.Entry<String,String> m : (Set<Map.Entry<String,String>>)(((Map)handlers.get(guards)).entrySet())) {
            callback += (k++>0?" else ":indent(1))+m.getValue();}
        callback += "\n}";
        
        return callback;
    }
    
    // record the update performed by a transition within the scenario identified by its guards
    @Override
    protected final void writeSection(String guards, Map transition)
    {
        // Row maps of the source and target states; the differences between them decide which
        // updates are emitted.
        Map source = arrays.getSettings().getRowMap((int)transition.get("sourceState"));
        Map target = arrays.getSettings().getRowMap((int)transition.get("targetState"));
        
        // Compute abbreviation for target state to uniquely identify combinations of hazard phases
        String target_state = guards;
        
        // guard of the update built from the hazard phases of the source state
        String target_is_contained_in = "";
        int j = 0;
        for (String lv : internalNames) {
            // The handler key adds each hazard's source phase to the guard key, e.g. guards "g:"
            // with h1 act and h2 inact gives "g:;h1act;h2inact", so each combination of phases is
            // stored only once per scenario.
            target_state += ";"+lv+source.get(lv);
            // Each hazard contributes a "this.<hazard> == <source phase>" style condition, and the
            // conditions are joined with &&.
            target_is_contained_in += (j++>0?" && ":"")+"this."+formatAssignment(lv+":"+"phase".toUpperCase(), source, "==");
        }
        
        // With no internal names the condition would be empty, so "true" is used instead.
        if (j==0) {
            target_is_contained_in = "true";
            LOGGER.log(Level.INFO, "No hazards specified, generating vacuous guard.");}
        String scenario_guard = target_is_contained_in;
        
        // Do NOT add duplicate updates
        if (!((Map)handlers.get(guards)).containsKey(target_state)) {
            // The handler branch starts here and is commented with the transition's action.
            String newstate = "if ("+target_is_contained_in+") { // "+transition.get("action");
            int k = 0;
            
            // For each controlled variable changed by the transition, emit its update.
            for (Map.Entry<String,Place> m : (Set<Map.Entry<String,Place>>)(actuators.entrySet())) {
                Place pub = m.getValue();
                String v = (String)pub.getAttributeValue("varname") + (!((String)pub.getAttributeValue("vartype")).isBlank()?":"+pub.getAttributeValue("vartype"):"");
                // Only actuators whose value differs between source and target produce an update.
                if (!Objects.equals(source.get(pub.getAttributeValue("varname")), target.get(pub.getAttributeValue("varname")))) {
                    // Counter variables get a check that the current value differs from the target
                    // before the helper is called, and no field assignment; other actuators log,
                    // call the helper and then assign the target value.
                    if (counterVars.containsKey(pub.getAttributeValue("varname"))) {
                        newstate += indent(2)+"if (this."+formatAssignment(v, target, "!=")+") { // avoid idempotency assumption"
                                        +indent(3)+"Debug.Log(\\$\"Safety Controller::Perform action "+transition.get("action")+"\");"
                                        +indent(3)+buildHelperCall(pub, target, helperByVariable.containsKey(pub.getAttributeValue("varname"))?(String)helperByVariable.get(pub.getAttributeValue("varname")):"defHelper")+";"
                                        +indent(2)+"}"
                        ;}
                    else {newstate +=   indent(2)+"Debug.Log(\\$\"Safety Controller::Perform action "+transition.get("action")+"\");"
                                        +indent(2)+buildHelperCall(pub, target, helperByVariable.containsKey(pub.getAttributeValue("varname"))?(String)helperByVariable.get(pub.getAttributeValue("varname")):"defHelper")+";"
                                        +indent(2)+"this."+formatAssignment(v, target, "=")+";"
                    ;}
                // k counts the emitted updates; it stays zero when the transition changes no
                // actuator and no hazard.
                ++k;}
                
                // Mode variables additionally constrain the recorded scenario guard
                if (options.isSettingEqual(ModelConstants.MDL_MODE_PREFIX, (String)pub.getAttributeValue("varname")))
                scenario_guard += " && "+"this."+formatAssignment(v, target, "==");}
            
            // Do same for state vars, too
            states.add(scenario_guard);
            // Each hazard whose phase changes gets an assignment to its target phase.
            for (String lv : internalNames) {
            if (!Objects.equals(source.get(lv), target.get(lv))) {
                String v = lv + ':' + "phase".toUpperCase();
                newstate += indent(2)+"this."+formatAssignment(v, target, "=")+";";
                ++k;}}

            newstate += indent(1)+'}';
            
            // A branch without any update is not stored, so the key stays free for a later
            // transition with the same phases that does change something.
            if (k > 0) {
                ((Map)handlers.get(guards)).put(target_state, newstate);}
            else
            LOGGER.log(Level.FINE, "Empty update \"{0}\" (e.g. stemming from scheduling transitions) ignored.", "Scenario"+scenarioIds.get(guards));}
    }
}
