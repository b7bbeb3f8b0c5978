/*
 * A transaction used with try-with-resources; close() throws no checked exception.
 */
package eu.prideno.common.sdb;

public interface DatabaseTransaction extends AutoCloseable{

	@Override
	void close();

	public void commit();
}
