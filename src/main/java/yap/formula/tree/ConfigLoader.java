/*
 * Reads a YAP model file and every file it pulls in, filling shared maps of activities, items,
 * modes, factor specifications and distance and weight matrices, and applying any settings blocks
 * it finds. The single instance comes from getInstance and is filled by parse, which hands the
 * main file to parseFile. parseFile runs a fixed chain of passes; each pass finds one kind of
 * block by pattern, turns it into model objects and cuts the matched text out, so later passes and
 * the leftover warnings see only text nobody has handled yet. The activity pass recurses into
 * included, successor and enabled files, and all of them write into the same maps. References to
 * modes or items that may not exist yet are queued as events and dispatched only after every file
 * is read, after which parse merges factor fragments, picks the main activity and builds the
 * control loop.
 */
package yap.formula.tree;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;
import yap.explore.ExportOptions;
import yap.explore.Settings;
import yap.model.expression.Patterns;
import yap.model.patterns.ActionType;
import yap.model.patterns.IntervalBracket;
import yap.model.patterns.ItemType;
import yap.model.patterns.ElementKind;
import yap.model.patterns.ModelConstants;
import yap.model.patterns.PatternKeywords;
import yap.model.patterns.PropertyItem;

public final class ConfigLoader extends ExportOptions implements Patterns {

	/**
	 * The one shared instance; getInstance creates it on the first call and every later call
	 * returns it, whatever file is passed.
	 */
	private static ConfigLoader instance = null;
	
	private final File modelFile;
	
	/**
	 * Directory of the model file with a trailing separator, or empty when the file has no parent;
	 * included names are appended directly, e.g. "models/" + "lift" + ".yap".
	 */
	private final String modelDir;

	/**
	 * Queued references whose target may not be parsed yet; parse dispatches them after all files
	 * are read, and parseActionRef drops an event again when it names no mode label.
	 */
	private final Set modeRefs;

	/**
	 * Keys of the form "activityId:fileBaseName" that record which file was already parsed into
	 * which activity; they stop include cycles and repeated includes.
	 */
	private final Set includedFiles;

	/**
	 * Items keyed by id: the control loop itself, declared items and assets, poweredBy children
	 * and items created implicitly by activatedBy.
	 */
	final Map items;
	
	/**
	 * Shared by all files; parseControlLoop creates it with id "UNIDENTIFIED" on first use and
	 * relabels it when a file declares a loop, so it is set before parse calls build.
	 */
	yap.model.graph.PlantSystem controlLoop;
	
	/**
	 * Root mode; parseLink hangs modes without an explicit parent under it, and parseType gives it
	 * the id of an item typed CONTROLLER.
	 */
	yap.model.graph.Transition controller;
	
	/**
	 * Modes keyed by id, including the controller under the control loop's id, declared modes and
	 * functions, and placeholder arcs created by hasFunction.
	 */
	final Map modes;
	
	/**
	 * One Registry per activity name, whether it came from the main file, an include, a successor
	 * or an enable entry.
	 */
	private final Map activities;
	
	/**
	 * Set only when parseActivity is called without a given activity, which happens for the
	 * top-level file; parse may then replace it with the activity named in the ACTIVITY setting.
	 */
	private yap.model.graph.Registry mainActivity;
	
	/**
	 * Name of the last file whose settings block was applied; null means no file had one, which
	 * parse reports.
	 */
	private String settingsFile;
	
	/**
	 * Factor specifications by id across all activities; the first occurrence of an id is stored
	 * and later defined occurrences are merged into it by parse.
	 */
	private final Map factorSpecs;
	
	/**
	 * Distance matrices keyed by their matrix id, stored in mirrored form by parseMatrices.
	 */
	private final Map distances;
	
	/**
	 * Weight matrices keyed by the declared name; a second block with the same name is merged into
	 * the stored matrix.
	 */
	private final Map weights;

	/**
	 * Private so that only getInstance creates the object; the global Settings and
	 * CommandLineParser instances are fetched first so the parse passes can read options.
	 */
	private ConfigLoader(File modelFile) throws IOException {
		super();
		
		options = Settings.getInstance();
		commandLineParser = CommandLineParser.getInstance(null);
		
		this.modelFile = modelFile;
		// A bare file name has no parent, so modelDir stays empty and included files resolve
		// against the working directory.
		if(this.modelFile.getParent() != null)
			modelDir = this.modelFile.getParent() + java.io.File.separator;
		else modelDir = "";
		items = new HashMap<>();
		this.controlLoop = null;
		modeRefs = new HashSet<>();
		includedFiles = new HashSet<>();
		modes = new HashMap<>();
		activities = new HashMap<>();
		mainActivity = null;
		settingsFile = null;
		distances = new HashMap();
		weights = new HashMap();				
		factorSpecs = new HashMap<>();
	}


	/**
	 * Only the first call builds the instance and needs a non-null file; later calls ignore the
	 * argument, so they may pass null. The new instance is also stored in modelCache.
	 */
	public static final synchronized ConfigLoader getInstance(File modelFile) throws IOException {
		if(null == instance) {
			if(null == modelFile)
        		throw new IOException("ModelParser cannot be used without model file(s).");
			instance = new ConfigLoader(modelFile);
			modelCache = instance;
		}
		
		return instance;
	}


	public final File getModelFile() {
		return modelFile;
	}


	public final String getModelDir() {
		return modelDir;
	}


	public final yap.model.graph.Registry getMainActivity() {
		return mainActivity;
	}
	
	
	public final Map<String, yap.model.graph.Registry> getActivities() {
		return activities;
	}
	
	
	/**
	 * Builds a fresh list of the activities that are not omitted; its order follows the HashMap
	 * and is not fixed.
	 */
	public final List getActivityList() {
		List list = new ArrayList();
		for(yap.model.graph.Registry na : (Collection<yap.model.graph.Registry>) activities.values())
			if(!na.isOmitted()) list.add(na);
		
		return list;
	}
	
	
	public final yap.model.graph.PlantSystem getControlLoop() {
		return this.controlLoop;
	}
	
	
	public final yap.model.graph.Transition getController() {
		return this.controller;
	}


	public final Map getDistances() {
		return distances;
	}


	/**
	 * Returns null for an unknown name; the cast is needed because the map is raw.
	 */
	public final yap.matrix.Matrix getWeightMatrix(String matrixName) {
		return (yap.matrix.Matrix) weights.get(matrixName);
	}


	public final Map getItems() {
		return items;
	}


	public final Map getModes() {
		return modes;
	}


	@SneakyThrows
	public final void parse() {
		// The returned text is what the main file's passes left unparsed; it is only used in the
		// warning when no factor specs exist.
		String text = parseFile(modelFile.getPath(), false, null, null);
		
		// Runs after every file has been read, so each queued reference is handled against the
		// complete maps, whatever file order declared things.
		for(yap.util.Event me : (Set<yap.util.Event>) modeRefs)
			me.dispatch();
		
		for(yap.model.graph.Registry na : (Collection<yap.model.graph.Registry>) activities.values()) {
			for(yap.model.events.CriticalEvent factor : (Collection<yap.model.events.CriticalEvent>) na.getFactors().values()) {
				// Merging needs both an existing spec and a defined fragment; an undefined repeat
				// is neither merged nor stored, and a first occurrence is kept even when
				// undefined.
				if(factorSpecs.containsKey(factor.getId()) && factor.isDefined()) {
					try {
						((yap.model.events.CriticalEvent) factorSpecs.get(factor.getId())).merge(factor);
                        LOGGER.log(Level.FINE, "Fragment of factor \"{0}\" from activity \"{1}\" added to existing spec. Make sure that attributes (e.g. guards, flags) are consistently overwritten or not altered.", new Object[]{factor.getId(), na.getId()});
					} catch(yap.util.ModelException me) {
                        LOGGER.log(Level.SEVERE, "Tried to merge two factor specifications with different identifiers.");
					}
				} else {
					factorSpecs.putIfAbsent(factor.getId(), factor);
				}
				// With the simulation setting "initial", undefined factors are reported only for
				// the main activity; e.g. an undefined factor in non-main activity "B" stays
				// silent, while in the main activity it warns.
				if(!factor.isDefined() && (!options.isSettingEqual(ModelConstants.CMD_SIM, "initial") || na.getId().equals(this.mainActivity.getId()))) {
                    LOGGER.log(Level.WARNING, "Factor \"{0}\" from situation \"{1}\" is not defined explicitly. Fallback to default specification. Please, check for typos or unused model fragments.", new Object[]{factor.getId(), na.getId()});
				}
				// When the all-direct setting is true, every factor of every activity is marked
				// direct here, after merging.
				if((Boolean) options.get(ModelConstants.MDL_ALLFACTORSDIRECT)) factor.markDirect();
				// Skipped when the synthesis setting is "no"; otherwise a mishap without
				// alleviation modes is reported.
				if(!options.isSettingEqual(ModelConstants.CMD_SYNTH, "no") && factor.isMishap() && factor.getAlleviations().isEmpty()) {
                    LOGGER.log(Level.WARNING, "For mishap \"{0}\", mitigation/resumption modes are optional but alleviation modes are expected.", factor.getId());
				}
			}
			
			// Activities marked omitted are not reported even when they have no factors.
			if(na.getFactors().values().isEmpty() && !na.isOmitted()) {
                LOGGER.log(Level.INFO, "No factors in activity \"{0}\". Risk analysis complete? Activity to be omitted?", na.getId());
			}
		}

		if(null == settingsFile) {
            LOGGER.log(Level.CONFIG, "No individual settings found. Applying defaults, see the YAP manual.");
		} else {
            LOGGER.log(Level.CONFIG, "Individual settings taken from file \"{0}\".", settingsFile);
		}

		if(factorSpecs.isEmpty()) {
            LOGGER.log(Level.WARNING, "No factor specs found. To perform reasoning, provide a factor model for at least one of the included activities or include corresponding YAP file(s).Model fragments not parsed:\n{0}", text);
		}
		
		// A non-blank ACTIVITY setting replaces the main activity; an unknown name is logged and
		// aborts parse with an IOException.
		if(!((String) options.get(ModelConstants.ACTIVITY)).isBlank()) {
			yap.model.graph.Registry na;
			if(null == (na = (yap.model.graph.Registry) activities.get(options.get(ModelConstants.ACTIVITY)))) {
                LOGGER.log(Level.SEVERE, "Specified activity \"{0}\" not found.  Will not continue.", options.get(ModelConstants.ACTIVITY));
                throw new IOException();
			}			
			mainActivity = na;
		}


		if(options.isEnabled(ModelConstants.MDL_ALLFACTORSDIRECT)) {
            LOGGER.log(Level.CONFIG, "All factors are set to \"direct\", see settings in \"{0}\".", settingsFile);
		}
		
		// Build runs once, after all files have added their items and modes to the shared loop.
		this.controlLoop.build();
		
		// The initial state string comes from an initialState entry in an activity block or from
		// settings, and is applied only when it is non-null and the main activity has factors.
		if(!options.isSettingEqual(ModelConstants.MDL_INITIAL_STATE, null) && !this.mainActivity.getFactors().isEmpty()) {
			parseInitialState(this.mainActivity, (String) options.get(ModelConstants.MDL_INITIAL_STATE));
		}
	}


