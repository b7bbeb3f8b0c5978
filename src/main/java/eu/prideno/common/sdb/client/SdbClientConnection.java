package eu.prideno.common.sdb.client;

import eu.prideno.common.data.DateTime;
import eu.prideno.common.files.StringList;
import eu.prideno.common.logging.Log;
import eu.prideno.common.sdb.DatabaseConnection;
import eu.prideno.common.sdb.DatabaseTransaction;
import eu.prideno.common.sdb.DynamicRecordset;
import eu.prideno.common.sdb.Recordset;
import eu.prideno.common.sdb.RecordsetDefaultValue;
import eu.prideno.common.sdb.RecordsetFieldType;
import eu.prideno.common.sdb.SdbStatusCodes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/** Represents an authenticated and established connection to the selected database server. */
public class SdbClientConnection implements DatabaseConnection, AutoCloseable {

    private static boolean cacheSqlFiles = false;
    /**
     * Keys are compared ignoring case, so "Init.sql" and "init.sql" share one cache entry. The
     * cache is static and therefore shared by every connection, keyed by the file's path, so a
     * relative name is kept apart for each base package.
     */
    private final static TreeMap<String, String> SQL_FILE_CACHE = new TreeMap<>(String::compareToIgnoreCase);
    private final Object lock = new Object();
    private static final Object STATIC_LOCK = new Object();
    private SdbClient sdbClient;
    private String database;
    private final SdbManagementSystem sms;

    /**
     * Adds a listener for SDB events.
     * @param listener Listener to be called when an SDB event occurs.
     */
    public void addListener(SdbListener listener) {
        sdbClient.addListener(listener);
    }

    /**
     * Removes a listener for SDB events.
     * @param listener Existing listener to be removed.
     */
    public void removeListener(SdbListener listener) {
        sdbClient.removeListener(listener);
    }

    public String getDatabase() { return database; }

    public SdbManagementSystem getSms() {
        return sms;
    }

    public SdbClient getSdbClient() {
        return sdbClient;
    }

    /**
     * Initializes a new instance using an externally obtained connection.
     * @param client Already acquired SDB client.
     * @param database Name of the currently selected database.
     */
    public SdbClientConnection(SdbClient client, String database) throws IOException {
        // The client is adopted as it is. No database status check or selection is done here,
        // unlike the other constructors.
        this.database = database;
        this.sdbClient = client;
        this.sms = client.getDbmsType();
    }

    /**
     * Establishes a new connection to the specified SqlDatabase with the default settings.
     * @param sms Selected database management system.
     * @param database Name of the database selected for connection.
     * @throws IOException Thrown on connection errors or when the database is inaccessible,
     */
    public SdbClientConnection(SdbManagementSystem sms, String database) throws IOException {
        this(sms, database, null, null, null, null);
    }

    /**
     * Establishes a new connection to the specified SqlDatabase with the default credentials.
     * @param sms Selected database management system.
     * @param database Name of the database selected for connection.
     * @param host Database management server host address (IP, hostname, etc.)
     * @param port Database server port number.
     * @throws IOException Thrown on connection errors or when the database is inaccessible,
     */
    public SdbClientConnection(SdbManagementSystem sms, String database, String host, Integer port) throws IOException {
        this(sms, database, host, port, null, null);
    }

    /**
     * Establishes a new connection to the specified SqlDatabase. If the database does not exist, it is created.
     * @param sms Selected database management system.
     * @param database Name of the database selected for connection.
     * @param host Database management server host address (IP, hostname, etc.)
     * @param port Database server port number.
     * @param username User name, or <code>null</code> for the default one.
     * @param password Password, or <code>null</code> for the default one.
     * @throws IOException Thrown on connection errors or when the database is inaccessible,
     */
    public SdbClientConnection(SdbManagementSystem sms, String database, String host, Integer port,
                               String username, String password) throws IOException {
        this.database = database;
        this.sms = sms;
        // Each null argument is replaced separately by its own system default, so callers can
        // override only some of them.
        if (host == null) host = sms.getDefaultHost();
        if (port == null) port = sms.getDefaultPort();
        if (username == null) username = sms.getDefaultUsername();
        if (password == null) password = sms.getDefaultPassword();
        sdbClient = sms.getInstance(host, port, username, password, getClass().getCanonicalName());
        // Only Ok and NotExisting are accepted. Any other status fails construction after the
        // client instance has already been obtained, so the client is closed again.
        try {
            SdbStatusCodes.DatabaseStatus status = sdbClient.checkDatabaseStatus(database);
            if (status == SdbStatusCodes.DatabaseStatus.Ok) {
                sdbClient.selectDatabase(database);
            } else if (status == SdbStatusCodes.DatabaseStatus.NotExisting) {
                Log.info("Database was not found. Creating a new one...");
                // A newly created database is not explicitly selected here, unlike the Ok branch.
                sdbClient.createDatabase(database);
            } else {
                throw new IOException("Database is inaccessible");
            }
        } catch (IOException | RuntimeException ex) {
            try {
                sdbClient.close();
            } catch (Exception closeEx) {
                ex.addSuppressed(closeEx);
            }
            throw ex;
        }
    }

