/*
 * A single contract over one database server: connection details, listeners, transactions, raw
 * SQL, and the structure and data of databases, tables, fields and indexes.
 * SdbManagementSystem.getInstance chooses the implementation. The SQL and index methods declare no
 * checked exception, while the database, table, field and data methods declare IOException. As an
 * AutoCloseable, a client fits try-with-resources.
 */
package eu.prideno.common.sdb.client;

import eu.prideno.common.sdb.RecordReader;
import eu.prideno.common.sdb.Recordset;
import eu.prideno.common.sdb.RecordsetDefaultValue;
import eu.prideno.common.sdb.RecordsetFieldType;
import eu.prideno.common.sdb.SdbStatusCodes;

import java.io.IOException;
import java.util.Map;

/**
 * Operations of a database server as SdbClientConnection uses them; implemented for PostgreSQL
 * (SdbClientPostgresImpl) and for an SDB command server (SdbClientSdbImpl).
 */
public interface SdbClient extends AutoCloseable {
    String getServerInfo();

    String getHost();

    int getPort();

    SdbManagementSystem getDbmsType();

    void addListener(SdbListener listener);

    void removeListener(SdbListener listener);

    SdbTransaction newTransaction();

    /**
     * The SQL is passed together with varargs arguments; unlike the structure methods, this call
     * declares no checked exception.
     */
    Recordset executeQuery(String sql, Object... args);

    void executeCommand(String sql, Object... args);

    void createIndex(String tableName, String... fieldNames);

    void deleteIndex(String tableName, String... fieldNames);

    Iterable<String> listDatabases() throws IOException;

    SdbStatusCodes.DatabaseStatus checkDatabaseStatus(String dbName) throws IOException;

    void selectDatabase(String dbName) throws IOException;

    void createDatabase(String dbName) throws IOException;

    /**
     * dropConnections tells the server whether other connections to the database may be ended so
     * the call can go ahead.
     */
    void deleteDatabase(String dbName, boolean dropConnections) throws IOException;

    void renameDatabase(String name, String newName, boolean dropConnections) throws IOException;

    Iterable<String> listTables() throws IOException;

    SdbStatusCodes.TableStatus checkTableStatus(String tableName) throws IOException;

    /**
     * This is the only table method that names the database as well as the table.
     */
    void createTable(String dbName, String tableName) throws IOException;

    void deleteTable(String tableName) throws IOException;

    long getTableLength(String tableName) throws IOException;

    /**
     * Gives only the field names; listFieldMetadata also gives nullability, types and the kind of
     * default.
     */
    Iterable<String> listFields(String tableName) throws IOException;

    Iterable<SdbFieldMetadata> listFieldMetadata(String tableName) throws IOException;

    void createField(String tableName, String fieldName, RecordsetFieldType fieldType) throws IOException;

    void createReference(String tableName, String fieldName, String targetTable, String targetField) throws IOException;

    /**
     * The value of a RecordsetDefaultValue is never null, since its constructor turns null into an
     * empty string.
     */
    void defineFieldDefaultValue(String tableName, String fieldName, RecordsetDefaultValue defaultValue) throws IOException;

    void deleteFields(String tableName, String... fieldNames) throws IOException;

    Recordset getSnapshot(String tableName) throws IOException;

    /**
     * @param args triples of field name, operator (eq, ne, gt, lw) and value; all must hold
     */
    Recordset getSnapshot(String tableName, String... args) throws IOException;

    RecordReader reader(String tableName) throws IOException;

    /**
     * There are two overloads: a whole Recordset, or a single record as a map from field name to
     * value.
     */
    Recordset insertData(String tableName, Recordset rs) throws IOException;

    long insertData(String tableName, Map<String, Object> oneRecord) throws IOException;

    Recordset updateData(String tableName, Recordset rs) throws IOException;

    long updateData(String tableName, Map<String, Object> oneRecord) throws IOException;

    void deleteData(String tableName, Recordset rs) throws IOException;

    /**
     * It redeclares Exception, so try-with-resources around a client has to handle Exception.
     */
    @Override
    void close() throws Exception;
}
