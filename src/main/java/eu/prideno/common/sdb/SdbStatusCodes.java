package eu.prideno.common.sdb;

/**
 * Status codes of databases and tables; the names are the PDB/PTB reply of the SDB protocol.
 */
public class SdbStatusCodes {
	/**
	 * SdbClientConnection selects the database on Ok, creates it on NotExisting and fails on any
	 * other value.
	 */
	public enum DatabaseStatus {
		Ok,
		NotExisting,
		NotAccessible
	}

	/**
	 * expectTable creates the table only on NotExisting; any other value still yields an
	 * expectation.
	 */
	public enum TableStatus {
		Ok,
		NotExisting,
		NotAccessible
	}
}
