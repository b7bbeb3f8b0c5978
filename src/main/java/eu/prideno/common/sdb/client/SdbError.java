/*
 * Unchecked database failure. wrapSqlException builds the message as "<server info>: <SQL
 * message>" and keeps the SQLException as its cause.
 */
package eu.prideno.common.sdb.client;

import java.sql.SQLException;

/**
 * Unchecked database error; a wrapped SQLException stays its cause.
 */
public class SdbError extends RuntimeException {

    public SdbError(String message) {
        super(message);
    }

    public SdbError(String message, Throwable cause) {
        super(message, cause);
    }

    public static SdbError wrapSqlException(SdbClient client, SQLException ex) {
        return new SdbError(client.getServerInfo() + ": " + ex.getMessage(), ex);
    }
}
