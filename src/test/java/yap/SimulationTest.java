/*
 * Runs the simulator with -S initial or random through YapRun and checks the Graphviz risk space,
 * the statistics, the minimal cut sequences and the messages in the log. The last test parses
 * every edge of a two-factor model with a regular expression and checks each edge against the
 * explorer's rules for endangering, mitigating, resuming and mishaps.
 */
package yap;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J15-J17: simulating the risk space and following the log, and the explorer's rules. */
class SimulationTest {

    /**
     * Each test gets its own folder, so the numbered dot files of the random run cannot collide
     * with other tests.
     */
    @TempDir
    Path dir;

    @Test
    void initialSimulationRendersTheRiskSpace() throws Exception {
        // --stats adds the counts of hazards, states and transitions to the dot output on standard
        // output.
        YapRun run = YapRun.run(dir, "-m", "Welding.yap", "-S", "initial", "--stats");
        assertEquals(0, run.exit);
        assertTrue(run.out.contains("\t# Hazards:\t5\n\t# States:\t90\n\t# Transitions:\t146\n"));
        assertTrue(run.out.contains("digraph RiskSpace {"));
        // Splitting on the node-declaration pattern gives one more piece than there are matches,
        // so 90 pieces plus one means 90 nodes, matching the state count above.
        assertEquals(90, run.out.split("\n\t\"\\w+\" \\[label=").length - 1);
        // With -o the graph goes to the file and standard output stays empty.
        YapRun toFile = YapRun.run(dir, "-m", "Welding.yap", "-S", "initial", "-o", "out/r.dot");
        assertEquals("", toFile.out);
        assertTrue(toFile.file("out/r.dot").startsWith("digraph RiskSpace {"));
    }

    @Test
    void minimalCutSequencesEndInAMishap() throws Exception {
        YapRun run = YapRun.run(dir, "-m", "Welding.yap", "-S", "initial", "--mincs");
        assertEquals(0, run.exit);
        // Each mishap heads its list of comma-separated event sequences, each ending with a
        // semicolon.
        assertTrue(run.out.contains("... to mishap/TLE 'fHRclose':\neHRclose,fHRclose;\n"), run.out);
        assertTrue(run.out.contains("Found 16 sequence(s)."));
    }

    @Test
    void repairLeavesAFinalFactorActive() throws Exception {
        // In the expected edge Alpha goes from 4 to 0 while Gamma stays at 1, and no edge from
        // that state may clear both factors.
        YapRun run = YapRun.run(dir, "-m", "RepairFinal.yap", "-S", "initial");
        assertEquals(0, run.exit);
        assertTrue(run.out.contains("\"Gamma1Alpha4\" -> \"Gamma1Alpha0\" [label=\"p^{Alpha}\"];"), run.out);
        assertFalse(run.out.contains("\"Gamma1Alpha4\" -> \"Gamma0Alpha0\""), run.out);
    }

    @Test
    void activityWithoutFactorsIsNotSimulated() throws Exception {
        // A model whose activity has no factors produces no graph, only a log message.
        YapRun run = YapRun.run(dir, "-m", "Empty.yap", "-S", "initial");
        assertEquals(0, run.exit);
        assertEquals("", run.out);
        assertTrue(run.log().contains("No hazard(s) registered for Empty."));
    }

