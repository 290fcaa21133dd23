/*
 * Drives YAP end to end through YapRun: each run is a child process in a fresh temporary folder,
 * and the test then reads the files or standard output it produced. The test model, C#, C++ and
 * lean C++ targets read the exported policy named by -i, and the tikz target reads the trajectory.
 * Assertions match fixed fragments of generated text, so a change to a template's wording, spacing
 * or indentation must be mirrored here. Two tests rewrite the copied Welding model before running,
 * which works because YapRun only copies resources that are not yet in the folder. Generated C++
 * is also syntax-checked with g++ where it is installed.
 */
package yap;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J10-J14: test model, platform code and trajectory from the exported policy and trajectory. */
class PlatformCodeTest {

    /**
     * JUnit gives each test method a new temporary folder, so runs never see one another's output
     * or rewritten models.
     */
    @TempDir
    Path dir;

    @Test
    void testModelIsTheFsmOfThePolicy() throws Exception {
        // The -o path fixes the output stem: the assertions below read m.fsm, m.in, m.out, m.state
        // and m.dot beside it rather than m.txt itself.
        YapRun run = YapRun.run(dir, "-m", "Welding.yap", "-s", "testrefmod", "-f", "libfsmtest", "-i", "policy", "-o", "out/m.txt");
        assertEquals(0, run.exit);
        // The whole transition table is compared as one string, so any change in the numbering or
        // order of states or transitions fails here.
        assertEquals("0 0 0 0\n0 1 1 1\n1 1 0 2\n2 1 2 0\n2 1 3 3\n3 1 2 0\n", run.file("out/m.fsm"));
        assertEquals("door==false\ndoor==true\n", run.file("out/m.in"));
        assertEquals("null\nmode==reduced\nmode==full\nmode==halt\n", run.file("out/m.out"));
        // The first state line is the one where every phase variable is inact and mode is full.
        assertTrue(run.file("out/m.state").startsWith(
                "RSfailp==inact&&WPburnp==inact&&CLfailp==inact&&HRcollp==inact&&HRclosep==inact&&mode==full\n"));
        // policy state 5 holds HRcoll at pmit1 and HRclose at sfd: the harness knows only inact/act/mit
        assertTrue(run.file("out/m.state").contains("&&HRcollp==act&&HRclosep==mit&&mode==halt\n"));
        // m.out lists null as its first output, but no state line may contain it.
        assertFalse(run.file("out/m.state").contains("null"));
        // Edge labels in the dot file pair the input guard and the output, separated by a slash.
        assertTrue(run.file("out/m.dot").contains("s0 -> s1 [label=\"door==true/mode==reduced\"];"));
    }

    @Test
    void csharpControllerAndMessageClasses() throws Exception {
        // Besides the controller named by -o, this run writes ModeMsg.cs, SafCtr.props and
        // SafCtr.summary into the same folder; all are checked below.
        YapRun run = YapRun.run(dir, "-m", "Welding.yap", "-s", "platformcode", "-f", "csicobot", "-i", "policy", "-t", "SafCtr.cs",
                "-o", "out/SafCtr.cs");
        assertEquals(0, run.exit);
        String code = run.file("out/SafCtr.cs");
        assertTrue(code.contains("public class SafCtr : SafetyController {"));
        assertTrue(code.contains("public SubscriptionChannelDescriptor doorCh"));
        assertTrue(code.contains("broker.Subscribe<DoorMsg>(OndoorChange, doorCh.Topic, doorCh.Restricted);"));
        assertTrue(code.contains("if (door != true) { return false; }"));
        assertTrue(code.contains("== PHASE.inact) { // si_HRcloseact"));
        assertTrue(code.contains("ModeMsg(new ModeMsg(MODE.reduced));"));
        // No template placeholder may survive in the output.
        assertFalse(code.contains("//<%YAP#"));
        assertTrue(code.contains("this.HRcollp == PHASE.act && this.HRclosep == PHASE.mit) { // si_HRcollres"));
        // The null phase must reach neither the code nor the summary.
        assertFalse(code.contains("PHASE.null") || run.file("out/SafCtr.summary").contains("null"));
        // Exactly three of the template's explanatory comment lines, matched by these phrases,
        // must be kept in the output.
        assertEquals(3, code.lines().filter(l -> l.matches("// .*(Process parameters|reflect the actual|should NOT be changed).*")).count());
        assertTrue(run.file("out/ModeMsg.cs").contains("public class ModeMsg : SafetyControllerMessage {"));
        assertTrue(run.file("out/SafCtr.props").contains("\"RV_EVENT_HANDLED_HRclose\": !(false) | (door);"));
        // The C++ summary checked later begins with the same first line.
        assertTrue(run.file("out/SafCtr.summary").startsWith("4\n"));
    }

    @Test
    void cppControllerCompilesWithItsHarness() throws Exception {
        YapRun run = YapRun.run(dir, "-m", "Welding.yap", "-s", "platformcode", "-f", "cpp", "-i", "policy", "-t", "safctr.cpp",
                "-o", "out/safctr.cpp");
        assertEquals(0, run.exit);
        String code = run.file("out/safctr.cpp");
        assertTrue(code.contains("enum Mode {FULL, REDUCED, HALT};"));
        assertTrue(code.contains("bool evalGuard"));
        // The match includes the newlines and the twelve-space indent of the generated block.
        assertTrue(code.contains("HRclosep == INACT) { // si_HRcloseact\n            mode = REDUCED;\n            HRclosep = ACT;"));
        assertTrue(run.file("out/safctr-harness.cpp").contains("void sut_init() {"));
        assertTrue(run.file("out/safctr.summary").startsWith("4\n"));
        // This only checks syntax, and it is skipped on machines without g++.
        assertCompiles(dir.resolve("out/safctr.cpp"));
    }