    /**
     * Enables/disables SQL file caching. When enabled, the SQL file contents are not re-acquired from the source
     * for each function call. Disabling the cache clears it.
     * @param value Boolean value indicating whether the SQL file cache should be enabled.
     */
    public static void setCacheSqlFiles(boolean value) {
        // Only disabling clears the cache. Re-enabling starts from an empty cache, so stale file
        // contents are not served after toggling.
        cacheSqlFiles = value;
        if (! value) {
            synchronized (SQL_FILE_CACHE) {
                SQL_FILE_CACHE.clear();
            }
        }
    }

    @Override
    public DatabaseTransaction newTransaction() {
        return sdbClient.newTransaction();
    }

    /** Represents the expected structure of a single table. */
    public class TableExpectation {

        /** Current table name. */
        String tableName;

        /**
         * Indicates that there should be a string field with the specified name.
         * If such a field does not exist, it will be created.
         * @param fieldName Expected field name.
         * @return Current TableExpectation instance for further operations.
         * @throws IOException Thrown on errors.
         */
        public TableExpectation expectField(String fieldName) throws IOException {
            return expectField(fieldName, RecordsetFieldType.StringField);
        }

        /**
         * Indicates that there should be a field with the specified name and type.
         * If such a field does not exist, it will be created.
         * @param fieldName Expected field name.
         * @param fieldType Type of the expected field.
         * @return Current TableExpectation instance for further operations.
         * @throws IOException Thrown on errors.
         */
        public TableExpectation expectField(String fieldName, RecordsetFieldType fieldType) throws IOException {
            synchronized (lock) {
                sdbClient.createField(tableName, fieldName, fieldType);
                return this;
            }
        }

        /**
         * Indicates that there should be a field with the specified name and default value.
         * The field type is taken from the default value.
         * @param fieldName Expected field name.
         * @param defaultValue Default value of the field.
         * @return Current TableExpectation instance for further operations.
         * @throws IOException Thrown on errors.
         */
        public TableExpectation expectField(String fieldName, RecordsetDefaultValue defaultValue) throws IOException {
            synchronized (lock) {
                // A null default value passes a null field type to createField. When a default is
                // given, the field is created before its default value is defined.
                sdbClient.createField(tableName, fieldName, defaultValue == null ? null : defaultValue.getFieldType());
                if (defaultValue != null) {
                    sdbClient.defineFieldDefaultValue(tableName, fieldName, defaultValue);
                }
                return this;
            }
        }

        /**
         * Indicates that there should be a reference to another table.
         * If such a field does not exist, it will be created.
         * @param fieldName Expected reference field name.
         * @return Current TableExpectation instance for further operations.
         * @throws IOException Thrown on errors.
         */
        public TableExpectation expectReference(String fieldName) throws IOException {
            // Example: expectReference("Customer") links field "Customer" to table "Customer",
            // column "CustomerId".
            return expectReference(fieldName, fieldName, fieldName + "Id");
        }

        /**
         * Indicates that there should be a reference to another table.
         * If such a field does not exist, it will be created.
         * @param toTable Name of the table the reference points at.
         * @param fieldName Expected reference field name.
         * @return Current TableExpectation instance for further operations.
         * @throws IOException Thrown on errors.
         */
        public TableExpectation expectReference(String fieldName, String toTable) throws IOException {
            return expectReference(fieldName, toTable, toTable + "Id");
        }

        /**
         * Indicates that there should be a reference to the specified field of another table.
         * If such a field does not exist, it will be created.
         * @param toTable Name of the table the reference points at.
         * @param fieldName Expected reference field name.
         * @param toTableField Name of the referenced field.
         * @return Current TableExpectation instance for further operations.
         * @throws IOException Thrown on errors.
         */
        public TableExpectation expectReference(String fieldName, String toTable, String toTableField) throws IOException {
            synchronized (lock) {
                sdbClient.createReference(tableName, fieldName, toTable, toTableField);
                return this;
            }
        }

        /**
         * Deletes the specified field.
         * @param fieldName Name of the field to be deleted.
         * @return Current TableExpectation instance for further operations.
         * @throws IOException Thrown on errors.
         */
        public TableExpectation disownField(String fieldName) throws IOException {
            synchronized(lock) {
                sdbClient.deleteFields(tableName, fieldName);
                return this;
            }
        }

        /**
         * Expects an index on the specified table fields.
         * If the index does not exists, it will be created.
         * @param fieldNames Expected index fields.
         * @return Current TableExpectation instance for further operations.
         * @throws IOException Thrown on errors.
         */
        public TableExpectation expectIndex(String... fieldNames) throws IOException {
            synchronized(lock) {
                sdbClient.createIndex(tableName, fieldNames);
                return this;
            }
        }