	/**
	 * Reads one file and runs all parse passes over its text, returning the text no pass consumed.
	 * included is true when the file was reached through an include, so its content goes into the
	 * given activity; parentActivity is the registry named by that include.
	 */
	@SneakyThrows
	private String parseFile(
			String fileName,
			boolean included,
			yap.model.graph.Registry activity,
            yap.model.graph.Registry parentActivity
	) {
		String text;
		try {
			final Path file = Paths.get(fileName);
			text = new String(Files.readAllBytes(file));
			
			// strip block comments and line comments
			text = text.replaceAll("((?s)/\\*.*?\\*/)|(?<!\\\\)(#|//).*", "");

			// The activity is parsed first because that step also reads included, successor and
			// enabled files recursively. resolveWildcards runs after the factor model so that wildcards see
			// every factor of the activity. Settings, enumerations and matrices are taken from
			// whatever text the earlier passes left.
			yap.model.graph.Registry fileActivity = parseActivity(text, included, activity, 
					file.getFileName().toString(),
                    parentActivity);
			// Only for top-level files: a file "lift.yap" whose activity block names "door" gets a
			// warning but is still parsed.
			if(!included && !(fileActivity.getId() + ".yap").equals(file.getFileName().toString()))
                LOGGER.log(Level.WARNING, "Activity name ''{0}'' different from filename ''{1}''.", new Object[]{fileActivity.getId(), file.getFileName()});
			text = parseControlLoop(text, included, fileActivity, file.getFileName().toString());
			text = parseFactorModelText(text, included, fileActivity);
			resolveWildcards(fileActivity);
			text = parseSettings(text, fileName);
			text = parseEnums(text);
			text = parseMatrices(text);
            return text;
		} catch(NoSuchFileException fnfe) {
            LOGGER.log(Level.SEVERE, "File ''{0}'' not found when trying to parse it.", fileName);
			throw new IOException("File ''" + fileName + "'' not found when trying to parse it.");
		} catch(IOException ioe) {
            // Other errors are logged with the file name and rethrown as they are; for nested
            // includes each enclosing parseFile catches and logs the same error again on the way
            // up.
            LOGGER.log(Level.SEVERE, "Error when parsing file \"{0}\":\n{1}", new String[]{fileName, ioe.getMessage()});
			throw ioe;
		}
	}
	
	
	/**
	 * Applies the first settings block of the text and returns the text with that block cut out.
	 * Each "key = value" entry is split on ';'; an unknown key is stored as a string with
	 * surrounding quotes stripped, while a known key is converted to the type of its current
	 * value, e.g. a current Integer 3 and "depth = 5" give Integer 5. File values are resolved
	 * against the directory of the settings file. A value that does not parse as the required
	 * number type throws NumberFormatException out of this method.
	 */
	private String parseSettings(String text, String fileName) {
		String result = text;
		Scanner sc = new Scanner(text);
		
		if(null != sc.findWithinHorizon(settings, 0)) {
			MatchResult mr = sc.match();

			if(mr.group(2) != null) {
				// --- found settings spec. ---
				Scanner scp = new Scanner(mr.group(2)).useDelimiter("\\s*;\\s*");
				Object currentSettingVal;
				// The loop stops at the first entry that is not an assignment; whatever follows is
				// reported below rather than applied.
				while(scp.hasNext(assignment)) {
					scp.next(assignment);
					MatchResult setting = scp.match();

					if(!options.hasKey(setting.group(1))) {
	                    LOGGER.log(Level.FINE, "Found custom setting \"{0}\".", setting.group(1));
						// Only one leading and one trailing quote are removed, e.g. "\"fast\""
						// becomes fast.
						options.set(setting.group(1), setting.group(2).replaceAll("^\"|\"$", ""));
					} else {
						currentSettingVal = options.get(setting.group(1));
						// The old value is captured before set so the log line can show what was
						// overwritten.
						String valS = String.valueOf(currentSettingVal);
						// A key whose current value is null is treated like a string setting.
						if(options.get(setting.group(1)) == null || (currentSettingVal instanceof String))
							options.set(setting.group(1), setting.group(2).replaceAll("^\"|\"$", ""));
						else if((currentSettingVal instanceof Float) || (currentSettingVal instanceof Double))
							options.set(setting.group(1), Double.parseDouble(setting.group(2)));
						else if(currentSettingVal instanceof Integer)
							options.set(setting.group(1), Integer.parseInt(setting.group(2)));
						else if(currentSettingVal instanceof Short)
							options.set(setting.group(1), Short.parseShort(setting.group(2)));
						else if(currentSettingVal instanceof Boolean)
							options.set(setting.group(1), Boolean.valueOf(setting.group(2)));
						else if(currentSettingVal instanceof java.io.File)
							options.set(setting.group(1), java.nio.file.Paths.get(fileName).toAbsolutePath().getParent().resolve(setting.group(2)).toFile());
						else
	                        LOGGER.log(Level.WARNING, "Unsupported setting type \"{0}\".", setting.group(1));
	                    LOGGER.log(Level.INFO, "Setting \"{0}={1}\"\n\toverwritten with value \"{2}\".", new String[]{setting.group(1), valS, setting.group(2)});
					}
				}
				if(scp.hasNext()) {
                    // Leftover tokens are joined without separators in the warning.
                    LOGGER.log(Level.WARNING, "When parsing settings, YAP ignored: \n\"{0}\"", scp.tokens().reduce(String::concat).orElse(""));
				}
				result = removeMatchedResult(text, mr);
				scp.close();
                LOGGER.log(Level.FINE, "Parsed settings from file \"{0}\"", fileName);
				settingsFile = fileName;
			} // process settings spec.
		}
		sc.close();

		return result;
	}
	
	
	/**
	 * Repeatedly finds the next assignment in the text (optional-value form for an Enumeration),
	 * hands it to parseParameter and cuts it out, then rescans the shortened text with a fresh
	 * Scanner; it returns what is left when nothing more matches or the text is blank.
	 * findWithinHorizon ignores the delimiter, so matches are found anywhere in the text.
	 */
	private String parseList(String input, yap.model.expression.Node target, String delimiter) {		
		String text = input;
		String token;
		
		while(!text.isBlank()) {			
			Scanner sc = new Scanner(text).useDelimiter(delimiter);
			token = sc.findWithinHorizon(
					(target instanceof yap.model.expression.Enumeration) ? optionalAssignment : assignment,
					0);
			if(null == token) {
				sc.close();
				break;
			} else {
				text = removeMatchedResult(text, parseParameter(sc, target));
			}
			sc.close();
		}
		
		return text;
	}

	
	/**
	 * Stores the Scanner's last match on target and returns the match so the caller can cut it
	 * out. An Enumeration gets a literal with an ordinal; any other node gets a Value that is a
	 * number, an interval or a string.
	 */
	private static MatchResult parseParameter(Scanner sc, yap.model.expression.Node target) {
		// have found identifier-value pair already and let Scanner continue from there
		MatchResult parsed = sc.match();
		
		if(target instanceof yap.model.expression.Enumeration) {
			final int assignedInt;
			// Without an explicit ordinal, the literal gets target.attributeCount(). A reused ordinal
			// is warned about but still added.
			if(parsed.group(3) != null) {
				assignedInt = Integer.parseInt(parsed.group(3));
			} else {
				// The fallback ordinal is the number of attributes the enumeration holds at this
				// point.
				assignedInt = target.attributeCount();
			}
			if(target.hasValue(assignedInt)) {
                LOGGER.log(Level.WARNING, "Enumeration \"{0}\" is not a bijection.", parsed.group(1));
			}
			target.putAttribute(parsed.group(1), assignedInt);
		} else {
			// A null target fails the instanceof test above, so it reaches this branch and throws
			// here.
			if(null == target)
				throw new java.lang.NullPointerException("Null pointer to ParametricElement in ModelParser::parseParameter.");
			try {
				// The number form is tried first, e.g. "speed = 2.5" gives 2.5; the interval and
				// string forms are only consulted when parsing as double fails.
				yap.model.graph.Value parameter = new yap.model.graph.Value(parsed.group(1), PropertyItem.NUMBER, Double.parseDouble(parsed.group(2)));
				target.putValue(parsed.group(1), parameter);
			} catch(NumberFormatException nfe) {
				// With both bounds present the value becomes a left-closed interval, e.g. bounds 1
				// and 4 give [1, 4).
				if(parsed.group(4) != null && parsed.group(6) != null) {
					yap.model.graph.Value parameter = new yap.model.graph.Value(
										parsed.group(1), PropertyItem.NUMBER,
										new yap.matrix.Interval(Float.parseFloat(parsed.group(4)),
																Float.parseFloat(parsed.group(6)),
																IntervalBracket.LEFT_CLOSED)
										);
					target.putValue(parsed.group(1), parameter);				
				} else {
					// Every double quote in the value is removed, not only the outer ones.
					yap.model.graph.Value parameter = new yap.model.graph.Value(parsed.group(1), PropertyItem.STRING, parsed.group(2).replaceAll("\"", ""));
					target.putValue(parsed.group(1), parameter);
				}
			}
		}
		
		return parsed;
	}	


