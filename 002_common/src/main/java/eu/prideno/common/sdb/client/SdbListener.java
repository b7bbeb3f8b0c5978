package eu.prideno.common.sdb.client;

/**
 * An interface that is notified about database operations
 */
public interface SdbListener {
    /**
     * Called when a database operation has been performed
     * @param operationType the operation being completed
     * @param tableId an identifier related to the operation
     * @param rowCount a count related to the operation
     * @param success true if the operation has been completed successfully
     */
    void databaseOperation(SdbOperationType operationType, long tableId, long rowCount, boolean success);
}