        /**
         * Excludes an index on the specified fields if such an index existed.
         * @param fieldNames Redundant index fields.
         * @return Current TableExpectation instance for further operations.
         * @throws IOException Thrown on errors.
         */
        public TableExpectation disownIndex(String... fieldNames) throws IOException {
            synchronized(lock) {
                sdbClient.deleteIndex(tableName, fieldNames);
                return this;
            }
        }

        /**
         * Initializes a new TableExpectation instance for the specified table.
         * @param table Name of the table on which the following expectations apply.
         */
        public TableExpectation(String table) {
            this.tableName = table;
        }
    }

    /**
     * Expect a table with the specified name. If such a table does not exist, it will be created.
     * @param tableName Name of the expected table.
     * @return Current TableExpectation instance for further operations.
     * @throws IOException Thrown on errors.
     */
    public TableExpectation expectTable(String tableName) throws IOException {
        synchronized (lock) {
            SdbStatusCodes.TableStatus status = sdbClient.checkTableStatus(tableName);
            // The table is created only when its status is NotExisting. Any other status still
            // returns an expectation for the table.
            if (status == SdbStatusCodes.TableStatus.NotExisting) {
                sdbClient.createTable(database, tableName);
            }
            return new TableExpectation(tableName);
        }
    }

    /** Executes a single-row insert or update statement on the selected table. */
    public abstract class SingleRowStatement {

        /** Name of the current table. */
        protected String table;

        /** Inserted or updated values. */
        protected TreeMap<String, Object> map = new TreeMap<>(String::compareToIgnoreCase);

        /**
         * Adds a <code>null</code> value to the specified column.
         * @param field Name of the column to be set to <code>null</code>.
         * @return Current instance of a SingleRowStatement object.
         */
        public SingleRowStatement addValueNull(String field) {
            map.put(field, null);
            return this;
        }

        /**
         * Adds a string value to the specified column.
         * @param field    Full name of the column to be set.
         * @param value    Value to be set to the column.
         * @return Current instance of a SingleRowStatement object.
         */
        public SingleRowStatement addValue(String field, String value) {
            map.put(field, value);
            return this;
        }

        /**
         * Adds an enum value to the specified column. The value is stored by its name.
         * @param field    Full name of the column to be set.
         * @param value    Value to be set to the column.
         * @return Current instance of a SingleRowStatement object.
         */
        public SingleRowStatement addValue(String field, Enum value) {
            if (value == null) {
                map.put(field, null);
            } else {
                map.put(field, value.name());
            }
            return this;
        }

        /**
         * Adds a numeric value to a specified column.
         * @param field    Full name of the column to be set.
         * @param value    Numeric value to be set to the column.
         * @return Current instance of a SingleRowStatement object.
         */
        public SingleRowStatement addValue(String field, int value) {
            map.put(field, String.valueOf(value));
            return this;
        }


        /**
         * Adds a numeric value to a specified column.
         * @param field    Full name of the column to be set.
         * @param value    Numeric value to be set to the column.
         * @return Current instance of a SingleRowStatement object.
         */
        public SingleRowStatement addValue(String field, Integer value) {
            if (value == null) {
                map.put(field, null);
            } else {
                map.put(field, String.valueOf(value));
            }
            return this;
        }

        /**
         * Adds a numeric value to a specified column.
         * @param field    Full name of the column to be set.
         * @param value    Numeric value to be set to the column.
         * @return Current instance of a SingleRowStatement object.
         */
        public SingleRowStatement addValue(String field, long value) {
            map.put(field, String.valueOf(value));
            return this;
        }


        /**
         * Adds a numeric value to a specified column.
         * @param field    Full name of the column to be set.
         * @param value    Numeric value to be set to the column.
         * @return Current instance of a SingleRowStatement object.
         */
        public SingleRowStatement addValue(String field, Long value) {
            if (value == null) {
                map.put(field, null);
            } else {
                map.put(field, String.valueOf(value));
            }
            return this;
        }

        /**
         * Adds a boolean value to a specified column.
         * @param field    Full name of the column to be set.
         * @param value    Boolean value to be set to the column.
         * @return Current instance of a SingleRowStatement object.
         */
        public SingleRowStatement addValue(String field, boolean value) {
            // Booleans are stored as "t"/"f". getPropertyBool does not recognise these; it accepts
            // "1", "true" or "yes".
            map.put(field, value ? "t": "f");
            return this;
        }

        /**
         * Adds a date time value to a specified column.
         * @param field    Full name of the column to be set.
         * @param value    DateTime value to be set to the column.
         * @return Current instance of a SingleRowStatement object.
         */
        public SingleRowStatement addValue(String field, DateTime value) {
            map.put(field, (value == null) ? null : value.toString());
            return this;
        }

        /**
         * Each name=value pair of the list becomes one column; duplicate names keep the last
         * value.
         */
        public SingleRowStatement addValues(StringList values){
            for(int i = 0; i < values.count(); i++) {
                map.put(values.getName(i), values.getValueFromIndex(i));
            }
            return this;
        }

