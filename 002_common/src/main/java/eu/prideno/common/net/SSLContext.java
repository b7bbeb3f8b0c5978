package eu.prideno.common.net;

import java.util.Arrays;

import javax.net.ssl.SSLServerSocket;

/**
 * The TLS settings the project applies to its server sockets (not javax.net.ssl.SSLContext: the key
 * material comes from the default JSSE factory, that is, from the javax.net.ssl.keyStore and
 * javax.net.ssl.keyStorePassword properties).
 */
public class SSLContext {
    private static final SSLContext DEFAULT = new SSLContext("TLSv1.3", "TLSv1.2");

    private final String[] protocols;

    /**
     * @param protocols the protocols to enable, among those the socket supports
     */
    public SSLContext(String... protocols) {
        this.protocols = protocols;
    }

    /** TLS 1.3 and 1.2. */
    public static SSLContext getDefault() {
        return DEFAULT;
    }

    /**
     * Enables on the socket those of the context's protocols that it supports.
     */
    public static void configure(SSLServerSocket socket, SSLContext context) {
        var supported = Arrays.asList(socket.getSupportedProtocols());
        String[] enabled = Arrays.stream(context.protocols).filter(supported::contains).toArray(String[]::new);
        if (enabled.length > 0) socket.setEnabledProtocols(enabled);
    }
}
