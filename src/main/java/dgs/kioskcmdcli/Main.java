/*
 * Runs as a command-line host for a kiosk device. The `start` command loops on provisioning,
 * downloading and running a starter jar, and then launches the UI restart script. The `agent`
 * command endlessly downloads, unpacks and installs an agent package, then runs a watchdog jar and
 * waits for it to exit before checking again. Both commands read their settings as plain-text
 * files under /dgs/firstrun/pack through readVariable, and build their HTTP client through
 * createClient, which attaches a device token header. Logging is bound to a logs subfolder before
 * any command runs. Scripts are launched without waiting, whereas the starter and watchdog jars
 * are awaited.
 */
package dgs.kioskcmdcli;

import eu.prideno.api.ApiClient;
import eu.prideno.common.files.FileUnzip;
import eu.prideno.common.files.FileUtils;
import eu.prideno.common.logging.ConsoleLog;
import eu.prideno.common.logging.ConsoleLogDestination;
import eu.prideno.common.logging.ConsoleLogRollup;
import eu.prideno.common.logging.Log;
import eu.prideno.common.utils.ThreadUtils;
import eu.prideno.common.utils.os.OSFamily;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class Main {
    public static void main(String[] args) {

        //Command host should keep logs always configured to logs/ subfolder
        ConsoleLog.bind(ConsoleLogDestination.LogsSubfolder, ConsoleLogRollup.None);

        if (args.length == 0) showHelp();
        else {
            String cmd = args[0];
            // Only the first argument is inspected; an unrecognised command matches no case and
            // the program exits silently, since showHelp runs only when there are no arguments at
            // all.
            switch (cmd) {
                case "start":
                    runStart(args);
                    break;
                case "agent":
                    runAgent(args);
                    break;
            }
        }
    }

    private static void showHelp() {
        System.out.println("Type command to display help. Available commands:\n");
        System.out.println("  start  Run UI or download and run the kioskstarter app if needed");
        System.out.println("  agent  Update and run the agent");
    }


    private static void runStart(String[] args) {
        try {
            Log.info("Running \"start\" command");

            // A missing DP_STAGE file throws here, outside the retry loop, so the outer catch
            // prints the message and the command ends.
            String stage = readVariable("DP_STAGE");
            // Each pass downloads and runs the starter, then re-reads the stage, so the loop ends
            // only once DP_STAGE no longer reads provision. A failed download, a failed launch or
            // an unreadable stage file inside the loop is logged and retried after 1.5 seconds
            // with the old stage value.
            while (stage.equals("provision")) {
                Log.info("In provision state. Downloading the starter...");
                try {
                    // A new client is built on every attempt, so changed address or token files
                    // take effect on the next retry.
                    ApiClient apic=createClient();
                    try (InputStream in = apic.receiveFile("api/devinit/downloadStarter")) {

                        //Save the downloaded kioskstarter.jar
                        File wd = new File("/dgs/kioskstarter");
                        wd.mkdirs();
                        File starterJar = new File(wd, "kioskstarter.jar");
                        FileUtils.writeStream(starterJar, in);
                        Log.info("Downloaded " + starterJar.getAbsolutePath());

                        //Run the app
                        Log.info("Executing the starter");
                        Process proc = new ProcessBuilder("java", "-jar", starterJar.getAbsolutePath())
                                .inheritIO()
                                .directory(wd)
                                .start();
                        // Blocking here keeps the stage from being re-read until the starter has
                        // exited.
                        proc.waitFor();
                        Log.info("Starter terminated.");

                    }
                    stage = readVariable("DP_STAGE");
                } catch (Exception ex) {
                    Log.error("Error while downloading the starter", ex);
                    ThreadUtils.sleep(1500);
                }
            }
            // Any stage other than provision or ui leads to no action and the command simply
            // returns.
            if (stage.equals("ui")) {

                //Directly call the UI scripts
                File wd = new File("/dgs/");

                //If the OS is Windows call the bat file
                if (OSFamily.getCurrent() == OSFamily.Windows) {
                    File runner = new File(wd, "restart-ui.bat");
                    Log.info("UI stage. Executing " + runner.getAbsolutePath());
                    startScript(runner, wd);
                }

                //Otherwise call the sh file
                else {
                    File runner = new File(wd, "restart-ui.sh");
                    Log.info("UI stage. Executing " + runner.getAbsolutePath());
                    startScript(runner, wd);
                }
            }
        } catch (Exception ex) {
            System.err.println(ex.getMessage());
        }
    }

    /**
     * Sets the executable bit so the script can be launched directly, ignoring whether that
     * succeeded, then starts it with the inherited console and returns at once without waiting for
     * it to finish.
     */
    private static void startScript(File f, File wd) throws IOException {
        f.setExecutable(true);
        Log.info(f.getAbsolutePath() + " to be started in " + wd.getAbsolutePath());
        new ProcessBuilder(f.getAbsolutePath())
                .directory(wd)
                .inheritIO()
                .start();
    }


    private static void runAgent(String[] args) {

        File dgrcagentfolder;
        File agentinstallfolder;

        try {
            Log.info("Running \"agent\" command");
            dgrcagentfolder = new File("/dgs/dgrcagent");
            dgrcagentfolder.mkdirs();

            // Every agent package is unpacked into this install folder, which each update cycle
            // empties first.
            agentinstallfolder = new File(dgrcagentfolder, "install");
            agentinstallfolder.mkdirs();
        } catch (Exception ex) {
            Log.error("Error while creating agent directories", ex);
            return;
        }

        // The outer loop only restarts the inner loop after an exception escapes it, pausing 10
        // seconds between attempts; neither loop has an exit.
        while (true) {
            try {
                while (true) {
                    try {

                        // Example: a DP_AGENT_VERSION file containing " 12" followed by a newline
                        // gives 12 and requests updateAgent/12; an absent file or text that is not
                        // a number leaves 0.
                        int version = 0;
                        try {
                            version = Integer.parseInt(readVariable("DP_AGENT_VERSION").trim());
                        } catch (Exception ex) {
                            //Version stays 0 when the variable is missing or not a number
                        }

                        Log.info("Current version of agent is " + version + ". Checking for updates...");

                        ApiClient apic=createClient();
                        try(InputStream in = apic.receiveFile("api/devinit/updateAgent/" + version)){

                            // Clearing the folder before writing keeps files from an earlier
                            // package from mixing with the new one; if the request fails this line
                            // is not reached and the previous contents stay.
                            FileUtils.deleteDirectoryContents(agentinstallfolder);
                            File agentpackage = new File(agentinstallfolder, "agent.zip");
                            FileUtils.writeStream(agentpackage,in);
                            Log.info("Downloaded " + agentpackage);
                            FileUnzip.unzip(agentpackage, agentinstallfolder);
                        }

                        // startScript does not wait, so the installer may still be running when
                        // the finally block starts the watchdog.
                        if (OSFamily.getCurrent() == OSFamily.Windows) {
                            File installscript = new File(agentinstallfolder, "install-agent.bat");
                            Log.info("Installing from " + installscript.getAbsolutePath());
                            startScript(installscript, agentinstallfolder);
                        } else {
                            File installscript = new File(agentinstallfolder, "install-agent.sh");
                            Log.info("Installing from " + installscript.getAbsolutePath());
                            startScript(installscript, agentinstallfolder);
                        }
                    } finally {
                        //The watchdog is run even when the update failed
                        File f = new File(dgrcagentfolder, "dgrc.agent.watchdog.jar");
                        Log.info("Executing watchdog in " + f.getAbsolutePath());
                        // The watchdog runs after every cycle, whether the update succeeded or
                        // threw, and is awaited; when it exits the inner loop asks for the next
                        // update. If the watchdog itself cannot start, that exception replaces any
                        // earlier one and reaches the outer catch.
                        Process proc = new ProcessBuilder("java", "-jar", f.getAbsolutePath())
                                .directory(dgrcagentfolder)
                                .inheritIO()
                                .start();
                        proc.waitFor();
                        Log.info("Watchdog terminated");
                    }
                }
            } catch (Exception ex) {
                System.err.println(ex.getMessage());
                ThreadUtils.sleep(10000);
            }

        }
    }

    /**
     * The client gets no Basic credentials; the device is identified only by a custom header whose
     * value joins DP_IDENTITY_STRING and DP_TOKEN with a colon, e.g. identity "dev7" and token
     * "abc" give "dev7:abc". Any of the three files missing makes this throw.
     */
    private static ApiClient createClient() throws Exception {

        String dpDgmanAddr=readVariable("DP_DGMAN_ADDR");
        String dpToken=readVariable("DP_TOKEN");
        String dpIdentityString=readVariable("DP_IDENTITY_STRING");

        String token=dpIdentityString+":"+dpToken;

        ApiClient apic=new ApiClient(dpDgmanAddr);
        apic.setCustomProperty("Device-Access-Token", token);
        return apic;
    }


    /**
     * Reads a setting as the trimmed text of the file of that name; any read failure is replaced
     * by a RuntimeException whose message names the file, without the original exception attached
     * as cause.
     */
    private static String readVariable(String name) throws Exception {

        try {
            File wd = new File("/dgs/firstrun/pack/");
            return FileUtils.readString(new File(wd, name)).trim();
        } catch (Exception ex) {
            throw new RuntimeException("Required file \"" + name + "\" could not be loaded");
        }
    }


}