        public SingleRowStatement addValues(Map<String, ? extends Object> values) {
            // Every non-null value is stored through String.valueOf, so typed values reach the
            // server as text.
            values.forEach((k, v) -> map.put(k, v == null ? null : String.valueOf(v)));
            return this;
        }

        public SingleRowStatement addValueIf(String field, String value, boolean condition){
            if (!condition)    return this;
            return addValue(field, value);
        }

        public SingleRowStatement addValueIf(String field, Enum value, boolean condition){
            if (!condition)    return this;
            return addValue(field, value);
        }

        public SingleRowStatement addValueIf(String field, boolean value, boolean condition){
            if (!condition)    return this;
            return addValue(field, value);
        }

        public SingleRowStatement addValueIf(String field, int value, boolean condition){
            if (!condition)    return this;
            return addValue(field, value);
        }

        public SingleRowStatement addValueIf(String field, DateTime value, boolean condition){
            if (!condition)    return this;
            return addValue(field, value);
        }

        /**
         * Executes the statement, generating an action on the server.
         * @return Unique ID of the affected database item.
         * @throws IOException Exception thrown on a database or network error.
         */
        public abstract String execute() throws IOException;

        /**
         * Executes the statement, generating an action on the server.
         * @return Unique ID of the affected database item.
         * @throws IOException Exception thrown on a database or network error.
         */
        public abstract long executeAndGetId() throws IOException;
    }

    public class InsertStatement extends SingleRowStatement {
        /**
         * The flag is stored but not used by executeAndGetId in this class.
         */
        private final boolean onlyExistingFields;

        /**
         * Executes the insert statement, generating an action on the server Database.
         * @return Unique ID of the newly inserted row, as a string.
         * @throws IOException Exception thrown on a database or network error.
         */
        @Override
        public String execute() throws IOException {
            return "" + executeAndGetId();
        }

        /**
         * Executes the insert statement, generating an action on the SDB server.
         * @return Unique ID of the newly inserted row.
         * @throws IOException Exception thrown on a database or network error.
         */
        @Override
        public long executeAndGetId() throws IOException {
            synchronized (lock) {
                return sdbClient.insertData(table, map);
            }
        }

        /**
         * Initializes a new InsertStatement instance.
         * @param table Name of a table in which a new row should be inserted.
         */
        public InsertStatement(String table, boolean onlyExistingFields) {
            super();
            this.table = table;
            this.onlyExistingFields = onlyExistingFields;
        }
    }

    public class UpdateStatement extends SingleRowStatement {

        /** Unique ID of the row to be updated. */
        String rowId;

        /**
         * Executes the update statement, generating an action on the SDB server.
         * @return Unique ID of the updated row, as a string.
         * @throws IOException Exception thrown on a database or network error.
         */
        @Override
        public String execute() throws IOException {
            return "" + executeAndGetId();
        }

        /**
         * Executes the update statement, generating an action on the SDB server.
         * @return Unique ID of the updated row.
         * @throws IOException Exception thrown on a database or network error.
         */
        @Override
        public long executeAndGetId() throws IOException {
            // The id column "<table>Id" is put into the values map on every execute and overrides
            // any value the caller set for it. An update needs this column to identify the row.
            map.put(table + "Id", rowId);
            synchronized (lock) {
                return sdbClient.updateData(table, map);
            }
        }

        /**
         * Initializes a new UpdateStatement instance.
         * @param table Name of a table in which the row should be updated.
         * @param rowId Unique ID of the row to be updated.
         */
        public UpdateStatement(String table, String rowId) {
            super();
            this.table = table;
            this.rowId = rowId;
        }
    }

    /**
     * Returns a new InsertStatement instance for data insertion.
     * @param table Name of the table in which to execute the insert statement.
     */
    public InsertStatement insert(String table) {
        return new InsertStatement(table, false);
    }

    /**
     * Returns a new InsertStatement instance for data insertion.
     * @param table Name of the table in which to execute the insert statement.
     */
    public InsertStatement insert(String table, boolean onlyExistingFields) {
        return new InsertStatement(table, onlyExistingFields);
    }

    public void insert(String table, Recordset recordset) throws IOException {
        synchronized (lock) {
            sdbClient.insertData(table, recordset);
        }
    }

    public void insert(String table, Map<String, Object> record) throws IOException {
        synchronized (lock) {
            sdbClient.insertData(table, record);
        }
    }

    public SingleRowStatement insertOrUpdate(String table, String fields, Object... values)  throws IOException{
        String[] field = fields.split(",");
        // Example: fields "A,B" need exactly two values; names are trimmed where used, as select
        // trims them.
        if( field.length != values.length)
            throw new RuntimeException("Field and value counts do not match");
        Recordset select = select(table,field, values);
        InsertStatement insertStatement;
        if(select.exists()) {
            // When the row exists, the update statement comes back empty and the caller must add
            // the values to change. When the row is missing, the lookup values are pre-filled into
            // the insert.
            return new UpdateStatement(table, select.getValue(table + "Id"));
        }
        else {
            insertStatement = new InsertStatement( table, true);
            for(int index = 0; index < field.length; index++){
                if(values[index]==null)         insertStatement.addValueNull(field[index].trim());
                else                            insertStatement.addValue(field[index].trim(), String.valueOf(values[index]));
            }
            return insertStatement;
        }
    }