	/**
	 * Parses the first factor model block into factors of the activity and returns the text
	 * without it. The model name defaults to the activity id. Each ';'-separated segment that
	 * matches factorSpec becomes one factor: its first token is the id, a fixed chain of
	 * sub-parsers each cuts its keyword out of the segment, leftover "name = value" pairs become
	 * attributes, and anything still left is reported.
	 */
	private String parseFactorModelText(String text, boolean included, yap.model.graph.Registry activity) {
		String result = text;
		Scanner sc = new Scanner(text);
		
		if(null != sc.findWithinHorizon(factorModel, 0)) {
			MatchResult mr;
			mr = sc.match();
			String factorModelName;

			if(mr.group(3) == null) {
                factorModelName = activity.getId();
			} else {
				factorModelName = mr.group(3);
			}
			
			if(!included && !factorModelName.equals(activity.getId())) {
                LOGGER.log(Level.INFO, "Factor model \"{0}\" by default associated with activity \"{1}\".", new Object[]{factorModelName, activity.getId()});
			}

			if(mr.group(4) != null) {
				// --- found factor model spec. ---
				yap.model.events.CriticalEvent target = null;
				Scanner scf = new Scanner(mr.group(4)).useDelimiter("\\s*;\\s*");
				// Iteration ends at the first segment that does not match factorSpec.
				while(scf.hasNext(factorSpec)) {
					// -- factor spec. loop --
					String segment = scf.next(factorSpec);
					Scanner sca = new Scanner(segment);
					// All later edits go through activity.getFactor(target), so they land on the
					// instance the activity holds for this id, including one created earlier by
					// another factor's reference.
					target = new yap.model.events.CriticalEvent(sca.next());
					
					activity.addFactor(target);					
					activity.getFactor(target).initialise();
					// Removes the id token so no sub-parser mistakes it for a keyword or
					// parameter.
					segment = removeMatched(segment, sca);
					sca.close();					
					
					segment = parseAlias(segment, activity.getFactor(target));
					segment = parseDescription(segment, activity.getFactor(target));
					// Each parseNodeArgs call removes only the first occurrence of its keyword, so
					// a keyword repeated within one segment ends up in the leftover warning.
					segment = parseNodeArgs(segment, new RequiresAction(this, activity, activity.getFactor(target), PatternKeywords.REQUIRES));
					segment = parseNodeArgs(segment, new ExcludesAction(this, activity, activity.getFactor(target), PatternKeywords.REQUIRES_MIT));
					segment = parseNodeArgs(segment, new ChildAction(this, activity, activity.getFactor(target), PatternKeywords.REQUIRES_OCC));
					segment = parseNodeArgs(segment, new ConflictAction(this, activity, activity.getFactor(target), PatternKeywords.REQUIRES_INACT));
					segment = parseExcludes(segment, activity.getFactor(target), activity);
					segment = parseNodeArgs(segment, new ImpliesAction(this, activity, activity.getFactor(target), PatternKeywords.CAUSES));
					segment = parseNodeArgs(segment, new CausesAction(this, activity, activity.getFactor(target), PatternKeywords.MIT_CAUSES_MIT));
					segment = parseNodeArgs(segment, new ProvidesAction(this, activity, activity.getFactor(target), PatternKeywords.PERMITS));
					segment = parseRequiresNOf(segment, activity.getFactor(target), activity);
					segment = parsePrevents(segment, activity.getFactor(target), activity);
					segment = parsePreventsMit(segment, activity.getFactor(target), activity);
					segment = parseMitPreventsMit(segment, activity.getFactor(target), activity);
					
					Scanner scfa = new Scanner(segment);
					// Only the first guard is taken; group 2 holds the guard expression.
					if(null != scfa.findWithinHorizon(guard, 0)) {
						MatchResult mrg;
						mrg = scfa.match();
						activity.getFactor(target).setGuard(mrg.group(2));
						segment = removeMatched(segment, scfa);
					}
					scfa.close();
					
					segment = parseDetectedBy(segment, activity.getFactor(target));
					segment = parseMitigate(segment, activity.getFactor(target));
					segment = parseResume(segment, activity.getFactor(target));
					segment = parseAlleviate(segment, activity.getFactor(target));
					segment = parseImpact(segment, activity.getFactor(target));

					Scanner sd = new Scanner(segment);
					// The direct marker carries no arguments; its presence alone marks the factor.
					if(null != sd.findWithinHorizon(direct, 0)) {
						activity.getFactor(target).markDirect();
						segment = removeMatched(segment, sd);
					}
					sd.close();					
					
					segment = parseOffRepair(segment, activity.getFactor(target), activity);
					
					Scanner sf = new Scanner(segment);
					if(null != sf.findWithinHorizon(finalKeyword, 0)) {
						activity.getFactor(target).markFinal();
						segment = removeMatched(segment, sf);
					}
					sf.close();					
					
					Scanner sa = new Scanner(segment);
					if(null != sa.findWithinHorizon(accident, 0)) {
						activity.getFactor(target).markAccident();
						segment = removeMatched(segment, sa);
					}
					sa.close();
					
					// Runs after all keyword parsers so only plain "name = value" pairs remain to
					// become attributes of the factor.
					segment = parseList(segment, activity.getFactor(target), "\\s+");
					
					if(!segment.trim().isEmpty()) {
                        LOGGER.log(Level.WARNING, "Parsing of factor \"{0}\" in activity \"{1}\" left out: \"{2}\"", new Object[]{activity.getFactor(target).getId(), activity.getId(), segment.trim()});
					}
					
					activity.addFactor(activity.getFactor(target));

					// -- [end] factor spec. loop --
				}
				scf.close();
			} // process factor model spec.

			// The whole block is cut out whether or not it had a body.
			result = removeMatchedResult(text, mr);
			sc.close();
		} else if(!included) {
            LOGGER.log(Level.FINE, "No factor model directly associated with activity \"{0}\".", activity.getId());
		}
		
		return result;
	}


	/**
	 * Returns a sorted copy; the map itself is not reordered.
	 */
	public final List<yap.model.events.CriticalEvent> getSortedFactorSpecs() {
		List<yap.model.events.CriticalEvent> ca = new ArrayList<>(factorSpecs.values());
		ca.sort( new yap.util.EntityNameComparator() );
		return ca;
	}


	public final Map getFactorSpecMap() {
		return factorSpecs;
	}


    /**
     * Sorted copy that keeps only mishaps: the predicate returns true, and so removes, every
     * factor that is not a mishap.
     */
    public final List<yap.model.events.CriticalEvent> getActiveFactorSpecs() {
        List<yap.model.events.CriticalEvent> ca = new ArrayList<>(factorSpecs.values());
        ca.sort(new yap.util.EntityNameComparator());
        ca.removeIf(cr -> {
            if (cr.isMishap() == true) return false;
            return true;
        });
        return ca;
    }


