package eu.prideno.common.sdb.client;

import java.io.IOException;

/**
 * Database management systems an SdbClientConnection can work on, with their default settings.
 */
public enum SdbManagementSystem {
    /**
     * Postgres defaults to an empty password, not null.
     */
    Postgres("localhost", 5432, "postgres", ""),
    /**
     * Sdb has no default user name or password, matching getInstance, which passes neither to
     * SdbClientSdbImpl.
     */
    Sdb("localhost", 5000, null, null);

    private final String defaultHost;
    private final int defaultPort;
    private final String defaultUsername;
    private final String defaultPassword;

    SdbManagementSystem(String defaultHost, int defaultPort, String defaultUsername, String defaultPassword) {
        this.defaultHost = defaultHost;
        this.defaultPort = defaultPort;
        this.defaultUsername = defaultUsername;
        this.defaultPassword = defaultPassword;
    }

    public String getDefaultHost() {
        return defaultHost;
    }

    public int getDefaultPort() {
        return defaultPort;
    }

    public String getDefaultUsername() {
        return defaultUsername;
    }

    public String getDefaultPassword() {
        return defaultPassword;
    }

    /**
     * Creates a client of this system; the SDB server takes no user name or password.
     */
    public SdbClient getInstance(String host, int port, String username, String password, String clientInfo) throws IOException {
        if (this == Postgres) {
            return new SdbClientPostgresImpl(host, port, username, password, clientInfo);
        }
        // Every value other than Postgres gets an SDB client, and the given username and password
        // are ignored on this path.
        return new SdbClientSdbImpl(host, port, clientInfo);
    }
}