    /**
     * Executes a complex insert/update operation. If the supplied rowId is <code>null</code>, empty or "0",
     * a new row will be inserted. Otherwise the row with the supplied rowId will be updated.
     * @param table Name of the table in which to execute the statement.
     * @param rowId Unique ID of the row to be inserted or updated inside of the selected table.
     * @return A <code>SingleRowStatement</code> instance for adding values to the current row.
     */
    public SingleRowStatement insertOrUpdate(String table, String rowId) {
        // An id of null, "" or "0" means insert; any other string is treated as an existing row
        // id.
        if ("".equals(rowId) || rowId == null || "0".equals(rowId)) {
            return new InsertStatement(table, true);
        } else {
            return new UpdateStatement(table, rowId);
        }
    }

    /**
     * Returns an UpdateStatement object for data updating.
     * @param table Name of the table in which to execute the update statement.
     * @param rowId Unique ID of the row to be updated.
     * @return UpdateStatement object for the selected statement.
     */
    public UpdateStatement update(String table, String rowId) {
        return new UpdateStatement(table, rowId);
    }


    /**
     * Returns an UpdateStatement object for data updating.
     * @param table Name of the table in which to execute the update statement.
     * @param rowId Unique ID of the row to be updated.
     * @return UpdateStatement object for the selected statement.
     */
    public UpdateStatement update(String table, long rowId) {
        return new UpdateStatement(table, "" + rowId);
    }

    /**
     * Update selected record
     * @param table Name of the table in which to execute the update statement.
     * @param recordset recordset with the values to be updated
     * @throws IOException Thrown on SDB error..
     */
    public Recordset update(String table, Recordset recordset) throws IOException {
        synchronized (lock) {
            return sdbClient.updateData(table, recordset);
        }
    }

    /**
     * Update selected record by specified map of fields/values<br>
     * The map key must contain '{table_name}Id' and value must have a value of 'rowId' id field
     * @param table Name of the table in which to execute the update statement
     * @param record map of fields/values which will be updated<br>
     *               record must contain {table_name}Id and it's value must have a existing rowId
     * @throws IOException Thrown on SDB error.
     */
    public long update(String table, Map<String, Object> record) throws IOException {
        synchronized (lock) {
            return sdbClient.updateData(table, record);
        }
    }

    /**
     * Deletes a single row on the currently selected database from the provided row ID.
     * @param table Name of the table from which to delete the entry.
     * @param rowId Unique ID of the row to be deleted.
     * @throws IOException Exception thrown on a database or network error.
     */
    public void delete(String table, String rowId) throws IOException {
        synchronized(lock) {
            DynamicRecordset rs = new DynamicRecordset();
            // Builds a one-row recordset whose only column is "<table>Id", so exactly the matching
            // row is targeted.
            rs.addField(table + "Id").addRow().addCell(rowId);
            sdbClient.deleteData(table, rs);
        }
    }

    /**
     * Deletes a single row on the currently selected database from the provided row ID.
     * @param table Name of the table from which to delete the entry.
     * @param rowId Unique ID of the row to be deleted.
     * @throws IOException Exception thrown on a database or network error.
     */
    public void delete(String table, int rowId) throws IOException {
        delete(table, "" + rowId);
    }

    /**
     * Deletes all rows of the specified recordset
     * @param table Name of the table from which to delete
     * @param recordset recordset with the rows to be deleted
     * @throws IOException Thrown on SDB error
     */
    public void delete(String table, Recordset recordset) throws IOException {
        synchronized (lock) {
            sdbClient.deleteData(table, recordset);
        }
    }

    /**
     * Selects and returns the entries in the specified table.
     * @param table Name of the table to be scanned for rows.
     * @return Recordset object containing the rows in the specified table.
     * @throws IOException Exception thrown on a database or network error.
     */
    public Recordset select(String table) throws IOException {
        synchronized (lock) {
            return sdbClient.getSnapshot(table);
        }
    }

    /**
     * Selects a single row from the specified table based on a single unique identifier column.
     * @param table Name of the table to be scanned.
     * @param rowId Unique identifier column to match.
     * @return Recordset with a single row.
     * @throws IOException Exception thrown on a database or network error.
     */
    public Recordset select(String table, int rowId) throws IOException {
        return select(table, "" + rowId);
    }

    /**
     * Selects a single row from the specified table based on a single unique identifier column.
     * @param table Name of the table to be scanned.
     * @param rowId Unique identifier column to match.
     * @return Recordset with a single row.
     * @throws IOException Exception thrown on a database or network error.
     */
    public Recordset select(String table, String rowId) throws IOException {
        synchronized(lock) {
            return sdbClient.getSnapshot(table, table + "Id", "eq", rowId);
        }
    }

