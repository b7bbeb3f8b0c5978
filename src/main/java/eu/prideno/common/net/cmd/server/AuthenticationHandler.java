/*
 * Checks the text after the method name; returning null rejects the client.
 */
package eu.prideno.common.net.cmd.server;

public interface AuthenticationHandler {
    AuthenticatedUser authenticate(String data);
}
