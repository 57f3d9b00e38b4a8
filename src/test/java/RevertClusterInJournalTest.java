/*
 * Tests the RevertClusterInJournal program end to end by launching it as a separate JVM and
 * checking its exit status, its output and the files it leaves behind. Each test builds fresh
 * controller data directories under a JUnit temporary folder, runs the program once or more
 * through run, and compares the journal lines with the expected result.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the program in a child JVM, as a user does, since main ends in System.exit. */
class RevertClusterInJournalTest {
    private final static List<String> journal = Arrays.asList(
        "{\"TYPE\":\"SnapshotEpochStarted\"}",
        "{\"TYPE\":\"ClusterNodesAppointed\"}",
        "{\"TYPE\":\"OrderAdded\"}",
        "{\"TYPE\" : \"ClusterCoupled\"}",
        "{\"TYPE\":\"OrderFinished\"}");
    /**
     * Keeps entries 0, 2 and 4, so the program must drop both cluster events, including
     * ClusterCoupled, whose key has spaces around the colon.
     */
    private final static List<String> reverted = Arrays.asList(journal.get(0), journal.get(2), journal.get(4));
    /**
     * Joined without a trailing newline and later compared byte for byte, so any rewrite of this
     * file, even one only adding a final newline, fails the check.
     */
    private final static byte[] notAJournal = String.join("\n", journal).getBytes(StandardCharsets.UTF_8);

    @TempDir
    Path tmp;

    /**
     * Filled by each call to run and overwritten by the next, so assertions must read them before
     * running again.
     */
    private int status;
    private String out;
    private String err;

    /** Runs the program with JS7_CONTROLLER_DATA set to envDir, or removed when envDir is null. */
    private void run(Path envDir, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
            Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", "target/classes", "RevertClusterInJournal"));
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command);
        // Removed first so a value in the test's own environment can't pick the directory.
        builder.environment().remove("JS7_CONTROLLER_DATA");
        if (envDir != null) {
            builder.environment().put("JS7_CONTROLLER_DATA", envDir.toString());
        }
        Path outFile = tmp.resolve("stdout"), errFile = tmp.resolve("stderr");
        // Both streams go to files in the temporary folder and are read only after waitFor returns
        // the exit status.
        status = builder.redirectOutput(outFile.toFile()).redirectError(errFile.toFile()).start().waitFor();
        out = new String(Files.readAllBytes(outFile), StandardCharsets.UTF_8);
        err = new String(Files.readAllBytes(errFile), StandardCharsets.UTF_8);
    }

    /** Makes a controller data directory whose state/ holds a journal and a file not named as one. */
    private Path controllerData(String name) throws IOException {
        Path state = Files.createDirectories(tmp.resolve(name).resolve("state"));
        Files.write(state.resolve("controller--1234.journal"), journal);
        // Lacks the "--" in its name, so the program is expected to leave it untouched.
        Files.write(state.resolve("controller.journal"), notAJournal);
        return state.getParent();
    }

    private static List<String> journalLines(Path controllerData) throws IOException {
        return Files.readAllLines(controllerData.resolve("state").resolve("controller--1234.journal"));
    }

    @Test
    void revertsJournalsInDirectoryGivenAsArgument() throws Exception {
        Path data = controllerData("data");
        run(null, data.toString());
        assertEquals(0, status, err);
        assertTrue(out.contains("controller--1234.journal"), out);
        assertEquals(reverted, journalLines(data));
        assertArrayEquals(notAJournal, Files.readAllBytes(data.resolve("state").resolve("controller.journal")));
    }

    @Test
    void takesDirectoryFromEnvironmentUnlessArgumentGiven() throws Exception {
        Path data = controllerData("data");
        run(data);
        assertEquals(0, status, err);
        assertEquals(reverted, journalLines(data));

        Path first = controllerData("first"), second = controllerData("second");
        // The argument points at first and the environment at second; only first gets reverted,
        // proving the argument wins.
        run(second, first.toString());
        assertEquals(0, status, err);
        assertEquals(reverted, journalLines(first));
        assertEquals(journal, journalLines(second));
    }

    @Test
    void failsWithoutDirectoryStateFolderOrReadableJournal() throws Exception {
        run(null);
        assertEquals(2, status);
        assertTrue(out.startsWith("Usage: RevertClusterInJournal"), out);
        assertTrue(err.contains("Missing parameter"), err);

        run(null, tmp.resolve("empty").toString());
        assertEquals(1, status);
        assertTrue(err.contains("Couldn't find directory"), err);

        Path broken = tmp.resolve("broken");
        // A directory named like a journal makes reading it as a file fail, which the program
        // should report as an IOException on stderr.
        Files.createDirectories(broken.resolve("state").resolve("x--1.journal"));
        run(null, broken.toString());
        assertEquals(1, status);
        assertTrue(err.startsWith("java.io.IOException"), err);
    }
}
