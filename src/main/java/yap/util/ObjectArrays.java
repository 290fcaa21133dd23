package yap.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import yap.matrix.Matrix;
import yap.matrix.TupleSpace;

/**
 * Utility class operating on different object types.
 */
public class ObjectArrays {
    /**
     * Estimates approximate current memory usage and formats it properly.
     *
     * @return a {@link String} object.
     */
    public static String memoryUsage() {
        Runtime runtime = Runtime.getRuntime();
        // Used heap is allocated memory minus its free part, a snapshot that shifts with every
        // garbage collection.
        long size = runtime.totalMemory() - runtime.freeMemory();
        // Integer division truncates the MiB figure, e.g. 3,000,000 bytes shows as 2 MiB.
        return "Memory usage: " + size + " bytes / " + size / (1024 * 1024) + " MiB";
    }

    /**
     * Ensures the parent directory of a file reference exists, creating all directories recursively if necessary.
     *
     * @param ref Reference of a file
     * @throws java.io.IOException if the parent directory did not exist and could not be created
     */
    public static void ensureParentDirectory(File ref) throws IOException {
        File directory;
        // A bare file name has no parent, so nothing is created and no error is raised.
        if ((directory = ref.getParentFile()) != null && !directory.exists()) {
            // mkdirs creates every missing ancestor; false means at least one directory could not
            // be made.
            if (!directory.mkdirs())
                throw new IOException("Directories necessary to store output could not be created.");
        }
    }

    /**
     * Checks whether a file exists, is no directory and can be read.
     *
     * @param ref a {@link File} object.
     * @return a boolean.
     */
    public static boolean isReadableFile(File ref) {
        // The blank check rejects an empty or whitespace-only path before any file-system call.
        return !ref.getPath().isBlank() && ref.exists() && !ref.isDirectory() && ref.canRead();
    }

    /**
     * Ensuring that each line of the input is only set once.
     *
     * @param text Input multi-line string
     * @return Updated input with unique lines
     */
    public static String dedupeLines(String text) {
        String result = "";
        Scanner sc = new Scanner(text);
        Set<String> lines = new HashSet<>();
        String line;
        while (sc.hasNextLine()) {
            line = sc.nextLine();
            // Set.add returns false for a line already seen, so only its first occurrence is kept,
            // in input order.
            if (lines.add(line))
                result += line + "\n";
        }
        // Every kept line ends with "\n", including the last, e.g. "a\nb\na" becomes "a\nb\n";
        // empty input gives "".
        return result;
    }

    /**
     * Wraps multiline strings via a line length delimiter to a new line.
     *
     * @param text Input multi-line string
     * @param width Line length delimiter
     * @param margin Prefix for each copied line
     * @param lineSep Symbol or string that ends a line
     * @return Updated input with line length delimiters
     */
    public static String wrapLines(String text, int width, String margin, String lineSep) {
        StringBuilder res = new StringBuilder(text);

        // replace the last blank within reach of the current position by a line break
        int pos = 0, start = 0;
        // pos points at the last break inserted, start at the text after it and its margin, so
        // blanks of earlier lines or of the margin are never taken. Example "aaa bbb ccc" with
        // width 5: blanks at 3 and 7 become breaks, giving "aaa", "bbb", "ccc". Line breaks
        // already in text are not counted.
        while (pos + width < res.length() && (pos = res.lastIndexOf(" ", pos + width)) >= start) {
            res.replace(pos, pos + 1, lineSep + margin);
            start = pos + lineSep.length() + margin.length();
        }
        return res.toString();
    }

    /**
     * Wraps multiline strings at 60 characters per line.
     *
     * @param text Input multi-line string
     * @param width Line length delimiter (not used, 60 is applied)
     * @param margin Prefix for each copied line
     * @return Updated input with line length delimiters
     */
    public static String wrapText(String text, int width, String margin) {
        return wrapLines(text, 60, margin, System.lineSeparator());
    }

    /**
     * Pads lines via a padding string.
     *
     * @param text Input multi-line string
     * @param extent Number of paddings to add (positive) or to remove at most (negative)
     * @param margin Padding string
     * @return Updated input with adapted padding
     */
    public static String indentLines(String text, byte extent, String margin) {
        String res = "";

        // read input text into individual lines
        BufferedReader br = new BufferedReader(new StringReader(text));
        String line;
        Matcher m;
        try {
            line = br.readLine();
            while (line != null) {
                // Positive extent prepends margin extent times, e.g. 2 with "  " adds four spaces.
                if (extent > 0)
                    res += margin.repeat(extent) + line + System.lineSeparator();
                else if (extent < 0) {
                    // margin goes into the regex quoted, so "." or "*" match only themselves;
                    // one to -extent leading margins are stripped, and lines without one stay
                    // unchanged.
                    m = Pattern.compile("^(" + Pattern.quote(margin) + "){1," + (-extent) + "}(.*)$").matcher(line);
                    if (m.lookingAt())
                        res += m.group(2);
                    else
                        res += line;
                    res += System.lineSeparator();
                } else
                    res += line + System.lineSeparator();
                line = br.readLine();
            }
        } catch (IOException ex) {
            // keep the lines read so far
        }
        // Every line, including the last, ends with System.lineSeparator, even when the input had
        // no trailing break.
        return res;
    }