	/**
	 * Handles one keyword of the form "keyword(a, b)" or "keyword(*)", matched case-insensitively
	 * using the target's condition text. A lone "*" calls apply() without an argument; otherwise
	 * each listed name becomes a factor added to the owner and passed to apply. Only the first
	 * occurrence is handled and cut from the text.
	 */
	private String parseNodeArgs(String text, yap.util.Node target) {
		try(Scanner sc = new Scanner(text)) {
			String result;
			
			// The argument list may hold word characters, spaces and punctuation except braces,
			// pipe, parentheses, asterisk and caret, or a single asterisk with optional spaces
			// around it.
			Pattern pattern = Pattern.compile("((?i)" + target.getCondition() + ")" + "\\s*\\(([\\w\\s\\p{Punct}&&[^{}\\|\\(\\)\\*^]]+|\\s*\\*\\s*)\\)");
			
			if((result = sc.findWithinHorizon(pattern, 0)) != null) {
				MatchResult mr = sc.match();
				
				if("*".equals(mr.group(2))) {
					target.apply();
				} else {
					
					try(Scanner scp = new Scanner(mr.group(2)).useDelimiter("\\s*,\\s*")) {
						// Reading stops at the first name that does not match the token pattern.
						while(scp.hasNext(token)) {
							yap.model.events.CriticalEvent actual = new yap.model.events.CriticalEvent(scp.next());
							
							target.getOwner().addFactor(actual); // need to add any potentially unknown items
							target.apply(actual);
						}
					}
				}
				
				// sc.match() still refers to the keyword match, because the argument list was read
				// by a separate Scanner.
				text = removeMatched(text, sc);
			}
		}
		
		return text;
	}
	
	
	/**
	 * Parses an N-of requirement: each listed factor is linked as a requirement in both
	 * directions, then the lower bound (group 2) and optional upper bound (group 5, default the
	 * requirement count) are clamped into the range from 0 to the number of requirements. The
	 * count is taken after the list is added, so it includes requirements the factor already had.
	 * E.g. a lower bound of 3 with two requirements becomes 2, and an upper bound of 5 with two
	 * requirements becomes 2.
	 */
	private String parseRequiresNOf(String text, yap.model.events.CriticalEvent target, yap.model.graph.Registry activity) {
		String next = text;
		Scanner sc = new Scanner(next);
		if(null != sc.findWithinHorizon(nOrGuard, 0)) {
			MatchResult mr = sc.match();
			Scanner scp = new Scanner(mr.group(3)).useDelimiter("\\s*,\\s*");
			while(scp.hasNext()) {
				yap.model.events.CriticalEvent actual = new yap.model.events.CriticalEvent(scp.next());
				
				activity.addFactor(actual);
				target.addRequirement(activity.getFactor(actual));
				activity.getFactor(actual).addRequirer(target);
			}
			scp.close();
			int firstThreshold = Integer.parseInt(mr.group(2));
			int secondThreshold = target.getRequirements().size();
			if(mr.group(5) != null) secondThreshold = Integer.parseInt(mr.group(5));
			
			if(firstThreshold < 0) {
				firstThreshold = 0;
                LOGGER.log(Level.WARNING, "Lower threshold of N-Or-Guard for \"{0}\" is below lower bound (0), hence, set to {1}.", new Object[]{target.getId(), 0});
			} else if(firstThreshold > target.getRequirements().size()) {
				firstThreshold = target.getRequirements().size();
                LOGGER.log(Level.WARNING, "Lower threshold of N-Or-Guard for \"{0}\" is beyond upper bound ({1}), hence, set to {2}.", new Object[]{target.getId(), target.getRequirements().size(), firstThreshold});
			}
			if(secondThreshold < 0) {
				secondThreshold = 0;
                LOGGER.log(Level.WARNING, "Upper threshold of N-Or-Guard for \"{0}\" is below lower bound (0), hence, set to {1}.", new Object[]{target.getId(), 0});
			} else if(secondThreshold > target.getRequirements().size()) {
				secondThreshold = target.getRequirements().size();
                LOGGER.log(Level.WARNING, "Upper threshold of N-Or-Guard for \"{0}\" is beyond upper bound ({1}), hence, set to {2}.", new Object[]{target.getId(), target.getRequirements().size(), secondThreshold});
			} else if(secondThreshold < firstThreshold) {
				secondThreshold = firstThreshold;
                LOGGER.log(Level.WARNING, "Upper threshold of N-Or-Guard for \"{0}\" is below lower threshold ({1}), hence, set to {2}.", new Object[]{target.getId(), firstThreshold, firstThreshold});
			}
			// Both bounds are stored as short after clamping.
			target.setThresholds((short)firstThreshold, (short)secondThreshold);
			next = removeMatched(next, sc);
		}
		sc.close();
		
		return next;
	}
	

	
	/**
	 * Links each listed factor both ways: the target is prevented by it and it records the target
	 * in the reverse relation; only the first block in the segment is handled.
	 */
	private String parsePrevents(String text, yap.model.events.CriticalEvent target, yap.model.graph.Registry activity) {
		String next = text;
		Scanner sc = new Scanner(next);
		if(null != sc.findWithinHorizon(prevents, 0)) {
			MatchResult mr = sc.match();
			Scanner scp = new Scanner(mr.group(2)).useDelimiter("\\s*,\\s*");
			while(scp.hasNext()) {
				yap.model.events.CriticalEvent actual = new yap.model.events.CriticalEvent(scp.next());
				
				activity.addFactor(actual);
				target.addPreventedBy(activity.getFactor(actual));
				activity.getFactor(actual).addPreventsBy(target);
			}
			scp.close();
			next = removeMatched(next, sc);
		}
		sc.close();
		
		return next;
	}


	/**
	 * Same shape as parsePrevents, for the relation that prevents mitigation.
	 */
	private String parsePreventsMit(String text, yap.model.events.CriticalEvent target, yap.model.graph.Registry activity) {
		String next = text;
		Scanner sc = new Scanner(next);
		if(null != sc.findWithinHorizon(preventsMit, 0)) {
			MatchResult mr = sc.match();
			Scanner scp = new Scanner(mr.group(2)).useDelimiter("\\s*,\\s*");
			while(scp.hasNext()) {
				yap.model.events.CriticalEvent actual = new yap.model.events.CriticalEvent(scp.next());
				
				activity.addFactor(actual);
				target.addPreventsMitigation(activity.getFactor(actual));
				activity.getFactor(actual).addPreventsMitigationBy(target);
			}
			scp.close();
			next = removeMatched(next, sc);
		}
		sc.close();
		
		return next;
	}


	/**
	 * Same shape as parsePrevents, for the relation where a mitigation prevents another
	 * mitigation.
	 */
	private String parseMitPreventsMit(String text, yap.model.events.CriticalEvent target, yap.model.graph.Registry activity) {
		String next = text;
		Scanner sc = new Scanner(next);
		if(null != sc.findWithinHorizon(mitPreventsMit, 0)) {
			MatchResult mr = sc.match();
			Scanner scp = new Scanner(mr.group(2)).useDelimiter("\\s*,\\s*");
			while(scp.hasNext()) {
				yap.model.events.CriticalEvent actual = new yap.model.events.CriticalEvent(scp.next());
				
				activity.addFactor(actual);
				target.addMitPreventsMitigation(activity.getFactor(actual));
				activity.getFactor(actual).addMitPreventsMitigationBy(target);
			}
			scp.close();
			next = removeMatched(next, sc);
		}
		sc.close();
		
		return next;
	}
	

	/**
	 * Reads one qualified name from the Scanner into the queued event. A prefix in group 1 or 2
	 * sets the action type through ActionType.valueOf, which needs an exact constant name; an
	 * unknown name is logged and the type is left as it was. A mode label in group 3 is stored on
	 * the event; without one the event is taken out of the queue and will not be dispatched.
	 */
	private void parseActionRef(Scanner sc, yap.util.Event targetEvent) {
		sc.next(qualifiedName);
		MatchResult mr = sc.match();
		String label = null;
		
		if(mr.group(1) != null) {
			label = mr.group(1);
		} else if(mr.group(2) != null) {
			label = mr.group(2);
		}
		
		try {
			if(label != null) targetEvent.setType(ActionType.valueOf(label));
		} catch(IllegalArgumentException iae) {
            LOGGER.log(Level.WARNING, "Ignoring unsupported action type for: {0}", mr.group());
		}
		
		if(mr.group(3) != null) {
			targetEvent.setLabel(mr.group(3));
			
			// Only informational: the mode may still be declared by a later file before the
			// references are dispatched.
			if(!modes.containsKey(mr.group(3)))
                LOGGER.log(Level.INFO, "Dangling mode reference to \"{0}\".", mr.group(3));
		} else if(!modeRefs.remove(targetEvent)) {
            LOGGER.log(Level.WARNING, "Tried to remove non-existing reference \"{0}\".", targetEvent.getId());
		}
	}


