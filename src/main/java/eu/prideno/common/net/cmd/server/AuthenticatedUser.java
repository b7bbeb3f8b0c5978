/*
 * A logged-in client; its display name is sent in the welcome line.
 */
package eu.prideno.common.net.cmd.server;

public interface AuthenticatedUser
{
    String getDisplayName();
}