    /**
     * Selects a single row from the specified table.
     * @param tableName Name of the table to scan.
     * @param checkFields Comma-separated list of fields to be checked.
     * @param checkValues List of values to be searched for including a null value.
     * @return Snapshot with the searched row as the first record.
     * @throws IOException Exception thrown on network and database errors.
     */
    public Recordset select(String tableName, String checkFields, Object... checkValues) throws IOException {
        String[] fields = checkFields.split(",");
        return select(tableName, fields, checkValues);
    }

    /**
     * Selects a single row from the specified table.
     * @param tableName Name of the table to scan.
     * @param checkFields List of fields to be checked.
     * @param checkValues List of values to be searched for including a single null value.
     * @return Snapshot with the searched row as the first record.
     * @throws IOException Exception thrown on network and database errors.
     */
    public Recordset select(String tableName, String[] checkFields, Object... checkValues) throws IOException {
        if (checkValues == null || checkValues.length != checkFields.length)
            throw new RuntimeException("Invalid count of values for select from table '" + tableName + "'");
        // Lays out flat triples of field, "eq", value. Example: fields {A,B} with values {1,null}
        // give [A, eq, 1, B, eq, null].
        String[] values = new String[checkFields.length * 3];
        for (int i = 0; i < checkFields.length; i++) {
            values[(i * 3)] = checkFields[i].trim();
            values[(i * 3) + 1] = "eq";
            values[(i * 3) + 2] = checkValues[i] == null ? null :checkValues[i].toString();
        }
        synchronized (lock) {
            return sdbClient.getSnapshot(tableName, values);
        }
    }

    /**
     * Closes the connection to the current database.
     * @throws Exception Exception thrown on a database or network error.
     */
    @Override
    public synchronized void close() throws Exception {
        // Closed outside the lock: an SDB client waits for an open transaction, whose thread
        // still needs the lock for its calls.
        sdbClient.close();
        synchronized (lock) {
            sdbClient = null;
        }
    }

    /**
     * These flags belong to the connection, so each connection (and its database) gets the table
     * checked once. The flag is set only when creation succeeds, so a failure is retried on the
     * next call.
     */
    private boolean propertyTableCreated = false;
    private void ensurePropertyTableExists() throws IOException {
        // The static lock is taken before the instance lock inside createPropertyTable. Keeping
        // this order avoids lock-order inversion between connections.
        synchronized (STATIC_LOCK) {
            if (! propertyTableCreated) {
                createPropertyTable();
                propertyTableCreated = true;
            }
        }
    }

    private void createPropertyTable() throws IOException {
        synchronized (lock) {
            expectTable("Property")
                    .expectField("Key", RecordsetFieldType.StringField)
                    .expectField("Value", RecordsetFieldType.StringField)
                    .expectField("Modified", RecordsetDefaultValue.DEFAULT_VALUE_CURRENT_DATETIME)
                    .expectField("Created", RecordsetDefaultValue.DEFAULT_VALUE_CURRENT_DATETIME)
                    .expectField("Guid", RecordsetDefaultValue.DEFAULT_VALUE_NEW_GUID);
        }
    }

    private boolean alertTableCreated = false;
    private void ensureAlertTableExists() throws IOException {
        synchronized (STATIC_LOCK) {
            if (! alertTableCreated) {
                createAlertTable();
                alertTableCreated = true;
            }
        }
    }

    private void createAlertTable() throws IOException {
        synchronized (lock) {
            expectTable("Alert")
                    .expectField("Component")
                    .disownField("Guid")
                    .expectField("Class")
                    .expectField("Text")
                    .expectField("Severity")
                    .expectField("Created", RecordsetDefaultValue.DEFAULT_VALUE_CURRENT_DATETIME)
                    .expectIndex("Class");
        }
    }

    /**
     * Adds new alert to database
     * @param component the name of component or method this alert raised
     * @param _class an arbitrary string which can be interpreted by the server or developer
     * @param text human readable description of the alert cause
     * @param severity one value of predefined AlertSeverity enumeration
     */
    public void addAlert(String component, String _class, String text, AlertSeverity severity) {
        synchronized (lock) {
            try {
                ensureAlertTableExists();
                insert("Alert")
                        .addValue("Component", component)
                        .addValue("Class", "alert." + _class)
                        .addValue("Text", text)
                        .addValue("Severity", severity)
                        .execute();
            } catch (Exception ex) {
                // Every failure, including table creation, is rethrown unchecked; callers do not
                // receive an IOException.
                throw new RuntimeException("Error while writing alert to database. " +
                        "The alert will not be recorded", ex);
            }
        }
    }

    /**
     * Associates a key-value pair as an application setting. This method involves a server IO under the hood.
     * @param key Property key.
     * @param value Value associated with the property key.
     */
    public void setProperty(String key, int value) {
        setProperty(key, ""+value);
    }