	/**
	 * Creates a reference event and queues it for dispatch in parse; when the set already holds an
	 * equal event the new one is not stored, a warning is logged, and it is still returned.
	 */
	private yap.util.Event addModeReference(ElementKind type,
			String label, Object owner, Class itemClass, ModelExporter visitee) {
		yap.util.Event newME = new yap.util.Event(type, label, owner, itemClass, visitee);
		if(!modeRefs.add(newME))
            LOGGER.log(Level.WARNING, "Mode reference \"{0}\" has been lost.", newME.getId());
		
		return newME;
	}
	
	
	/**
	 * The label built from "ref@" and nextId() is a placeholder; parseActionRef replaces it with
	 * the real mode label when one is given.
	 */
	private yap.util.Event addModeReferenceAuto(ElementKind type,
			Object owner, Class itemClass, ModelExporter visitee) {
		return addModeReference(type, "ref@" + nextId(), owner, itemClass, visitee);
	}
	
	
	/**
	 * Handles one detectedBy reference. The event is queued before the name is read because
	 * parseActionRef fills in that event; if the argument is not a qualified name the text is
	 * logged and the event stays queued with its placeholder label. IllegalStateException, which
	 * Scanner.match throws when no match is available, is logged instead of propagated.
	 */
	private String parseDetectedBy(String text, yap.model.events.CriticalEvent target) {
		String next = text;
		Scanner sc = new Scanner(next);

		try {
			if(null != sc.findWithinHorizon(detectedBy, 0)) {
				MatchResult mr = sc.match();
				if(mr.group(2) != null) {
					DetectorSetter detectorSetter = new DetectorSetter(this);
					yap.util.Event newME = addModeReferenceAuto(ActionType.ENDANGER, target, yap.model.graph.Transition.class, detectorSetter);
					Scanner scp = new Scanner(mr.group(2));
					if(scp.hasNext(qualifiedName)) {
						parseActionRef(scp, newME);
					} else {
						// in case we're not parsing a qualified name
                        readRemainder(scp, "Ignored ill-formed embodiment specification(s)");
                    }
					scp.close();
					next = removeMatched(next, sc);
				}
			}
		} catch(IllegalStateException ise) {
            LOGGER.log(Level.WARNING, "Ignored ill-formed 'detectedBy' specification in: {0}", text);
		}
		sc.close();
		
		return next;
	}


	/**
	 * Creates one queued mitigation reference for each qualified name in the comma list; anything
	 * after the last valid name is logged and the block is cut out either way.
	 */
	private String parseMitigate(String text, yap.model.events.CriticalEvent target) {
		String next = text;
		Scanner sc = new Scanner(next);

		if(null != sc.findWithinHorizon(mitigatedBy, 0)) {
			MatchResult mr = sc.match();
			Scanner scp = new Scanner(mr.group(2)).useDelimiter("\\s*,\\s*");

			while(scp.hasNext(qualifiedName)) {
				MitigationSetter mitigationSetter = new MitigationSetter(this, target);
				yap.util.Event newME = addModeReferenceAuto(ActionType.MITIGATE, target, yap.model.events.Mitigation.class, mitigationSetter);
				parseActionRef(scp, newME);
			}
			
            readRemainder(scp, "Ignored ill-formed embodiment specification(s)");
            
			scp.close();
			next = removeMatched(next, sc);
		}

		sc.close();
		
		return next;
	}


	/**
	 * Same shape as parseMitigate, creating resumption references.
	 */
	private String parseResume(String text, yap.model.events.CriticalEvent target) {
		String next = text;
		Scanner sc = new Scanner(next);

		if(null != sc.findWithinHorizon(resumedBy, 0)) {
			MatchResult mr = sc.match();
			Scanner scp = new Scanner(mr.group(2)).useDelimiter("\\s*,\\s*");

			while(scp.hasNext(qualifiedName)) {
				ResumptionVisitor resumptionSetter = new ResumptionVisitor(this, target);
				yap.util.Event newME = addModeReferenceAuto(ActionType.RESUME, target, yap.model.events.Mitigation.class, resumptionSetter);
				parseActionRef(scp, newME);
			}
			
            readRemainder(scp, "Ignored ill-formed embodiment specification(s)");
            
			scp.close();
			next = removeMatched(next, sc);
		}

		sc.close();
		
		return next;
	}
	

	/**
	 * Same shape as parseMitigate, creating alleviation references; parse later warns for mishaps
	 * whose alleviations are empty.
	 */
	private String parseAlleviate(String text, yap.model.events.CriticalEvent target) {
		String next = text;
		Scanner sc = new Scanner(next);

		if(null != sc.findWithinHorizon(alleviatedBy, 0)) {
			MatchResult mr = sc.match();
			Scanner scp = new Scanner(mr.group(2)).useDelimiter("\\s*,\\s*");

			while(scp.hasNext(qualifiedName)) {
				AlleviationVisitor alleviationSetter = new AlleviationVisitor(this, target);
				yap.util.Event newME = addModeReferenceAuto(ActionType.ALLEVIATE, target, yap.model.events.Mitigation.class, alleviationSetter);
				parseActionRef(scp, newME);
			}
			
            readRemainder(scp, "Ignored ill-formed embodiment specification(s)");
            
			scp.close();
			next = removeMatched(next, sc);
		}

		sc.close();
		
		return next;
	}


	/**
	 * Creates one queued reference per impact item; its label is the asset name and its "sev"
	 * parameter is a severity interval, defaulting to [0, 0) when no range is given or the range
	 * is malformed.
	 */
	private String parseImpact(String text, yap.model.events.CriticalEvent target) {
		String next = text;
		Scanner sc = new Scanner(next);

		if(null != sc.findWithinHorizon(impacts, 0)) {
			MatchResult mr = sc.match();
			Scanner scp = new Scanner(mr.group(2)).useDelimiter("\\s*,\\s*");
			
			while(scp.hasNext(impactItem)) {
				AssetVisitor impactSetter = new AssetVisitor(this);
				yap.util.Event newME = addModeReferenceAuto(ActionType.UNDEFINED, target, yap.model.events.Cost.class, impactSetter);
				scp.next(impactItem);
				// Reusing mr is harmless for the final cut, which reads sc.match() instead.
				mr = scp.match();
				yap.matrix.Interval severity = new yap.matrix.Interval((float)0, (float)0, IntervalBracket.LEFT_CLOSED);
				final String label = mr.group(1);
				newME.setLabel(label);
				// Only logged at FINE level, because the asset may still be declared by a later
				// file before dispatch.
				if(!items.containsKey(label) || !(items.get(label) instanceof yap.model.events.Cost)) {
                    LOGGER.log(Level.FINE, "Dangling asset reference to \"{0}\".", label);
				}
				
				if(mr.group(2) != null) {
					String range = mr.group(2);
					
					Scanner scf;
					
					scf = new Scanner(range);
					
					scf.next(numberRange);
					
					mr = scf.match();
					
					yap.matrix.Interval parameter = new yap.matrix.Interval((float)0, (float)0, IntervalBracket.LEFT_CLOSED);
					
					if(mr.group(1) != null && mr.group(2) != null) {
						parameter = new yap.matrix.Interval(Float.parseFloat(mr.group(1)),
								 Float.parseFloat(mr.group(3)), IntervalBracket.LEFT_CLOSED);
					} else {
                        LOGGER.log(Level.WARNING, "Malformed interval \"{0}\". Using default [0,0).", mr.group(0));
					}

					severity = parameter;
				}

				newME.setParameter("sev", severity);
			}
			
            readRemainder(scp, "Ignored ill-formed impact specification(s)");
            
			scp.close();
			next = removeMatched(next, sc);
		}

		sc.close();
		
		return next;
	}


