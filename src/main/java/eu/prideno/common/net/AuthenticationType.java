package eu.prideno.common.net;

/**
 * Authentication model of a TLS connection.
 */
public enum AuthenticationType {
	/** Only the server presents a certificate (default). */
	ServerAuthentication,
	/** Both sides present a certificate; the server needs the client's. */
	MutualAuthentication,
	/** The accepting side takes the TLS client role in the handshake. */
	ClientOnlyAuthentication
}
