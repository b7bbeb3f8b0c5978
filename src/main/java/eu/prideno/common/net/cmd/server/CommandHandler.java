/*
 * Groups command names with the listeners that serve them. processCommand matches the name
 * exactly, builds one Command and runs every listener on it in order; an exception from a listener
 * stops the remaining ones and reaches Connection. It returns true on a match even if no listener
 * replied.
 */
package eu.prideno.common.net.cmd.server;

import java.util.ArrayList;
import java.util.HashSet;

public class CommandHandler {
    HashSet<String> commands = new HashSet<>();
    ArrayList<CommandListener> listeners = new ArrayList<>();


    void addCommand(String cmd) {
        commands.add(cmd);
    }

    void addListener(CommandListener listener) {
        listeners.add(listener);
    }

    boolean processCommand(Connection connection, String cmdName, String cmdText) throws Exception {
        if (commands.contains(cmdName)) {
            var cmd = new Command(connection, this, cmdName, cmdText);
            for (var listener : listeners) {
                listener.runCommand(connection, cmd);
            }
            return true;
        }

        return false;
    }
}