	/**
	 * Finds the activity block and returns the activity the file's content belongs to: with no
	 * given activity it creates or reuses the registry named in the block (default: the file name
	 * without ".yap") and makes it main; otherwise it uses the given one. The block's
	 * ';'-separated entries set parameters, follow includes, successors and enables recursively,
	 * store an initial state or a note, and warn on anything else. The activity block is not cut
	 * from the text.
	 */
	private yap.model.graph.Registry parseActivity(
			String text,
			boolean included,
			yap.model.graph.Registry activity,
			String fileName,
            yap.model.graph.Registry parentActivity) {
		String next = text;
		// Every occurrence of ".yap" is removed, e.g. "lift.yap" gives "lift".
		String activityName = fileName.replace(".yap", "");
		String situation = null;
		Scanner sc = new Scanner(next);
		if(null == sc.findWithinHorizon(process, 0)) {
            LOGGER.log(Level.INFO, "Activity not specified in \"{0}\", creating defaults. (Do not use \'-./\\{}()\"\' or white-space in identifiers!)", fileName);
		} else {
			MatchResult mr = sc.match();
			
			if(null != mr.group(2)) activityName = mr.group(2);
			situation = mr.group(3);
		}
		
		yap.model.graph.Registry target = null;
		
		if(activity == null) {
			if(!activities.containsKey(activityName)) {
				activities.put(activityName, new yap.model.graph.Registry(activityName));
			}			
			target = (yap.model.graph.Registry) activities.get(activityName);
			mainActivity = target;
		} else {
			target = activity;
		}
		// A file is parsed into an activity only once, so files that include each other stop.
		if(!included) includedFiles.add(target.getId() + ":" + fileName.replace(".yap", ""));
		
		if(situation != null) {
			// --- found situation spec. ---			
			final Scanner situationScanner = new Scanner(situation).useDelimiter("\\s*;\\s*");
			while(situationScanner.hasNext()) {
				
				if(situationScanner.hasNext(assignment)) {
					situationScanner.next(assignment);
					
					parseParameter(situationScanner, target);
				} else if(situationScanner.hasNext(include)) {
					situationScanner.next(include);
					MatchResult mr = situationScanner.match();
					// With nested includes the parent is the registry named by the enclosing
					// include: main M includes A and A includes B, so A's parent is M and B's
					// parent is A, while both files' content goes into M.
					activities.putIfAbsent(mr.group(2), new yap.model.graph.Registry(mr.group(2))); 
					if(parentActivity != null) {
						((yap.model.graph.Registry) activities.get(mr.group(2))).setParentActivity(parentActivity);
					} else {
						((yap.model.graph.Registry) activities.get(mr.group(2))).setParentActivity(target);
					}
					// The "target:name" key lets a file be included at most once per activity; its
					// content is parsed into target, not into the included registry.
					if(includedFiles.add(target.getId() + ":" + mr.group(2)))
						parseFile(modelDir + mr.group(2) + ".yap", true, target, (yap.model.graph.Registry) activities.get(mr.group(2)));
				} else if(situationScanner.hasNext(successor)) {
					situationScanner.next(successor);
					MatchResult mr = situationScanner.match();
					
					// A successor is parsed as its own activity only when its name is first seen,
					// so successor cycles stop; a registry already created by an include is not
					// parsed again here.
					if(!activities.containsKey(mr.group(2))) {
						activities.put(mr.group(2), new yap.model.graph.Registry(mr.group(2)));
						parseFile(modelDir + mr.group(2) + ".yap", false, (yap.model.graph.Registry) activities.get(mr.group(2)), null);
					}
					target.addSubActivity((yap.model.graph.Registry) activities.get(mr.group(2)));
				} else if(!included && situationScanner.hasNext(enable)) {
					situationScanner.next(enable);
					MatchResult mr = situationScanner.match();
					
					if(!activities.containsKey(mr.group(2))) {
						activities.put(mr.group(2), new yap.model.graph.Registry(mr.group(2)));
						parseFile(modelDir + mr.group(2) + ".yap", false, (yap.model.graph.Registry) activities.get(mr.group(2)), null);
					}
					target.addSubActivity((yap.model.graph.Registry) activities.get(mr.group(2)));					
				} else if(situationScanner.hasNext(initialState)) {
					situationScanner.next(initialState);
					MatchResult mr = situationScanner.match();	
					// Stored as a string setting; parse reads it back under MDL_INITIAL_STATE once
					// all files are loaded.
					options.set(ModelConstants.MDL_INITIAL_STATE.toString(), mr.group(2));
				} else if(situationScanner.hasNext(description)) {
					situationScanner.next(description);
					MatchResult mr = situationScanner.match();
					target.setNote(mr.group(2));
				} else {
                    // catch some of the errors that stem from forgetting the ';'
                    String token = situationScanner.next();
                    if(!token.isBlank()) LOGGER.log(Level.WARNING, "Unknown fragment \"{0}\" found in activity \"{1}\". Please, check for missing semi-colons!", new Object[]{token, target.getId()});
                }
			} // end loop over situation definitions
			situationScanner.close();
		} // process situation spec.
		sc.close();
		return target;
	}
	
	
	/**
	 * Attaches the activity to the shared control loop and parses the first control loop block,
	 * returning the text without it. The block can rename the loop, and its ';'-separated entries
	 * add controller parameters, modes or functions, and items or assets with their details. The
	 * loop and controller are created on first use, so every activity shares them.
	 */
	private String parseControlLoop(String text, boolean included, yap.model.graph.Registry activity, String fileName) {
		String next = text;
		Scanner sc = new Scanner(next);
		
		// "UNIDENTIFIED" also marks, below, that no file has declared a loop yet.
		if(controlLoop == null) controlLoop = new yap.model.graph.PlantSystem("UNIDENTIFIED");
		activity.setControlLoop(controlLoop);
		if(controller == null) controller = new yap.model.graph.Transition(ItemType.CONTROLLER.getId());
		
		if(null != sc.findWithinHorizon(controlLoopSpec, 0)) {
			MatchResult mr;
			mr = sc.match();
			
			if(mr.group(2) != null) {
				controlLoop.setLabel(mr.group(2));				
				controlLoop.setName(mr.group(2));
			}
			
			if(!included) {
				if(mr.group(4) == null) {
                    LOGGER.log(Level.INFO, "Identified control loop \"{0}\" for activity \"{1}\".", new Object[]{controlLoop.getId(), activity.getId()});
				} else if(!mr.group(4).equals(activity.getId())) {
                    LOGGER.log(Level.WARNING, "Control loop \"{0}\" is meant for different activity \"{1}\".", new Object[]{controlLoop.getId(), activity.getId()});
				}
			}
			// The loop is registered as an item and the controller as a mode under the same id, so
			// partOf references can name the loop.
			items.put(controlLoop.getId(), controlLoop);
			modes.put(controlLoop.getId(), controller);			
			
			if(mr.group(5) != null) {	
				// --- found control loop spec. ---
				yap.model.graph.Transition target = null;
				final Scanner controlLoopScanner = new Scanner(mr.group(5)).useDelimiter("\\s*;\\s*");
				String segment;
				
				while(controlLoopScanner.hasNext()) {
					
					if(controlLoopScanner.hasNext(assignment)) {
						controlLoopScanner.next(assignment);
						
						parseParameter(controlLoopScanner, controller);
						
					} else if(controlLoopScanner.hasNext(modeDecl)) {
						controlLoopScanner.next(modeDecl);
						MatchResult modeMatch = controlLoopScanner.match();
						
						// A "function" declaration, matched case-insensitively, creates a
						// DefaultArc; any other declaration creates a plain Transition.
						yap.model.graph.Transition modeCreation = "function".equalsIgnoreCase(modeMatch.group(1)) ? new yap.model.graph.DefaultArc(modeMatch.group(2)) : new yap.model.graph.Transition(modeMatch.group(2));
						// The first object for an id is kept, e.g. a DefaultArc created earlier by
						// hasFunction; the details below are applied to the stored object.
						modes.putIfAbsent(modeCreation.getId(), modeCreation);
						target = (yap.model.graph.Transition) modes.get(modeCreation.getId());
						
						// Details are read only when the declaration has a body.
						if(modeMatch.group(4) != null) {
							segment = modeMatch.group(3);
							
							segment = parseAlias(segment, target);
							segment = parseDescription(segment, target);
							// parseType runs before parseLink because parseLink needs the role's
							// super type when it queues an unresolved parent reference.
							segment = parseType(segment, target);
							segment = parseLink(segment, target);
		
							Scanner sce = new Scanner(segment);
							if(null != sce.findWithinHorizon(tertiary, 0)) {
								MatchResult mre;
								mre = sce.match();
								target.setModeLabel( mre.group(2) );
								segment = removeMatched(segment, sce);
							}
							sce.close();

							sce = new Scanner(segment);
							if(null != sce.findWithinHorizon(pre, 0)) {
								MatchResult mre;
								mre = sce.match();
								target.setPrecondition( mre.group(2) );
								segment = removeMatched(segment, sce);
							}
							sce.close();
							
							sce = new Scanner(segment);
							if(null != sce.findWithinHorizon(inv, 0)) {
								MatchResult mre;
								mre = sce.match();
								target.setOutput( mre.group(2) );
								segment = removeMatched(segment, sce);
							}
							sce.close();
							
							sce = new Scanner(segment);
							if(null != sce.findWithinHorizon(post, 0)) {
								MatchResult mre;
								mre = sce.match();
								target.setPostcondition( mre.group(2) );
								segment = removeMatched(segment, sce);
							}
							sce.close();

							sce = new Scanner(segment);
							if(null != sce.findWithinHorizon(guard, 0)) {
								MatchResult mre;
								mre = sce.match();
								target.setInput( mre.group(2) );
								segment = removeMatched(segment, sce);
							}
							sce.close();

							sce = new Scanner(segment);
							if(null != sce.findWithinHorizon(targetOrFilter, 0)) {
								MatchResult mre;
								mre = sce.match();
								// The filter list is read as "name = value" pairs; separators left
								// over are ignored when checking for unparsed content.
								if(!parseList(mre.group(2), target, "\\s*,\\s*").replaceAll("\\s*,\\s*", "").isBlank())
                                    LOGGER.log(Level.WARNING, "Ignored content \"{0}\" in minpost directive.", segment);
								segment = removeMatchedResult(segment, mre);
							}
							sce.close();
							
							sce = new Scanner(segment);
							if(null != sce.findWithinHorizon(update, 0)) {
								MatchResult mre;
								mre = sce.match();
								target.setDelay( mre.group(2) );
								segment = removeMatched(segment, sce);
							}
							sce.close();

							// Runs after the other clauses; without an activatedBy clause the mode
							// is attached to the control loop.
							segment = parseActivatedBy(segment, target);
							
							// Remaining "name = value" pairs become attributes of the mode.
							segment = parseList(segment, target, "\\s+");
							
							if(!segment.trim().isEmpty()) {
                                LOGGER.log(Level.WARNING, "Parsing of mode \"{0}\" left out: \"{1}\"", new Object[]{target.getId(), segment.trim()});
							}							
						}

					} else if(controlLoopScanner.hasNext(itemDecl)) {
						controlLoopScanner.next(itemDecl);
						MatchResult itemMatch = controlLoopScanner.match();

						yap.model.graph.Place itemCreation = null;
						
						// A declaration whose keyword contains "asset" creates a Cost; any other
						// creates a plain Place.
						if(itemMatch.group(1) != null && itemMatch.group(1).contains("asset")) {
							itemCreation = new yap.model.events.Cost(itemMatch.group(2));
						} else {
							itemCreation = new yap.model.graph.Place(itemMatch.group(2), (byte) 0);
						}
						// The first object for an id is kept, so an item created earlier, e.g.
						// implicitly by activatedBy or poweredBy, receives these details.
						items.putIfAbsent(itemCreation.getId(), itemCreation);

						yap.model.graph.Place item = (yap.model.graph.Place) items.get(itemCreation.getId());
						
						if(itemMatch.group(4) != null) {
							segment = itemMatch.group(4);
							
							segment = parseAlias(segment, item);
							segment = parseDescription(segment, item);
							segment = parseType(segment, item);
							segment = parseLink(segment, item);
							segment = parseItemChildren(segment, item);
							segment = parseItemLinks(segment, item);
							
							segment = parseList(segment, item, "\\s+");
							
							// An asset's "value" attribute becomes its weight and is then removed
							// from its attributes, e.g. "value = 3" gives weight 3.0.
							if(item instanceof yap.model.events.Cost && item.hasKey("value")) {	
								((yap.model.events.Cost)item).setWeight((Double) ((yap.model.graph.Value) item.lookupValue("value")).getValue() );
								item.getAttributes().remove("value");
							}
							
							if(!segment.trim().isEmpty()) {
                                LOGGER.log(Level.WARNING, "Parsing of item \"{0}\" left out: \"{1}\"", new Object[]{item.getId(), segment.trim()});
							}
						}

					}
					else {
                        String token = controlLoopScanner.next();
                        if(!token.isBlank()) LOGGER.log(Level.WARNING, "Found unknown fragment \"{0}\" in control loop spec.", token);
                    }
				} // [end] control loop spec. loop
				
				controlLoopScanner.close();
				
			} else {
                LOGGER.log(Level.FINE, "Empty control loop spec. in file \"{0}\".", fileName);
			} // process control loop spec.
			
			next = removeMatchedResult(next, mr);
			sc.close();
		} else if(!included && controlLoop.getId().equals("UNIDENTIFIED")) {
            LOGGER.log(Level.INFO, "Control loop not specified in file \"{0}\". Using loop \"{1}\".", new Object[]{fileName, "UNIDENTIFIED"});
		}
		
		return next;
	}
	
	
	/**
	 * Takes the first alias clause as the entity's label and cuts it out.
	 */
	private String parseAlias(String text, yap.model.expression.NamedEntity obj) {
		String next = text;
		Scanner sc = new Scanner(text);
		if(null != sc.findWithinHorizon(alias, 0)) {
			MatchResult mr = sc.match();
			obj.setLabel(mr.group(2));
			next = removeMatched(next, sc);
		}
		sc.close();
		
		return next;
	}
	
	
	/**
	 * Takes the first description clause as the entity's note and cuts it out.
	 */
	private String parseDescription(String text, yap.model.expression.NamedEntity obj) {
		String next = text;
		Scanner sc = new Scanner(text);
		if(null != sc.findWithinHorizon(description, 0)) {
			MatchResult mr = sc.match();
			obj.setNote(mr.group(2));
			next = removeMatched(next, sc);
		}
		sc.close();
		
		return next;
	}

	
	/**
	 * Sets a node's parent from a partOf clause: an item looks its parent up among items, a mode
	 * among modes, and a known parent is linked in both directions. An unknown parent name is
	 * queued as a reference for dispatch later. Without the clause, items hang under the control
	 * loop and modes under the controller; a node that is neither keeps the clause in its text.
	 */
	private String parseLink(String text, yap.model.expression.Node target) {
		String next = text;
		
		Scanner sc = new Scanner(next);
		if(null != sc.findWithinHorizon(partOf, 0)) {
			MatchResult match = sc.match();
			if(target instanceof yap.model.graph.Place) {
				if(items.containsKey(match.group(2))) {
					((yap.model.graph.Place) items.get(match.group(2))).addChild(target);
					target.setParent((yap.model.expression.Node) items.get(match.group(2)));
				} else {
					final ItemReferenceVisitor nodeVisitor = new ItemReferenceVisitor(this);
					addModeReference(target.getRole().getSuperType(), match.group(2), target, yap.model.graph.Place.class, nodeVisitor);
				}
			
				next = removeMatched(next, sc);
			} else if(target instanceof yap.model.graph.Transition) {
				if(modes.containsKey(match.group(2))) {
					((yap.model.graph.Transition) modes.get(match.group(2))).addChild(target);
					target.setParent((yap.model.expression.Node) modes.get(match.group(2)));
				} else {
					final ModeReferenceVisitor modeReferenceVisitor = new ModeReferenceVisitor(this);
					addModeReference(target.getRole().getSuperType(), match.group(2), target, yap.model.graph.Transition.class, modeReferenceVisitor);
				}
				next = removeMatched(next, sc);				
			}
		} else if(target instanceof yap.model.graph.Place) {
			controlLoop.addChild(target);
			target.setParent(controlLoop);
		} else if(target instanceof yap.model.graph.Transition) {
			controller.addChild(target);
			target.setParent(controller);
		}
		
		sc.close();
		
		return next;
	}
	
	
	/**
	 * Clears the factor's earlier includes first, so the last offRepair clause wins; each listed
	 * name adds that factor, and "*" includes all. A clause without a list only clears.
	 */
	private String parseOffRepair(String text, yap.model.events.CriticalEvent target, yap.model.graph.Registry activity) {
		String next = text;
		Scanner sc = new Scanner(next);
		
		if(null != sc.findWithinHorizon(offRepair, 0)) {
			target.clearIncludes();
			MatchResult mr = sc.match();
			
			if(mr.group(3) != null) {
				Scanner scp = new Scanner(mr.group(3)).useDelimiter("\\s*,\\s*");
				while(scp.hasNext()) {
					String name = scp.next();
					
					if("*".equals(name)) {
						target.includeAll();
					} else {
						yap.model.events.CriticalEvent actual = new yap.model.events.CriticalEvent(name);
						
						activity.addFactor(actual);
						target.addInclude(activity.getFactor(actual));
					}
					
				}
				scp.close();
			}
			
			next = removeMatched(next, sc);
		}
		sc.close();		
		
		return next;
	}
	
	
	/**
	 * Listed factors are linked in both directions: req excludes each one and each records req as
	 * excluding it.
	 */
	private String parseExcludes(String text, yap.model.events.CriticalEvent req, yap.model.graph.Registry activity) {
		String next = text;
		Scanner sc = new Scanner(next);
		if(null != sc.findWithinHorizon(excludes, 0)) {
			MatchResult mr = sc.match();
			// A lone "*" is recorded as a wildcard and expanded later by resolveWildcards against all other
			// factors.
			if("*".equals(mr.group(2))) {
				req.setWildcard(PatternKeywords.EXCLUDES);
			} else {
				Scanner scp = new Scanner(mr.group(2)).useDelimiter("\\s*,\\s*");
				while(scp.hasNext()) {
					yap.model.events.CriticalEvent actual = new yap.model.events.CriticalEvent(scp.next());
					
					activity.addFactor(actual);
					
					req.addExcludes(activity.getFactor(actual));
					activity.getFactor(actual).addExcludedBy(req);
				}
				scp.close();
			}
			next = removeMatched(next, sc);
		}
		sc.close();
		
		return next;
	}

	
	/**
	 * For each name in the hasFunction list, a DefaultArc placeholder is stored unless a mode with
	 * that id already exists; the stored mode and the item are then linked both ways.
	 */
	private String parseItemLinks(String text, yap.model.graph.Place target) {
		String next = text;
		Scanner sc = new Scanner(next);
		if(null != sc.findWithinHorizon(hasFunction, 0)) {
			MatchResult mr = sc.match();
			Scanner scp = new Scanner(mr.group(2)).useDelimiter("\\s*,\\s*");
			while(scp.hasNext()) {
				yap.model.graph.Arc temp = new yap.model.graph.DefaultArc( scp.next() );
				modes.putIfAbsent(temp.getId(), temp);
				((yap.model.graph.Transition) modes.get(temp.getId())).addItem(target);
				target.addArc((yap.model.graph.Arc) modes.get(temp.getId()));
			}
			scp.close();
			next = removeMatched(next, sc);
		}
		sc.close();	
		
		return next;
	}
	
	
	/**
	 * For each name in the poweredBy list, a plain Place is created unless the item exists; it
	 * becomes a child of target with target as parent.
	 */
	private String parseItemChildren(String text, yap.model.graph.Place target) {
		String next = text;
		Scanner sc = new Scanner(next);
		if(null != sc.findWithinHorizon(poweredBy, 0)) {
			MatchResult mr = sc.match();
			Scanner scp = new Scanner(mr.group(2)).useDelimiter("\\s*,\\s*");
			while(scp.hasNext()) {
				yap.model.graph.Place temp = new yap.model.graph.Place( scp.next(), (byte) 0 );
				items.putIfAbsent(temp.getId(), temp);
				((yap.model.graph.Place) items.get(temp.getId())).setParent(target);
				target.addChild((yap.model.graph.Place) items.get(temp.getId()) );
			}
			scp.close();
			next = removeMatched(next, sc);
		}
		sc.close();
		
		return next;
	}



