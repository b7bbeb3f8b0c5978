/*
 * Runs the kiosk command-line program's Main in separate JVMs against a device-management server
 * launched from stubs/devman-server, then checks what it leaves under the fixed /dgs tree. Before
 * that server starts, startStandIn fills a shared temporary folder it serves: a token file, a
 * starter jar and an agent zip. stopStandIn removes all of /dgs afterwards, which is why setup
 * refuses to run when /dgs exists. The start and agent tests rewrite the pack settings with
 * settings(), launch Main with runMain, and poll out.txt or marker files with await.
 */
package dgs.kioskcmdcli;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Runs the program as its users do, in its own JVM, against the device-management stand-in
 * (stubs/devman-server). The program's paths under /dgs are fixed, so the tests use /dgs.
 */
class MainTest {
    static final File DGS = new File("/dgs");
    static final File PACK = new File(DGS, "firstrun/pack");
    /**
     * Destroyed in stopStandIn; no test restarts it.
     */
    static Process standIn;
    /**
     * Base URL on the free port; settings writes it to DP_DGMAN_ADDR so the program under test
     * contacts this server.
     */
    static String address;
    /**
     * Static, so one folder is shared by all tests; its path is passed to the server as the folder
     * to serve.
     */
    @TempDir
    static Path served;
    /**
     * Per-test folder used as the child JVM's working directory, so out.txt and logs/ never mix
     * between tests.
     */
    @TempDir
    Path workDir;

    /** The starter the stand-in serves: moves the device to the "ui" stage. */
    public static class Starter {
        /**
         * Runs inside the program under test through the served launcher jar; the start test reads
         * back the "ui" it writes, which proves the downloaded starter really ran.
         */
        public static void main(String[] args) throws IOException {
            Files.writeString(new File(PACK, "DP_STAGE").toPath(), "ui\n");
        }
    }

    /** The agent watchdog: leaves a line for each run. */
    public static class Watchdog {
        public static void main(String[] args) throws IOException {
            // CREATE with APPEND makes the first run create the file and later runs add one line
            // each, so lines() counts watchdog rounds.
            Files.writeString(new File(DGS, "watchdog.log").toPath(), "run\n", StandardCharsets.UTF_8,
                    java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
        }
    }

