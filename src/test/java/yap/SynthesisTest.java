/*
 * Checks controller synthesis through YapRun for the PRISM, EvoChecker and pDTMC targets, by
 * matching fixed fragments of the generated model, its properties, summary and expressions. It
 * also checks the combinations of action and format that YAP refuses: these must log a SEVERE
 * message and leave standard output empty, yet still exit with code 0.
 */
package yap;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J6-J9: controller synthesis for PRISM and EvoChecker, the pDTMC translation, refused targets. */
class SynthesisTest {

    @TempDir
    Path dir;

    @Test
    void prismControllerFillsTheTemplate() throws Exception {
        // --export-expressions adds w.expr. The run also writes w.props and w.summary beside the
        // model.
        YapRun run = YapRun.run(dir, "-m", "Welding.yap", "-s", "controller", "-f", "prism", "-t", "welding.prism",
                "-o", "out/w.prism", "--export-expressions");
        assertEquals(0, run.exit);
        String model = run.file("out/w.prism");
        assertTrue(model.startsWith("// Safety controller model of the welding cell"));
        assertTrue(model.contains("const int inact = 0; const int act = 1;"));
        assertTrue(model.contains("HRclosep: [inact..mis] init inact;"));
        assertTrue(model.contains("formula CE_HRclose\t= door;"));
        // The text is compared exactly, including redundant parentheses and the repeated WPburnp
        // test.
        assertTrue(model.contains("formula CE_HRcoll\t= door & (((HRclosep=act | HRclosep=pmit1 | HRclosep=pmit2) & (WPburnp=act)) | (WPburnp=act));"));
        assertTrue(model.contains("label \"MISHAP\" = MISHAP;"));
        // The two pieces join into one command: guard, arrow and updates must be exactly this
        // text.
        assertTrue(model.contains("[si_HRclosemitigate] (ract=Welding | act=Welding) & safmod=normal & (HRclosep=act | HRclosep=mit)"
                + " -> (safmod'=normal)&(mode'=reduced)&(HRclosep'=mit);"));
        assertTrue(model.contains("[si_HRcloseresume] !CE_HRclose & HRclosep=sfd -> (HRclosep'=inact);"));
        assertTrue(model.contains("rewards \"prod\""));
        assertFalse(model.contains("//<%YAP#"));
        assertTrue(run.file("out/w.props").contains("Pmax=? [ F \"MISHAP\" ];"));
        // 90 matches the number of states the initial simulation reports for the same model.
        assertTrue(run.file("out/w.summary").startsWith("Relevant risk states (90):"));
        assertTrue(run.file("out/w.expr").contains("CE_HRclose = door"));
    }

    @Test
    void accidentIsFalseWithoutImpacts() throws Exception {
        // The removed text includes its trailing space, which leaves the model with no impacts, so
        // ACCIDENT must become false.
        Files.writeString(dir.resolve("Welding.yap"),
                Files.readString(Path.of("src/test/resources/models/Welding.yap")).replace("impacts(body [1..3)) ", ""));
        YapRun run = YapRun.run(dir, "-m", "Welding.yap", "-s", "controller", "-f", "prism", "-o", "out/w.prism");
        assertEquals(0, run.exit);
        assertTrue(run.file("out/w.prism").contains("formula ACCIDENT\t= false;"));
    }

    @Test
    void evoCheckerModelHasEvolvableDecisionPoints() throws Exception {
        // Turn-based decision making is given, and the model goes to standard output.
        YapRun run = YapRun.run(dir, "-m", "Welding.yap", "-s", "controller", "-f", "evochecker", "-d", "turn-based");
        assertEquals(0, run.exit);
        assertTrue(run.out.contains("evolve int dpHRcollmit [0 .. 1];"));
        assertTrue(run.out.contains("dpHRcollmit=HRcollstop"));
        assertTrue(run.out.contains("prMisHRclose:(HRclosep'=mis)"));
    }

    @Test
    void pdtmcTranslationOpensTheDecisionPoints() throws Exception {
        // The pDTMC translation turns each evolvable decision point into an undefined constant
        // with its range in a comment.
        YapRun run = YapRun.run(dir, "-m", "Welding.yap", "-s", "controller", "-f", "pdtmcalldps", "-d", "turn-based");
        assertEquals(0, run.exit);
        assertTrue(run.out.contains("const int dpHRcollmit; // 0..1"));
        assertFalse(run.out.contains("evolve int"));
        // Without -d turn-based the translation is refused: exit code 0, no output, and a SEVERE
        // line in the log.
        YapRun refused = YapRun.run(dir, "-m", "Welding.yap", "-s", "controller", "-f", "pdtmcalldps");
        assertEquals(0, refused.exit);
        assertEquals("", refused.out);
        assertTrue(refused.log().contains("SEVERE | MDP to pDTMC translation only supported for turn-based models"));
    }

    @Test
    void unsupportedTargetsAreRefused() throws Exception {
        // Each row holds the expected log message followed by the options that provoke it.
        String[][] cases = {
            {"Synthesis for FDR currently not supported.", "-s", "controller", "-f", "fdr"},
            {"Target format (-f) not supported.", "-s", "controller", "-f", "cpp"},
            {"Synthesis action currently not supported.", "-s", "all"},
            {"Target platform not supported.", "-s", "platformcode", "-f", "prism"},
            {"Trajectory output format not supported.", "-s", "trajectory", "-f", "prism"},
        };
        for (String[] c : cases) {
            // The array has two slots for -m and the model plus the c.length - 1 options. For
            // example, {msg, "-s", "all"} gives -m Welding.yap -s all.
            String[] args = new String[c.length + 1];
            args[0] = "-m";
            args[1] = "Welding.yap";
            System.arraycopy(c, 1, args, 2, c.length - 1);
            YapRun run = YapRun.run(dir, args);
            // Refused targets end normally, unlike command-line errors, which exit with code 1.
            assertEquals(0, run.exit, c[0]);
            assertEquals("", run.out, c[0]);
            assertTrue(run.log().contains("SEVERE | " + c[0]), c[0]);
            // The timing line is printed to standard error even when the target is refused.
            assertTrue(run.err.contains("YAP's processing took"));
        }
    }
}
