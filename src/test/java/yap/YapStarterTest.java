/*
 * Checks the command-line front end through YapRun. Help, version and docs exit with code 0 and
 * print to standard output. Each argument error exits with code 1, prints its message and the help
 * hint to standard error, and leaves standard output empty. A help request after an error still
 * prints both the error and the usage to standard output.
 */
package yap;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J1: help, version, docs and the command-line rules that CommandLineParser checks. */
class YapStarterTest {

    @TempDir
    Path dir;

    @Test
    void helpVersionAndDocsExitNormally() throws Exception {
        YapRun help = YapRun.run(dir, "--help");
        assertEquals(0, help.exit);
        assertTrue(help.out.contains("Usage: yapp -m FILE"));
        assertTrue(help.out.contains("-s, --synthesise ACTION"));
        assertTrue(help.out.contains("[controller, testrefmod, platformcode, trajectory, all, no]"));
        YapRun version = YapRun.run(dir, "--version");
        assertEquals(0, version.exit);
        assertTrue(version.out.startsWith("0.8.1+20220513"));
        YapRun docs = YapRun.run(dir, "--gendocs");
        assertEquals(0, docs.exit);
        assertTrue(docs.out.contains("Examples:"));
        assertTrue(docs.out.contains("CC BY-NC-SA 4.0"));
    }

    @Test
    void argumentErrorsAreReportedWithTheHelpHint() throws Exception {
        // The first element is the expected message and the rest are the arguments, so the first
        // row runs YAP with none.
        String[][] cases = {
            {"Missing command line arguments"},
            {"Unknown command line parameter: -q", "-q"},
            {"Missing values for option: -m", "-m"},
            {"No command directive chosen.", "-m", "Welding.yap"},
            {"Invalid parameter value \"bogus\" for option \"-s\"", "-m", "Welding.yap", "-s", "bogus"},
            {"Invalid parameter value \"PRISM\" for option \"-f\"", "-m", "Welding.yap", "-s", "controller", "-f", "PRISM"},
            {"Config file not specified.", "-s", "controller"},
            {"Config file not existing: nope.yap", "-m", "nope.yap", "-s", "no"},
        };
        for (String[] c : cases) {
            // Strips the message, leaving an empty array for the first case.
            String[] args = java.util.Arrays.copyOfRange(c, 1, c.length);
            YapRun run = YapRun.run(dir, args);
            assertEquals(1, run.exit, c[0]);
            assertTrue(run.err.contains(c[0]), run.err);
            assertTrue(run.err.contains("Use --help to get more information"), run.err);
            assertTrue(run.out.isEmpty());
        }
    }

    @Test
    void helpOverridesAnEarlierError() throws Exception {
        // -x alone would be an error, but the later -h turns the run into help with exit code 0.
        YapRun run = YapRun.run(dir, "-x", "-h");
        assertEquals(0, run.exit);
        assertTrue(run.out.contains("Unknown command line parameter: -x"));
        assertTrue(run.out.contains("Usage: yapp -m FILE"));
    }
}