    @BeforeAll
    static void startStandIn() throws Exception {
        // Needed because stopStandIn deletes the whole /dgs tree.
        assertFalse(DGS.exists(), "/dgs exists already; the tests would overwrite it");
        PACK.mkdirs();
        // Holds the same identity that settings writes to DP_IDENTITY_STRING, and the token used
        // by the tests expected to succeed.
        Files.writeString(served.resolve("token"), "kiosk-7:s3cret\n");
        writeLauncherJar(served.resolve("kioskstarter.jar").toFile(), Starter.class);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(served.resolve("agent-4.zip").toFile()))) {
            zip.putNextEntry(new ZipEntry("install-agent.sh"));
            // The script writes version 4 and a marker file; the agent test waits for that marker
            // to see the update installed.
            zip.write("#!/bin/sh\necho 4 > /dgs/firstrun/pack/DP_AGENT_VERSION\ntouch /dgs/agent-installed\n".getBytes());
        }
        int port;
        // Port 0 picks a free port; the socket is closed at once so the server process can bind
        // it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        address = "http://localhost:" + port;
        // Starts the server with the single-file source launcher, passing the port and the folder
        // to serve.
        standIn = new ProcessBuilder("java", "stubs/devman-server/DevManServer.java", "" + port, served.toString())
                .redirectErrorStream(true).start();
        // Blocks until the server prints its first line, so no test runs before the server is up.
        String first = new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
        assertTrue(first.startsWith("Device-management stand-in"), first);
    }

    @AfterAll
    static void stopStandIn() throws IOException {
        standIn.destroy();
        try (var files = Files.walk(DGS.toPath())) {
            // Reverse order deletes files and subfolders before their parents, because File.delete
            // does not remove a non-empty directory.
            files.sorted(java.util.Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    /** A jar holding only a manifest whose class path points at the test classes. */
    static void writeLauncherJar(File jar, Class<?> main) throws Exception {
        Manifest mf = new Manifest();
        mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        mf.getMainAttributes().put(Attributes.Name.MAIN_CLASS, main.getName());
        // The code source location of main is the test classes folder, so the jar can start that
        // class without holding any classes itself.
        mf.getMainAttributes().put(Attributes.Name.CLASS_PATH,
                main.getProtectionDomain().getCodeSource().getLocation().toString());
        jar.getParentFile().mkdirs();
        // A JarOutputStream closed with no entries still writes the manifest.
        new JarOutputStream(new FileOutputStream(jar), mf).close();
    }

    void settings(String stage, String token) throws IOException {
        // Clears what earlier tests left, such as the agent version the install script writes.
        for (File f : PACK.listFiles()) f.delete();
        Files.writeString(new File(PACK, "DP_STAGE").toPath(), stage + "\n");
        Files.writeString(new File(PACK, "DP_DGMAN_ADDR").toPath(), address);
        Files.writeString(new File(PACK, "DP_IDENTITY_STRING").toPath(), "kiosk-7");
        Files.writeString(new File(PACK, "DP_TOKEN").toPath(), token);
    }

    Process runMain(String... args) throws IOException {
        // Four fixed entries plus the arguments; runMain("agent") gives java, -cp, the test class
        // path, Main, agent.
        String[] cmd = new String[4 + args.length];
        cmd[0] = "java";
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        cmd[3] = Main.class.getName();
        System.arraycopy(args, 0, cmd, 4, args.length);
        // Merged output goes to out.txt, so output() can read it while the process still runs.
        return new ProcessBuilder(cmd).directory(workDir.toFile()).redirectErrorStream(true)
                .redirectOutput(workDir.resolve("out.txt").toFile()).start();
    }

    String output() {
        try {
            return Files.readString(workDir.resolve("out.txt"));
        } catch (IOException ex) {
            // A missing or unreadable file counts as no output yet, so await keeps polling.
            return "";
        }
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 300 checks 100 ms apart, about 30 s; the final assert fails the test with the
        // condition still false.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void noArgumentsPrintsHelpAndKeepsItInLogs() throws Exception {
        assertTrue(runMain().waitFor(30, TimeUnit.SECONDS));
        assertTrue(output().contains("Available commands"), output());
        // The help text must reach both the console and logs/console.log under the working
        // directory.
        assertTrue(Files.readString(workDir.resolve("logs/console.log")).contains("agent  Update and run the agent"));
    }

    @Test
    void startProvisionsThroughTheStarterThenStartsTheUi() throws Exception {
        settings("provision", "s3cret");
        Files.writeString(new File(DGS, "restart-ui.sh").toPath(), "#!/bin/sh\ntouch /dgs/ui-started\n");
        assertTrue(runMain("start").waitFor(60, TimeUnit.SECONDS));
        assertTrue(new File(DGS, "kioskstarter/kioskstarter.jar").isFile());
        assertEquals("ui", Files.readString(new File(PACK, "DP_STAGE").toPath()).trim());
        // The UI start is awaited, not asserted at once, because the restart script may finish
        // after Main exits.
        await(() -> new File(DGS, "ui-started").exists());
    }

    @Test
    void agentInstallsTheUpdateOnceAndRunsTheWatchdogEveryRound() throws Exception {
        settings("ui", "s3cret");
        File watchdogLog = new File(DGS, "watchdog.log");
        // Removed so the line count starts from zero for this run.
        watchdogLog.delete();
        // The agent finds the watchdog at this fixed path and starts it each round.
        writeLauncherJar(new File(DGS, "dgrcagent/dgrc.agent.watchdog.jar"), Watchdog.class);
        Process agent = runMain("agent");
        try {
            await(() -> new File(DGS, "agent-installed").exists());
            assertTrue(new File(DGS, "dgrcagent/install/agent.zip").isFile());
            // the second round asks for version 4, gets "no update" and still runs the watchdog
            await(() -> lines(watchdogLog) >= 2 && output().contains("updateAgent/4 failed with HTTP 204"));
            // The agent loops until destroyed, so it must still be alive after several rounds.
            assertTrue(agent.isAlive());
        } finally {
            agent.destroy();
        }
    }

    @Test
    void agentWithAWrongTokenIsRefusedAndKeepsLooping() throws Exception {
        settings("ui", "wrong");
        Process agent = runMain("agent");
        try {
            await(() -> output().contains("failed with HTTP 403"));
            // A wait of one second that times out shows the agent kept looping after the refusal.
            assertFalse(agent.waitFor(1, TimeUnit.SECONDS));
        } finally {
            agent.destroy();
        }
    }

    static int lines(File f) {
        try {
            // Missing or unreadable counts as zero lines, so await keeps polling.
            return f.exists() ? Files.readAllLines(f.toPath()).size() : 0;
        } catch (IOException ex) {
            return 0;
        }
    }
}
