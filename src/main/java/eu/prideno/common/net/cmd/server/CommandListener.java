/*
 * Called for each matched command; it must send the reply itself, because the connection sends
 * none for a matched command.
 */
package eu.prideno.common.net.cmd.server;

public interface CommandListener {
    void runCommand(Connection connection, Command cmd) throws Exception;
}