    /**
     * Associates a key-value pair as an application setting. This method involves a server IO under the hood.
     * @param key Property key.
     * @param value Value associated with the property key.
     */
    public void setProperty(String key, String value) {
        synchronized (lock) {
            try {
                ensurePropertyTableExists();
                Recordset rs = select("Property", "Key", key);
                String propertyId = null;
                String currentValue = null;
                if (! rs.eof()) {
                    propertyId = rs.getValue("PropertyId");
                    currentValue = rs.getValue("Value");
                }
                // Writes only when the value changed, so "Modified" keeps the time of the last
                // real change. A null value is written only if the current value is non-null.
                if (currentValue == null || ! currentValue.equals(value)) {
                    // A null propertyId makes insertOrUpdate choose an insert for a new key.
                    insertOrUpdate("Property", propertyId)
                            .addValue("Key", key)
                            .addValue("Value", value)
                            .addValue("Modified", DateTime.getDateTimeToString(true)).execute();
                }
            } catch (Exception ex) {
                throw new RuntimeException("Couldn't replace the '" + key + "' property value", ex);
            }
        }
    }

    /**
     * Retrieves the property value associated to the specified key.
     * @param key Key of the property value to be retrieved.
     * @return String value associated with the supplied key. If the property does not exist, returns "".
     */
    private String getProperty(String key) {
        synchronized (lock) {
            try {
                ensurePropertyTableExists();
                Recordset rs = select("Property", "Key", key);
                // A missing key gives "", while an existing row may still return null; callers
                // check for both.
                if (rs.eof()) return "";
                return rs.getValue("Value");
            } catch (Exception ex) {
                throw new RuntimeException("Couldn't acquire the '" + key + "' property value", ex);
            }
        }
    }

    /**
     * Retrieves the property value associated with the specified key.
     * @param key Key of the property value to be retrieved.
     * @return String value associated with the supplied key. If the property does not exist, returns "".
     */
    public String getPropertyStr(String key) {
        return getProperty(key);
    }


    /**
     * Retrieves the property value associated with the specified key.
     * @param key Key of the property value to be retrieved.
     * @return Integer value associated with the supplied key. If the property does not exist or is empty, returns 0.
     */
    public int getPropertyInt(String key) {
        String value = getProperty(key);
        if (value == null) return 0;
        if (value.isEmpty()) return 0;
        // A non-numeric stored value throws NumberFormatException.
        return Integer.parseInt(value);
    }

    /**
     * Retrieves the property value associated with the specified key.
     * @param key Key of the property value to be retrieved.
     * @return <code>true</code> if the value is "1", "true" or "yes" (ignoring case), otherwise <code>false</code>.
     */
    public boolean getPropertyBool(String key) {
        String value = getProperty(key);
        if (value == null) return false;
        if (value.equalsIgnoreCase("1")) return true;
        if (value.equalsIgnoreCase("true")) return true;
        if (value.equalsIgnoreCase("yes")) return true;
        return false;
    }

    /**
     * Retrieves the property value associated with the specified key.
     * @param key Key of the property value to be retrieved.
     * @return DateTime value associated with the supplied key. If the property does not exist or is empty,
     * returns <code>DateTime.PAST</code>.
     */
    public DateTime getPropertyDateTime(String key) {
        String value = getProperty(key);
        if (value == null) return DateTime.PAST;
        if (value.isEmpty()) return DateTime.PAST;
        // A non-empty value is handed to the DateTime constructor without validation here.
        return new DateTime(value);
    }

    /**
     * Associates a key-value pair as an application setting. This method involves a server IO under the hood.
     * @param key Property key.
     * @param value Value associated with the property key.
     */
    public void setProperty(String key, boolean value) {
        setProperty(key, value ? "true" : "false");
    }

    @Override
    public Recordset executeQuery(String sql, Object... args) {
        // Runs without the instance lock, unlike the insert, update, select and delete methods.
        return sdbClient.executeQuery(sql, args);
    }

    @Override
    public void executeCommand(String sql, Object... args) {
        sdbClient.executeCommand(sql, args);
    }

    private Class baseSqlClass;
    public void setBaseForSqlFiles(Class cls) {
        this.baseSqlClass = cls;
    }

    public static final String SRC_PATH = "src/";

    static InputStream openFileStream(Class cls, String path) {
        // A file under "src/" relative to the working directory takes precedence over the packaged
        // class resource. The absolute resource path, with its leading "/", is appended to "src/",
        // so "/a/b/sql/x.sql" becomes "src//a/b/sql/x.sql".
        File designTimeFile = new File(SRC_PATH + path);
        if (designTimeFile.exists()) {
            try {
                return new FileInputStream(designTimeFile);
            } catch (FileNotFoundException ex) {
                // Falls back to the class resource.
            }
        }
        // Returns null when the resource is not found; callers must check for this.
        return cls.getResourceAsStream(path);
    }

