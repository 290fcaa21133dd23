package yap;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * Runs YAP as its user does, in a child JVM on the built classes: in a fresh folder holding the
 * example models, policies and templates, with its own home folder for the log.
 */
public final class YapRun {

    public final int exit;
    public final String out;
    public final String err;
    public final Path dir;

    private YapRun(int exit, String out, String err, Path dir) {
        this.exit = exit;
        this.out = out;
        this.err = err;
        this.dir = dir;
    }

    /** Copies the test resources into dir and runs YAP there with the given arguments. */
    public static YapRun run(Path dir, String... args) throws IOException, InterruptedException {
        // Files already in the folder are kept, so a test can place an edited model there before
        // the run.
        for (String folder : new String[] {"models", "templates"})
            try (Stream<Path> files = Files.list(Paths.get("src/test/resources", folder))) {
                for (Path f : (Iterable<Path>) files::iterator)
                    if (!Files.exists(dir.resolve(f.getFileName())))
                        Files.copy(f, dir.resolve(f.getFileName()));
            }
        // Uses the test's own JVM; user.home points into the run folder so the log ends up in
        // home/.yap/yap.log.
        List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + dir.resolve("home"), "-cp", Paths.get("target/classes").toAbsolutePath().toString(), "yap.YapStarter"));
        cmd.addAll(List.of(args));
        File out = dir.resolve("stdout.txt").toFile(), err = dir.resolve("stderr.txt").toFile();
        // Output goes to files, so the child never blocks on a full pipe; there is no timeout.
        int exit = new ProcessBuilder(cmd).directory(dir.toFile()).redirectOutput(out).redirectError(err).start().waitFor();
        return new YapRun(exit, Files.readString(out.toPath()), Files.readString(err.toPath()), dir);
    }

    /** @return this run's log. */
    public String log() throws IOException {
        Path log = dir.resolve("home/.yap/yap.log");
        // A run that never wrote a log gives an empty string.
        return Files.exists(log) ? Files.readString(log) : "";
    }

    /** @return the content of a file the run wrote, relative to its folder. */
    public String file(String name) throws IOException {
        return Files.readString(dir.resolve(name));
    }
}
