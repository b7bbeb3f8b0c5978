package eu.prideno.common.sdb.client;

/**
 * Types of operations performed on a database
 */
public enum SdbOperationType
{
    /**
     * Selects records from the database
     */
    SELECT,
    /**
     * Insert records into the database
     */
    INSERT,
    /**
     * Updates records in the database
     */
    UPDATE,
    /**
     * Deletes records from the database
     */
    DELETE,
    /**
     * Creates or modifies the structure of the database
     */
    DDL,
    /**
     * Executes raw SQL queries
     */
    QUERY,
    /**
     * Executes SQL command - a non-select custom SQL statement
     */
    COMMAND
}
