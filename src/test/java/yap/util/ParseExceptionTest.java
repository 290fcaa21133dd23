/*
 * Runs the tool on a copy of the Welding model with its door guard replaced by broken text, then
 * checks the parser's message in the run's error output. It also checks the text of a
 * ParseException built with an empty excerpt.
 */
package yap.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import yap.YapRun;
import yap.formula.tree.TokenType;

/** A broken guard in a model is described with the input where parsing stopped. */
class ParseExceptionTest {

    @TempDir
    Path dir;

    /**
     * Every occurrence of the door guard text is replaced in a copy inside the temporary
     * directory, which is then run with the controller, prism and output options.
     */
    private YapRun runWithGuard(String guard) throws Exception {
        String model = Files.readString(Paths.get("src/test/resources/models/Welding.yap"));
        Files.writeString(dir.resolve("Welding.yap"), model.replace("guard \"door\" detectedBy", "guard \"" + guard + "\" detectedBy"));
        return YapRun.run(dir, "-m", "Welding.yap", "-s", "controller", "-f", "prism", "-o", "out/w.prism");
    }

    @Test
    void errorShowsTheWholeExcerpt() throws Exception {
        YapRun run = runWithGuard("door &");
        assertTrue(run.err.contains("Parsing \"Clause\" in input line 1/column 1 ([]). Unexpected end of input"), run.err);
        assertTrue(runWithGuard("door @").err.contains("Parsing \"NONTERMINAL\" in \"@\"."));
        assertTrue(new ParseException(TokenType.Exp, "", "Unexpected input").toString().endsWith("in \"\". Unexpected input"));
    }
}
