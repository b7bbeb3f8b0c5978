/*
 * Unchecked exception the client throws when the server reports an error or sends a response of
 * the wrong kind.
 */
package eu.prideno.common.net.cmd.client;

public class CommandClientError extends RuntimeException {
    public CommandClientError() {
    }

    public CommandClientError(String message) {
        super(message);
    }

    public CommandClientError(String message, Throwable cause) {
        super(message, cause);
    }

    public CommandClientError(Throwable cause) {
        super(cause);
    }
}
