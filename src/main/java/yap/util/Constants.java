package yap.util;

import java.io.File;

/**
 * Constants shared across the program.
 */
public interface Constants {
    /**
     * Target location for output.
     */
    public final static String OUTPUT_DIR = initOutputDir();

    /**
     * Initializes the output location.
     *
     * @return a {@link String} object.
     */
    static String initOutputDir() {
        // Interface fields are implicitly static and final, so OUTPUT_DIR takes this return value
        // once, when Constants is initialised, and cannot be reassigned.
        return new StringBuilder("output")
            .append(File.separator).toString();
    }

    /**
     * Default `null` value for String array types.
     */
    public final static String[] NO_STRINGS = null;

    /**
     * Location of the log file.
     */
    public final static String DEFAULT_LOG_FILE = System.getProperty("user.home") + File.separator + ".yap" + File.separator + "yap.log";

    /**
     * Content of the default parse invocation when there is no valid input file.
     */
    public final static String MODEL_TEMPLATE =
        String.join(System.lineSeparator(),
                    "//<%YAP#TYPES%>",
                    "//<%YAP#EVOLVABLES%>",
                    "//<%YAP#EVOLVABLES_DPS%>",
                    "//<%YAP#PREDICATES%>",
                    "//<%YAP#LABELS%>",
                    "module xxx\n//<%YAP#PHASEVAR%>\n//<%YAP#MODULEHOOK(xxx)%>\nendmodule",
                    "//<%YAP#CONTROLLER%>",
                    "//<%YAP#REWARDS%>",
                    "//<%YAP#TRAJECTORY%>");
}