    @Test
    void lowerCaseVartypeNamesTheEnumeration() throws Exception {
        // The model is read relative to the test's working folder and written into the run folder
        // before YapRun copies resources, so this edited copy is the one used. The enumeration is
        // renamed and vartype is written in lower case.
        Files.writeString(dir.resolve("Welding.yap"), Files.readString(Path.of("src/test/resources/models/Welding.yap"))
                .replace("Enum MODE", "Enum SPEED").replace("vartype = \"MODE\"", "vartype = \"speed\""));
        YapRun run = YapRun.run(dir, "-m", "Welding.yap", "-s", "platformcode", "-f", "cpp", "-i", "policy", "-t", "safctr.cpp",
                "-o", "out/safctr.cpp");
        String code = run.file("out/safctr.cpp");
        // The generated C++ must spell the type as Speed. The whole code is the failure message.
        assertTrue(code.contains("Speed    mode    = FULL;") && code.contains("void setInput(Speed mode, bool door) {"), code);
        assertTrue(code.contains("mode = REDUCED;"));
    }

    @Test
    void modeVariableIsComparedInTheKeyStates() throws Exception {
        // modePrefix is inserted right after simLength, and the Distances block is renamed from
        // safmod to mode.
        Files.writeString(dir.resolve("Welding.yap"), Files.readString(Path.of("src/test/resources/models/Welding.yap"))
                .replace("simLength = 3;", "simLength = 3;\n  modePrefix = \"mode\";").replace("Distances safmod", "Distances mode"));
        YapRun cs = YapRun.run(dir, "-m", "Welding.yap", "-s", "platformcode", "-f", "csicobot", "-i", "policy", "-t", "SafCtr.cs",
                "-o", "out/SafCtr.cs");
        assertEquals(0, cs.exit);
        assertTrue(cs.file("out/SafCtr.summary").contains("this.HRclosep == PHASE.act && this.mode == MODE.reduced\n"));
        // The second run uses the same folder but writes different output files, so the C# summary
        // checked above stays as it is.
        YapRun cpp = YapRun.run(dir, "-m", "Welding.yap", "-s", "platformcode", "-f", "cpp", "-i", "policy", "-t", "safctr.cpp",
                "-o", "out/safctr.cpp");
        assertEquals(0, cpp.exit);
        assertTrue(cpp.file("out/safctr.summary").contains("HRclosep == ACT && mode == REDUCED\n"));
    }

    @Test
    void leanCppInlinesGuardsAndUpdates() throws Exception {
        // The lean template folds guards into the cycle method instead of generating separate
        // evalGuard functions.
        YapRun run = YapRun.run(dir, "-m", "Welding.yap", "-s", "platformcode", "-f", "cpp_lean", "-i", "policy", "-t", "safctr_lean.cpp",
                "-o", "out/safctr.cpp");
        assertEquals(0, run.exit);
        String code = run.file("out/safctr.cpp");
        // The guard on door must open cycle directly, with the template's indentation.
        assertTrue(code.contains("    void cycle() {\n        if (door == true) {"));
        assertFalse(code.contains("bool evalGuard"));
        assertTrue(code.contains("mode = REDUCED;"));
        assertCompiles(dir.resolve("out/safctr.cpp"));
    }

    @Test
    void trajectoryBecomesTikzEdges() throws Exception {
        // With no -o the tikz edges go to standard output. Self-loops are drawn as
        // edge[loop,sloped].
        YapRun run = YapRun.run(dir, "-m", "Welding.yap", "-s", "trajectory", "-f", "tikz", "-i", "trajectory");
        assertEquals(0, run.exit);
        assertTrue(run.out.contains("        (0,0) edge node {approach} (1,0)\n"));
        assertTrue(run.out.contains("        (1,0) edge[loop,sloped] node[black] {ctweld} (1,0)\n"));
        assertTrue(run.out.contains("        (1,0) edge node {retreat} (2,1)\n"));
    }

    @Test
    void missingPolicyEndsWithTheImporterMessage() throws Exception {
        // No nopolicy.tra exists, so the run must stop with exit code 1 and a message naming the
        // file, not with a stack trace.
        YapRun run = YapRun.run(dir, "-m", "Welding.yap", "-s", "platformcode", "-f", "cpp", "-i", "nopolicy");
        assertEquals(1, run.exit);
        assertTrue(run.err.contains("Problem reading auxiliary files .tra/.sta:"), run.err);
        assertTrue(run.err.contains("nopolicy.tra"), run.err);
        assertFalse(run.err.contains("NullPointerException"), run.err);
    }

    /** Checks the generated C++ with g++, where the machine has it. */
    private static void assertCompiles(Path source) throws Exception {
        // The test checks a fixed path, but the process below finds g++ through PATH. When that
        // path is missing, the method returns and the calling test passes.
        if (!Files.isExecutable(Path.of("/usr/bin/g++")))
            return;
        // The error stream is merged into standard output, so compiler diagnostics become the
        // assertion message below.
        Process gpp = new ProcessBuilder("g++", "-std=c++17", "-fsyntax-only", source.toString()).redirectErrorStream(true).start();
        // waitFor returns false if g++ is still running after 60 seconds, which fails the test.
        assertTrue(gpp.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, gpp.exitValue(), new String(gpp.getInputStream().readAllBytes()));
    }
}
