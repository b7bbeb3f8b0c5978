package eu.prideno.common.sdb.client;

import eu.prideno.common.sdb.DatabaseTransaction;

/**
 * A transaction of an SdbClient: commit() keeps the changes, close() without a commit drops them.
 */
public abstract class SdbTransaction implements DatabaseTransaction {
}