    /**
     * Converts a string to its lower-case spelling with subsequent capitalization of the first character.
     *
     * @param text a {@link String} object.
     * @return a {@link String} object.
     */
    public static String capitalize(String text) { return text.substring(0, 1).toUpperCase() + text.substring(1).toLowerCase(); }

    /**
     * Generates a string array holding the String representation of the input objects.
     *
     * @param input a {@link Object} object.
     * @return an array of {@link String} objects.
     */
    public static String[] toStrings(Object[] input) {
        // Each element's toString is called, so a null element throws NullPointerException.
        return Arrays.stream(input).map(x -> x.toString()).toArray(String[]::new);
    }

    /**
     * Checks whether a map holds a non-blank value for the given key.
     *
     * @param in a {@link Map} object.
     * @param key a {@link Object} object.
     * @return a boolean.
     */
    public static boolean hasValue(Map in, Object key) {
        // containsKey comes first because get alone cannot tell a missing key from a key mapped to
        // null.
        if (in.containsKey(key)) {
            // Strings are tested directly; null counts as blank; any other value is judged by the
            // text of its toString.
            if (in.get(key) instanceof String) {
                if (((String)in.get(key)).isBlank())
                    return false;
            } else if (in.get(key) == null || in.get(key).toString().isBlank())
                return false;
            return true;
        }
        return false;
    }

    /**
     * Determines all combinations of the given size out of a set of entries.
     *
     * @param domain Set of entries to determine all combinations for
     * @param k Combination size
     * @return Set of all combinations
     */
    public static <E> Set<Set<E>> combinations(Set<E> domain, int k) {
        Set<Set<E>> combinations = new HashSet<>();

        // A k of 0 or less is treated like 1, giving one singleton per entry.
        if (k <= 1) {
            for (E entry : domain) {
                HashSet<E> singleton = new HashSet<>();
                singleton.add(entry);
                combinations.add(singleton);
            }
        } else {
            // Each (k-1)-combination is extended by every entry not yet in it; the set of sets
            // drops repeats, e.g. {a,b} from {a}+b and {b}+a.
            for (Set<E> comb: combinations(domain, k - 1)) {
                Set<E> remaining = new HashSet<>(domain);
                remaining.removeAll(comb);
                // When k exceeds the domain size, no entries remain at the last step and the
                // result is empty.
                for (E entry : remaining) {
                    HashSet<E> extended = new HashSet<>(comb);
                    extended.add(entry);
                    combinations.add(extended);
                }
            }
        }

        return combinations;
    }

    /**
     * Checks two values for equality within a small tolerance.
     *
     * @param a a {@link Float} object.
     * @param b a {@link Float} object.
     * @return a boolean.
     */
    public static boolean nearlyEqual(Float a, Float b) {
        // The tolerance is absolute, independent of magnitude; unboxing a null argument throws
        // NullPointerException.
        return Math.abs(a - b) < 1e-05;
    }

    /** Tuple space of the simulation model. */
    private TupleSpace model;

    /** Simulation model settings. */
    private Matrix settings;

    /**
     * <p>Constructor for ObjectArrays.</p>
     *
     * @param model a {@link TupleSpace} object.
     * @param settings a {@link Matrix} object.
     */
    public ObjectArrays(TupleSpace model, Matrix settings) {
        // model is null when the instance comes from the settings-only constructor.
        this.model = model;
        this.settings = settings;
    }

    /**
     * <p>Constructor for ObjectArrays.</p>
     *
     * @param settings a {@link Matrix} object.
     */
    public ObjectArrays(Matrix settings) { this(null, settings); }

    /**
     * <p>Getter for the field <code>model</code>.</p>
     *
     * @return a {@link TupleSpace} object.
     */
    public TupleSpace getModel() { return model; }

    /**
     * <p>Getter for the field <code>settings</code>.</p>
     *
     * @return a {@link Matrix} object.
     */
    public Matrix getSettings() { return settings; }
}