    @Test
    void randomRunRendersEachStepUntilNoSuccessorIsLeft() throws Exception {
        // Each simulation step gets its own dot file in the -o folder, named from the model name,
        // the step number and a second name.
        YapRun run = YapRun.run(dir, "-m", "Welding.yap", "-S", "random", "-o", "out/r.dot", "-L", "follow");
        assertEquals(0, run.exit);
        assertTrue(run.file("out/Welding-1-Welding.dot").startsWith("digraph RiskSpace {"));
        // the successor starts in a state drawn at random
        assertTrue(run.file("out/Welding-2-Handover.dot").matches("(?s)digraph RiskSpace \\{\n\tnode \\[shape=box\\];\n\t\"HRcoll[01]\".*"));
        assertTrue(run.log().contains("Simulation stopped due to lack of successor situations."));
        // the log is still printed after the run, so standard output stays open
        assertTrue(run.out.contains("-S random -o out/r.dot -L follow"));
        // An -o path without a folder must put the step files in the run folder and must not
        // create a file named null.
        YapRun bare = YapRun.run(dir, "-m", "Welding.yap", "-S", "random", "-o", "r.dot");
        assertEquals(0, bare.exit);
        assertTrue(Files.exists(dir.resolve("Welding-1-Welding.dot")));
        assertTrue(Files.notExists(dir.resolve("null")));
    }

    @Test
    void followPrintsThisRunsLog() throws Exception {
        // -s no runs no synthesis, but the model is still read and its warnings are logged.
        YapRun run = YapRun.run(dir, "-m", "Welding.yap", "-s", "no", "-L", "follow");
        assertEquals(0, run.exit);
        assertTrue(run.out.contains("INFO   | Arguments:\n  -m Welding.yap -s no -L follow"), run.out);
        assertTrue(run.out.contains("Dangling mode reference to \"stop\"."));
    }

    @Test
    void explorerEndangersMitigatesAndResumesByTheRules() throws Exception {
        YapRun run = YapRun.run(dir, "-m", "Pair.yap", "-S", "initial");
        assertEquals(0, run.exit);
        // Groups 1 and 2 are the source phase digits of Alpha and Beta, groups 3 and 4 the target
        // digits, group 5 the kind letter and group 6 the factor name.
        Matcher edge = Pattern.compile("\"Alpha(\\d)Beta(\\d)\" -> \"Alpha(\\d)Beta(\\d)\" \\[label=\"(\\w)\\^\\{(\\w+)\\}\"\\];").matcher(run.out);
        int edges = 0;
        while (edge.find()) {
            edges++;
            // Each state becomes two digits with Alpha first. For example, "Alpha1Beta0" ->
            // "Alpha1Beta1" with label e^{Beta} gives from 10, to 11 and kind e.
            String from = edge.group(1) + edge.group(2), to = edge.group(3) + edge.group(4), kind = edge.group(5);
            switch (kind) {
            // The Beta edge above passes because Alpha is 1 in the source and the target is
            // Alpha's digit followed by 1. An Alpha endangerment needs only Alpha to reach 1 with
            // Beta unchanged.
            case "e": // one factor activates; Beta requires Alpha to be active
                assertTrue(edge.group(6).equals("Beta") ? from.charAt(0) == '1' && to.equals(from.charAt(0) + "1")
                        : to.equals("1" + from.charAt(1)), edge.group());
                break;
            // Digit 1 of the named factor becomes 4.
            case "m": // an active factor is mitigated
                assertTrue(edge.group(6).equals("Alpha") ? from.charAt(0) == '1' && to.charAt(0) == '4'
                        : from.charAt(1) == '1' && to.charAt(1) == '4', edge.group());
                break;
            // Digit 4 of the named factor becomes 0.
            case "r": // a mitigated factor is resumed to inactive
                assertTrue(edge.group(6).equals("Alpha") ? from.charAt(0) == '4' && to.charAt(0) == '0'
                        : from.charAt(1) == '4' && to.charAt(1) == '0', edge.group());
                break;
            // Only the presence of phase 6 somewhere in the target is checked.
            case "f": // an active factor becomes a mishap
                assertTrue(to.contains("6"), edge.group());
                break;
            // Any other kind letter fails the test.
            default:
                fail(edge.group());
            }
        }
        // Only edges matching the pattern are counted, so an edge with a different label shape
        // would change this total.
        assertEquals(21, edges);
        assertFalse(run.out.contains("\"Alpha0Beta0\" -> \"Alpha0Beta1\""), "Beta must not activate before Alpha");
    }
}
