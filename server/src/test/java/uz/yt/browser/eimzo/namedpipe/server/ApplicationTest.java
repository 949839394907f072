/*
 * Runs Application as separate JVM processes on the test's own class path, checking its
 * command-line behaviour (exit status, -version output) and its replies over the socket. One
 * server process, started before the tests with pipeName and parentCheck, is shared by the socket
 * tests, which send JSON through NPServerTest.call and parse each reply with Gson. After all
 * tests, closing that server's standard input must end it with status 0. The expected replies are
 * built from EchoPlugin's answers.
 */
package uz.yt.browser.eimzo.namedpipe.server;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import uz.yt.browser.eimzo.namedpipe.common.NPServerTest;

public class ApplicationTest {

    private static final String PIPE = "application-test-" + ProcessHandle.current().pid();
    private static final String MAIN = Application.class.getName();
    /**
     * The build must set projectVersion; "-SNAPSHOT" is dropped, so "1.4-SNAPSHOT" gives "1.4",
     * which the version tests expect.
     */
    private static final String VERSION = System.getProperty("projectVersion").replace("-SNAPSHOT", "");
    private static Process server;

    /** Starts the program as its own process on the built class path: options, the main class, arguments. */
    private static Process start(String... words) throws Exception {
        // Five fixed words come before the caller's: the launcher, jna.library.path, headless
        // mode, -cp and the class path. Callers put -D options before MAIN so they reach the JVM.
        String[] command = new String[words.length + 5];
        command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        command[1] = "-Djna.library.path=" + System.getProperty("jna.library.path");
        command[2] = "-Djava.awt.headless=true";
        command[3] = "-cp";
        command[4] = System.getProperty("java.class.path");
        System.arraycopy(words, 0, command, 5, words.length);
        // Standard error is inherited so the child's errors appear in the test output, while
        // standard output stays a pipe for reading -version.
        return new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
    }

    /** Closes the program's standard input and waits for its end. */
    private static int exitCode(Process process) throws Exception {
        // A process still running after 30 s is killed so the suite can't hang, and the status
        // returned is then whatever the killed process reports.
        process.getOutputStream().close();
        if (!process.waitFor(30, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        return process.waitFor();
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = start("-DpipeName=" + PIPE, "-DparentCheck=true", MAIN);
    }

    /**
     * Runs after every test, so the check also shows the server stayed up through them.
     */
    @AfterClass
    public static void closingStandardInputEndsTheServerWithStatus0() throws Exception {
        assertEquals(0, exitCode(server));
    }

    private static Object call(String message) throws Exception {
        // Gson turns JSON objects into maps and arrays into lists, which compare equal to Map.of
        // and List.of; true and false become Boolean.
        return new Gson().fromJson(NPServerTest.call(PIPE, message), Object.class);
    }

    @Test
    public void versionArgumentPrintsThePomVersionAndEnds() throws Exception {
        Process process = start(MAIN, "-version");
        assertEquals(VERSION, new String(process.getInputStream().readAllBytes()).trim());
        assertEquals(0, exitCode(process));
    }

    @Test
    public void startWithoutPipeNameEndsWithStatus1() throws Exception {
        assertEquals(1, exitCode(start(MAIN)));
    }

    @Test
    public void pipeThatCannotBeCreatedEndsWithStatus1() throws Exception {
        // The folder named doesn't exist, so the socket can't be created.
        assertEquals(1, exitCode(start("-DpipeName=no/such/folder", MAIN)));
    }

    @Test
    public void versionCallGivesMajorAndMinor() throws Exception {
        // Splits at the first dot: "1.4.2" gives major "1" and minor "4.2".
        int dot = VERSION.indexOf('.');
        assertEquals(Map.of("major", VERSION.substring(0, dot), "minor", VERSION.substring(dot + 1)),
                call("{\"name\":\"version\"}"));
    }

    @Test
    public void apidocJoinsThePluginsDocs() throws Exception {
        assertEquals(List.of(Map.of("name", "echo")), call("{\"name\":\"apidoc\"}"));
    }

    @Test
    public void pluginFunctionGivesThePluginsReply() throws Exception {
        String message = "{\"name\":\"echo\"}";
        // EchoPlugin answers with the whole request text under "echoed".
        assertEquals(Map.of("echoed", message), call(message));
    }

    @Test
    public void functionExceptionGivesTheRuntimeExceptionReply() throws Exception {
        // A FunctionException from a plugin becomes a failure reply naming the exception's simple
        // class name.
        assertEquals(Map.of("success", false, "reason", "failed", "exception", "FunctionException"),
                call("{\"name\":\"fail\"}"));
    }

    @Test
    public void unknownNameGivesTheFailReply() throws Exception {
        assertEquals(Map.of("success", false, "reason", "Функция не найдена"), call("{\"name\":\"nothing\"}"));
    }

    @Test
    public void textThatIsNotJsonGivesTheFailureReply() throws Exception {
        // Only "success" is checked, since the text of a parse error isn't fixed.
        assertEquals(false, ((Map<?, ?>) call("not json")).get("success"));
    }
}