    @Override
    public Iterable<String> listSqlFiles() {
        ArrayList<String> files = new ArrayList<>();
        String prepareSqlPath = prepareSqlPath();
        if (prepareSqlPath == null) return files;
        // Lists only the design-time "src/" tree. Files that exist only as packaged class
        // resources are not returned.
        File basePath = new File(SRC_PATH+ prepareSqlPath);
        listSqlFiles(files, basePath,"");
        return files;
    }

    private void listSqlFiles(ArrayList<String> files, File basePath, String subpath) {
        File path = (subpath == null || subpath.isEmpty()) ? basePath : new File(basePath, subpath);
        try {
            // listFiles returns null for a path that is missing or is not a directory. The
            // resulting exception is caught below, so such a path simply adds no entries.
            for (File f : path.listFiles()) {
                if (f.isFile() && ! f.isHidden() && f.getName().endsWith(".sql")) {
                    // Entries are relative to the base folder, using "/" as the separator, e.g.
                    // "sub/x.sql", so they can be handed back to executeQueryFile.
                    files.add(subpath + f.getName());
                } else if (f.isDirectory()) {
                    // Recursion passes the same base together with a growing subpath ending in
                    // "/", so nested names build up as "a/b/".
                    listSqlFiles(files, basePath, subpath + f.getName() + "/");
                }
            }
        } catch (Exception ex) {
            // Missing or unreadable directories are skipped.
        }
    }

    @Override
    public Recordset executeQueryFile(String sqlFile, Object... args) {
        return executeFile(sqlFile, true, args);
    }

    @Override
    @Deprecated
    public Recordset executeSql(String sqlFile, Object... args) {
        return executeQueryFile(sqlFile, args);
    }

    @Override
    public void executeCommandFile(String sqlFile, Object... args) {
        executeFile(sqlFile, false, args);
    }

    private Recordset executeFile(String sqlFile, boolean wantResults, Object[] args) throws RuntimeException {
        // The ".sql" suffix is appended only when it is missing, so "init" and "init.sql" resolve
        // to the same file and the same cache key.
        String sqlFileName = sqlFile + (sqlFile.endsWith(".sql") ? "" : ".sql");
        String text;
        // The flag is read outside the cache lock. A call racing with setCacheSqlFiles(false) may
        // still put one entry into the cache after it was cleared.
        if (cacheSqlFiles) {
            String cacheKey = (sqlFileName.startsWith("/") ? "" : prepareSqlPath()) + sqlFileName;
            // Loading happens while the cache lock is held, so concurrent callers wait for one
            // another and a file is read at most once while caching stays on. File read errors
            // propagate and leave the cache unchanged.
            synchronized (SQL_FILE_CACHE) {
                text = SQL_FILE_CACHE.get(cacheKey);
                if (text == null) {
                    text = loadSqlFileText(sqlFileName, sqlFile);
                    SQL_FILE_CACHE.put(cacheKey, text);
                }
            }
        } else {
            text = loadSqlFileText(sqlFileName, sqlFile);
        }
        if (wantResults) {
            return executeQuery(text, args);
        } else {
            executeCommand(text, args);
            return null;
        }
    }

    private String loadSqlFileText(String sqlFileName, String sqlFile) throws RuntimeException {
        StringList sl = new StringList();
        String path;
        // A name starting with "/" is used as a path as it is and skips the base package. A
        // relative name is placed under the package given by prepareSqlPath.
        if (sqlFileName.startsWith("/")) {
            path = sqlFileName;
        } else {
            path = prepareSqlPath();
            if (path == null) {
                throw new RuntimeException("Error while getting sql file \"" + sqlFile + "\". " +
                        "Base sql package not set.");
            }
            path = path + sqlFileName;
        }
        // try-with-resources closes the stream even when loading fails. A null stream is allowed
        // here and is reported as "not found" just below.
        try (InputStream sqlStream = openFileStream(baseSqlClass, path)) {
            if (sqlStream == null) {
                throw new RuntimeException("Sql file " + sqlFile + " not found!");
            }
            try {
                sl.loadFromStream(sqlStream);
            } catch (Exception ex) {
                throw new RuntimeException("Error whilst loading the sql file "
                        + sqlFile + ". " + ex.getMessage());
            }
        } catch (IOException ex) {
            throw new RuntimeException("Error whilst opening the sql file " + sqlFile + ". " + ex.getMessage());
        }
        return sl.getText();
    }

    public String prepareSqlPath() {
        // Null means no base class was set. listSqlFiles then returns an empty list, and
        // loadSqlFileText throws for relative file names.
        if (baseSqlClass == null) return null;
        String path = baseSqlClass.getCanonicalName();
        // Turns the class name into its package's "sql" folder. Example: canonical "a.b.Foo" minus
        // simple name "Foo" gives "a.b." plus "sql", which becomes "/a/b/sql/". The result always
        // starts and ends with "/", so a file name can be appended directly.
        path = path.substring(0, path.length() - baseSqlClass.getSimpleName().length()) + "sql";
        path = path.replace(".", "/");
        path = "/" + path + "/";
        return path;
    }

    public SdbManagementSystem getManagementSystem() {
        return sms;
    }
}
