package eu.prideno.common.sdb.client;

/**
 * An interface that is notified about database operations
 */
public interface SdbListener {
    /**
     * Called when a database operation has been performed
     * @param operationType the operation being completed
     * @param rowCount the count of rows the operation touched or returned (0 for DDL)
     * @param durationMillis the duration of the operation in milliseconds
     * @param success true if the operation has been completed successfully
     */
    void databaseOperation(SdbOperationType operationType, long rowCount, long durationMillis, boolean success);
}
