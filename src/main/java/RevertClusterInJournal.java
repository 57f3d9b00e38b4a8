/*
 * Removes the lines that record cluster events from each journal file in a controller's state
 * directory, and rewrites each file in place. The directory is the first command-line argument, or
 * else the JS7_CONTROLLER_DATA environment variable, with "state" appended. The process exits with
 * 0 on success, 2 when neither source gives a directory, and 1 on any error.
 */
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RevertClusterInJournal {
    /**
     * asPredicate finds the pattern anywhere in the name, so the name must end in "--", digits and
     * ".journal". For example, "controller--1234.journal" matches and "controller.journal" does
     * not.
     */
    private final static Predicate<String> isJournalName = Pattern.compile(".*--\\d+\\.journal$").asPredicate();
    private final static Predicate<Path> isJournalFile = p -> isJournalName.test(p.getFileName().toString());
    // matches journal lines whose event TYPE does not start with "Cluster"
    private final static Predicate<String> isNotClusterEvent = Pattern.compile(".*\"TYPE\"\\s*:\\s*\"Cluster[^\"]*\".*").asPredicate().negate();
    private final static String stateDirName = "state";
    private final static String envControllerData = "JS7_CONTROLLER_DATA";

    public static void main(String[] args) {
        try {
            String controllerDataDir = System.getenv(envControllerData);
            Path stateDir = null;
            if (controllerDataDir != null && !controllerDataDir.isEmpty()) {
                stateDir = Paths.get(controllerDataDir).resolve(stateDirName);
            }
            if (args.length == 0 && stateDir == null) {
                System.out.println("Usage: RevertClusterInJournal \"path/to/controller-data-directory\"");
                System.err.println("Missing parameter for the path of JS7_CONTROLLER_DATA directory.");
                System.exit(2);
            }
            // A command-line argument replaces any directory taken from the environment variable.
            if (args.length > 0) {
                stateDir = Paths.get(args[0]).resolve(stateDirName);
            }
            if (!Files.isDirectory(stateDir)) {
                throw new IOException("Couldn't find directory: " + stateDir.toString());
            }
            System.out.println("...revert cluster events in journals stored in " + stateDir.toString());
            Files.list(stateDir)
                .filter(isJournalFile)
                .forEach(p -> {
                    System.out.println("...processing: " + p.getFileName().toString());
                    // All kept lines are collected into a list before Files.write runs. This means
                    // the file is fully read before the write truncates it.
                    try (Stream<String> lines = Files.lines(p)) {
                        // rewrite the journal without its cluster events
                        Files.write(p, lines.filter(isNotClusterEvent).collect(Collectors.toList()));
                    } catch (IOException ex) {
                        // The lambda cannot throw a checked IOException, so the exception is
                        // wrapped here. The Throwable handler below unwraps it.
                        throw new RuntimeException(ex);
                    }
                });
            System.exit(0);
        } catch (IOException e) {
            System.err.println(e.toString());
            System.exit(1);
        } catch (Throwable e) {
            if (e.getCause() instanceof IOException) {
                System.err.println(e.getCause().toString());
            } else {
                System.err.println(e.toString());
            }
            System.exit(1);
        }
    }
}
