/*
 * Runs SQL, inline or from named files, with parameter values. Queries return a Recordset,
 * commands return nothing, and newTransaction opens a transaction.
 */
package eu.prideno.common.sdb;

public interface DatabaseConnection {
	Recordset executeQuery(String sql,Object... parameters);
	void executeCommand(String sql,Object... parameters);
	@Deprecated Recordset executeSql(String sql,Object... parameters);

	Recordset executeQueryFile(String name,Object... parameters);
	void executeCommandFile(String name,Object... parameters);
	Iterable<String> listSqlFiles();

	DatabaseTransaction newTransaction();
}