	/**
	 * Sets the role from a type clause: ItemType for items, ActionType for modes, both by exact
	 * constant name. An unsupported name throws IOException, which aborts the whole parse. An item
	 * typed CONTROLLER gives the controller mode its id and becomes the controller's item.
	 */
	@SneakyThrows
	private String parseType(String text, yap.model.expression.Node target) {
		
		String next = text;
		Scanner sc = new Scanner(next);

		if(null != sc.findWithinHorizon(roleType, 0)) {
			MatchResult mr = sc.match();
			try {
				if(target instanceof yap.model.graph.Place) {
					target.setRole( ItemType.valueOf(mr.group(2)) );
					if(target.getRole() == ItemType.CONTROLLER) {
						controller.setId(target.getId());
						controller.addItem((yap.model.graph.Place) target);
					}
				} else if(target instanceof yap.model.graph.Transition) {
					target.setRole( ActionType.valueOf(mr.group(2)) );
				}
				next = removeMatched(next, sc);
			} catch(IllegalArgumentException iae) {
				throw new IOException("Role/type \"" + mr.group(2) + "\" not supported.");
			}
		}
		sc.close();
		
		return next;
	}
	
	
	/**
	 * Starts every factor of the activity as INACTIVE, then applies comma-separated "id:phase"
	 * entries through FactorPhase.parse. Any failure, such as an id that is not a factor (null
	 * lookup) or an entry without a colon, is logged and that entry skipped. The facts are sorted
	 * by name and stored as the activity's risk model.
	 */
	private static void parseInitialState(yap.model.graph.Registry activity, String state) {
       	Map facts = new HashMap();
        for(yap.model.events.CriticalEvent mf : (Collection<yap.model.events.CriticalEvent>) activity.getFactors().values())
            facts.put( mf.getId(), new yap.model.events.Fact( mf, yap.model.events.FactorPhase.INACTIVE) );
        
        Scanner stateScanner = new Scanner(state).useDelimiter("\\s*,\\s*");
        String[] tempTokens;
        
        while (stateScanner.hasNext()) {
            tempTokens = stateScanner.next().split(":");
            try {
                ((yap.model.events.Fact) facts.get(tempTokens[0]))
                    .setState(yap.model.events.FactorPhase.parse(tempTokens[1]));
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Factor \"{0}\" ignored in initial state \"{1}\" of activity \"{2}\".", new Object[]{tempTokens[0], state, activity.getId()});
            }
        }
        stateScanner.close();
        List candidateFacts = new ArrayList(facts.values());
        candidateFacts.sort( new yap.util.ItemNameComparator() );
        activity.setRiskModel(new yap.model.events.RiskModel(candidateFacts));
	}
	
	
	/**
	 * Cuts the Scanner's last match out of target; the Scanner must have read exactly this string
	 * from its start so the offsets line up, e.g. removing "requires(b)" from "a requires(b) c"
	 * gives "a  c".
	 */
	private static String removeMatched(String target, Scanner sc) {
		return target.substring(0, sc.match().start()) +
				target.substring(sc.match().end());
	}
	
	
	/**
	 * Same cut, using offsets from a MatchResult taken over the same string.
	 */
	private static String removeMatchedResult(String target, MatchResult mr) {
		return target.substring(0, mr.start()) +
				target.substring(mr.end());
	}
	
	
	// resolves wildcard constraints against all other factors of the activity
	private static void resolveWildcards(yap.model.graph.Registry activity) {
		for(yap.model.events.CriticalEvent seed : (Collection<yap.model.events.CriticalEvent>) activity.getFactors().values()) {
			// A new set per factor, because the factor itself has to be removed from it.
			final Set candidates = new HashSet(activity.getFactors().values());
			candidates.remove(seed);
			for(PatternKeywords key : (Iterable<PatternKeywords>) seed.getConstraintKinds()) {
				switch(key) {
				case REQUIRES:
					seed.requireAll(candidates);
					for(yap.model.events.CriticalEvent candidate : (Set<yap.model.events.CriticalEvent>) candidates)
						candidate.addRequiredBy(seed);
					break;
				case EXCLUDES:
					seed.excludeAll(candidates);
					break;
				default:   
                    LOGGER.log(Level.WARNING, "Wildcard not supported for \"{0}\" constraint.", key.toString());
				}
			}
		}
		
	}
	
	
	/**
	 * Handles every matrix block: a "distances" block (case-insensitive) is parsed with Double
	 * entries and stored mirrored under the matrix id, a "weights" block is parsed with String
	 * entries and stored or merged under its name, and any other kind is cut out unused. Any error
	 * becomes an IOException naming the matrix.
	 */
	private String parseMatrices(String text) throws IOException {
		String next = text;
		Matcher m = matrixDecl.matcher(next);
		
		while(m.find()) {
			try {
				if(m.group(1).toLowerCase().equals("distances")) {
					yap.matrix.Matrix nm = yap.matrix.Matrix.parse(Double.class, m.group(2), m.group(3));
					distances.put(nm.getId() ,(nm.mirror(
							false, false, (yap.matrix.MatrixView) nm.getOperations().get("neg"))));
				} else if(m.group(1).toLowerCase().equals("weights")) {
					yap.matrix.Matrix nm = yap.matrix.Matrix.parse(String.class, m.group(2), m.group(3));
					if(weights.get(m.group(2)) != null) {
						weights.put(m.group(2), ((yap.matrix.Matrix) weights.get(m.group(2))).merge(nm, false));
					}
					else weights.put(m.group(2), nm);
				}
			} catch(Exception err) {
				throw new IOException("Matrix " + m.group(2) + " could not be created. " + err.getMessage() );
			}
			next = removeMatchedResult(next, m);
			// A new Matcher is needed after each cut because the text and its offsets have
			// changed.
			m = matrixDecl.matcher(next);
		}
        
		return next;
	}
	
	
	/**
	 * Parses every enumeration block by handing its comma list to parseList, then cuts the block
	 * out and restarts matching on the shortened text. Separators left over are ignored when
	 * checking for unparsed content; any error becomes an IOException naming the enumeration.
	 */
	@SneakyThrows
	private String parseEnums(String text) {
		String next = text;
		Matcher m = enumDecl.matcher(next);
		
		while(m.find()) {
			try {
				yap.model.expression.Enumeration enumeration = new yap.model.expression.Enumeration( m.group(2) );
				// Enumerations go into the global ExpressionStore, which is shared by all files; a
				// second block of the same name adds its literals to the stored enumeration.
				yap.model.expression.ExpressionStore.getEnumerations().putIfAbsent(m.group(2), enumeration);
				enumeration = yap.model.expression.ExpressionStore.getEnumerations().get(m.group(2));
				
				String leftOver = parseList(m.group(3), enumeration, "\\s*,\\s*");
				
				if(!leftOver.replaceAll("\\s*,\\s*", "").isBlank())
                    LOGGER.log(Level.WARNING, "Parsing enumeration left out \"{0}\".", leftOver);
				
			} catch(Exception err) {
				throw new IOException("Enum " + m.group(2) + " could not be created. " + err.getMessage() );
			}
			next = removeMatchedResult(next, m);
			m = enumDecl.matcher(next);
		}
        
		return next;
	}
	
	
	/**
	 * Attaches the item named in an activatedBy clause to the mode, creating a plain Place when
	 * the name is unknown; without the clause the control loop is attached instead. A clause whose
	 * name group is empty leaves the text and the mode unchanged.
	 */
	private String parseActivatedBy(String text, yap.model.graph.Transition target) {
		String next = text;
		Scanner sc = new Scanner(next);
		
		try {
			if(null != sc.findWithinHorizon(embodiedBy, 0)) {
				MatchResult mr;
				mr = sc.match();
				if(mr.group(2) != null) {
					if(!items.containsKey(mr.group(2))) {
						items.putIfAbsent(mr.group(2), new yap.model.graph.Place(mr.group(2), (byte) 0));
                        LOGGER.log(Level.FINE, "Implicit creation of item \"{0}\".", mr.group(2));
					}
					
					target.addItem((yap.model.graph.Place) items.get(mr.group(2)));
					next = removeMatched(next, sc);
				}
			} else {
				target.addItem(controlLoop);
			}
		} catch(IllegalStateException ise) {
            LOGGER.log(Level.WARNING, "Ignored ill-formed \"activatedBy\" specification in: {0}", text);
		}
		sc.close();
		
		return next;
	}

	
	/**
	 * Returns the rest of the Scanner's input; blank rest yields "" and no log, and otherwise the
	 * rest is logged with the message unless the message is blank.
	 */
	private static String readRemainder(Scanner sc, String message) {
		String remainder = null;
		if((remainder = sc.findWithinHorizon(anyText, 0)) == null || remainder.isBlank()) {
			remainder = "";
		} else if(!message.isBlank()) {
            LOGGER.log(Level.WARNING, message + ": {0}", remainder);
        }

		return remainder;
	}
	
	
	/**
	 * The required version from the settings must be a prefix of the built-in version string, e.g.
	 * "0.8" passes while "0.9" does not. With FORCE set a mismatch is only logged; otherwise
	 * IllegalCallerException stops the run.
	 */
	public static void checkVersion() {
		if(!"0.8.1+20220513".startsWith((String) options.get(ModelConstants.MDL_REQUIRED_VER))) {
			if(options.isSettingEqual(ModelConstants.FORCE, Boolean.TRUE)) {
                LOGGER.log(Level.WARNING, "Forced to ignore version \"{0}\" required by model.", options.get(ModelConstants.MDL_REQUIRED_VER));
			} else {
				throw new IllegalCallerException("YAP's version 0.8.1+20220513 is incompatible with version " + (String) options.get(ModelConstants.MDL_REQUIRED_VER) +
						" required by the input file(s). Stopping here.");
			}
		}
	}
	
}
