package eu.prideno.common.net;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * The TLS settings the project applies to its server sockets (not javax.net.ssl.SSLContext: the key
 * material comes from the default JSSE factory, that is, from the javax.net.ssl.keyStore and
 * javax.net.ssl.keyStorePassword properties). {@link #create} builds a javax.net.ssl.SSLContext from given store files.
 */
public class SSLContext {
    /**
     * Shared instance. Protocols are tried in the order given.
     */
    private static final SSLContext DEFAULT = new SSLContext("TLSv1.3", "TLSv1.2");

    private final String[] protocols;

    /**
     * @param protocols the protocols to enable, among those the socket supports
     */
    public SSLContext(String... protocols) {
        // The passed array is kept as it is, so later changes to it by the caller affect
        // configure.
        this.protocols = protocols;
    }

    /** TLS 1.3 and 1.2. */
    public static SSLContext getDefault() {
        return DEFAULT;
    }

    /**
     * Builds a TLS context from the key and trust store files as they are now, unlike the default context, which
     * reads the javax.net.ssl properties only once. A null key store stands for the javax.net.ssl.keyStore and
     * javax.net.ssl.keyStorePassword properties, a null trust store for the JVM's default trust.
     */
    public static javax.net.ssl.SSLContext create(String keyStore, String keyStorePassword, String trustStore, String trustStorePassword) throws IOException {
        // With no key store given, both path and password come from the properties, and any
        // password passed is ignored.
        if (keyStore == null) {
            keyStore = System.getProperty("javax.net.ssl.keyStore");
            keyStorePassword = System.getProperty("javax.net.ssl.keyStorePassword");
        }
        try {
            char[] keyPassword = keyStorePassword == null ? null : keyStorePassword.toCharArray();
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // KeyStore.getInstance(File, char[]) detects the store type from the file. The same
            // password opens the store and its keys.
            kmf.init(keyStore == null ? null : KeyStore.getInstance(new File(keyStore), keyPassword), keyPassword);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trustStore == null ? null : KeyStore.getInstance(new File(trustStore), trustStorePassword == null ? null : trustStorePassword.toCharArray()));
            javax.net.ssl.SSLContext context = javax.net.ssl.SSLContext.getInstance("TLS");
            // A null SecureRandom lets the platform pick its default source.
            context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            return context;
        } catch (GeneralSecurityException ex) {
            // Store, key and algorithm failures reach callers as IOException, with the cause kept.
            throw new IOException(ex);
        }
    }

    /**
     * Enables on the socket those of the context's protocols that it supports.
     */
    public static void configure(SSLServerSocket socket, SSLContext context) {
        // Protocols the socket does not support are dropped. If none remain, the socket's enabled
        // protocols stay unchanged.
        var supported = Arrays.asList(socket.getSupportedProtocols());
        String[] enabled = Arrays.stream(context.protocols).filter(supported::contains).toArray(String[]::new);
        if (enabled.length > 0) socket.setEnabledProtocols(enabled);
    }
}
