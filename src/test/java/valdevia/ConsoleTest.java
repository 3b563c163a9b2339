/*
 * Runs a StandInServer in a JUnit temporary folder, feeds it console lines and returns what it
 * printed. System.out is swapped for an in-memory buffer before each test and restored after. The
 * start, console and stop methods each clear the buffer first, so each returns only its own
 * output. A test may leave the server running, since release stops it.
 */
package valdevia;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import standin.StandInServer;

/** Drives the stand-in server's console in a new server folder: lines in, printed lines and files out. */
public abstract class ConsoleTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream stdout;
    protected StandInServer server;

    @Before
    public void capture() {
        stdout = System.out;
        // Auto-flush puts each println into the buffer at once.
        System.setOut(new PrintStream(printed, true));
    }

    @After
    public void release() {
        // Stopping before System.out is restored keeps the shutdown output in the buffer.
        if (server != null)
            stop();
        System.setOut(stdout);
    }

    /** Starts the server; what it printed. */
    protected String start() throws Exception {
        printed.reset();
        server = new StandInServer(folder.getRoot());
        return printed();
    }

    /** Runs the lines; what they printed. */
    protected String console(String... lines) {
        printed.reset();
        for (String line : lines)
            server.line(line);
        return printed();
    }

    protected String stop() {
        printed.reset();
        server.stop();
        server = null;
        return printed();
    }

    /**
     * Does not clear the buffer, so it also holds output printed since the last helper call, such
     * as from a scheduled task.
     */
    protected String printed() {
        return new String(printed.toByteArray(), StandardCharsets.UTF_8);
    }

    protected File file(String path) {
        return new File(folder.getRoot(), path);
    }

    protected String read(String path) throws IOException {
        return new String(Files.readAllBytes(file(path).toPath()), StandardCharsets.UTF_8);
    }

    /** Writes the plugin's config.yml, as a server owner edits it. */
    protected void config(String yaml) throws IOException {
        file("plugins/Economy").mkdirs();
        Files.write(file("plugins/Economy/config.yml").toPath(), yaml.getBytes(StandardCharsets.UTF_8));
    }
}
