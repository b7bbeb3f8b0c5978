/*
 * Gives an SDB client backed by a PostgreSQL server over JDBC, where a single cached Connection
 * carries every DDL command, query, insert, update, delete and transaction, and is reopened
 * whenever a different database is asked for. Object names go through validateObjectName, and most
 * are lower-cased, before being joined into SQL text. Values are either bound as
 * prepared-statement parameters, converted by provideSqlParameter from the server's parameter
 * metadata, or written as quoted literals with doubled single quotes. selectedDatabase, set by
 * selectDatabase or createDatabase, decides which database the no-argument getConnection opens,
 * while some operations temporarily point the shared connection elsewhere. After most operations
 * the registered listeners receive an operation type, a row count, the elapsed milliseconds and a
 * success flag, and a lazily built PostgresSchemaCache lets checkTableStatus and createField
 * answer without a round trip when it reports itself functional.
 */
package eu.prideno.common.sdb.client;

import eu.prideno.common.data.DateTime;
import eu.prideno.common.logging.Log;
import eu.prideno.common.sdb.DynamicRecordset;
import eu.prideno.common.sdb.RecordReader;
import eu.prideno.common.sdb.Recordset;
import eu.prideno.common.sdb.RecordsetDefaultValue;
import eu.prideno.common.sdb.RecordsetDefaultValueType;
import eu.prideno.common.sdb.RecordsetFieldType;
import eu.prideno.common.sdb.SdbStatusCodes;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Implementation of the SDB client using a Postgres database layer.
 */
public class SdbClientPostgresImpl implements SdbClient {
    /**
     * host and port are joined into every JDBC URL that getConnection builds and are echoed by
     * getServerInfo.
     */
    private final String host;
    private final int port;
    /**
     * username and password are passed unchanged to each DriverManager.getConnection call; nothing
     * is checked at construction time.
     */
    private final String username;
    private final String password;
    private final String clientInfo;
    /**
     * Listeners are kept in a plain list and called in registration order through forEach; add
     * accepts duplicates, so a listener registered twice is notified twice per operation.
     */
    private final ArrayList<SdbListener> listeners = new ArrayList<>();

    /**
     * The flag is static, so turning it on affects every instance of this client, and when on, SQL
     * text and bound parameter values go to Log.debug.
     */
    private static boolean debugInfo = false;

    /**
     * Enables or disables direct instrumentation of generated SQL commands.
     * Helps in debugging potential issues.
     *
     * @param debugInfo true to enable instrumentation
     */
    public static void setDebugInfo(boolean debugInfo) {
        // Takes effect on the next logged statement of any instance; there is no per-instance
        // override.
        SdbClientPostgresImpl.debugInfo = debugInfo;
    }

    /**
     * The one connection every method shares; getConnection replaces it when it is closed or its
     * catalog differs from the requested database, and close() closes it without clearing the
     * field.
     */
    private Connection cachedConnection = null;
    /**
     * Used as the fallback database name and as the context for CREATE, DROP and ALTER DATABASE
     * commands and for listDatabases.
     */
    private static final String SYSTEM_CATALOG = "postgres";
    /**
     * Run once on every freshly opened connection, so a connection that opens but cannot execute
     * fails inside getConnection rather than at the first real statement.
     */
    public static final String INITIAL_SQL = "SELECT 1;";
    /**
     * The comparator makes lookups ignore letter case, so "INTEGER", "Integer" and "integer" all
     * find the same entry, but spaces must match exactly, so "double precision" and "timestamp
     * with time zone" are full keys of their own.
     */
    private static final TreeMap<String, RecordsetFieldType> PG_TO_SDB_DATA_TYPES_MAP = new TreeMap<>(String::compareToIgnoreCase);

    static {
        // Several spellings map to one field type; getDataType needs an exact key match apart from
        // case, so a new server type name needs its own entry here or listFieldMetadata throws for
        // any table using it.
        PG_TO_SDB_DATA_TYPES_MAP.put("bit", RecordsetFieldType.BooleanField);
        PG_TO_SDB_DATA_TYPES_MAP.put("boolean", RecordsetFieldType.BooleanField);
        PG_TO_SDB_DATA_TYPES_MAP.put("varbyte", RecordsetFieldType.BinaryField);
        PG_TO_SDB_DATA_TYPES_MAP.put("byte", RecordsetFieldType.BinaryField);
        PG_TO_SDB_DATA_TYPES_MAP.put("binary", RecordsetFieldType.BinaryField);
        PG_TO_SDB_DATA_TYPES_MAP.put("blob", RecordsetFieldType.BinaryField);
        PG_TO_SDB_DATA_TYPES_MAP.put("timestamp", RecordsetFieldType.DateTimeField);
        PG_TO_SDB_DATA_TYPES_MAP.put("timestamptz", RecordsetFieldType.DateTimeField);
        PG_TO_SDB_DATA_TYPES_MAP.put("timestamp with time zone", RecordsetFieldType.DateTimeField);
        PG_TO_SDB_DATA_TYPES_MAP.put("datetime", RecordsetFieldType.DateTimeField);
        PG_TO_SDB_DATA_TYPES_MAP.put("date", RecordsetFieldType.DateTimeField);
        PG_TO_SDB_DATA_TYPES_MAP.put("float", RecordsetFieldType.FloatField);
        PG_TO_SDB_DATA_TYPES_MAP.put("single", RecordsetFieldType.FloatField);
        PG_TO_SDB_DATA_TYPES_MAP.put("double", RecordsetFieldType.FloatField);
        PG_TO_SDB_DATA_TYPES_MAP.put("double precision", RecordsetFieldType.FloatField);
        PG_TO_SDB_DATA_TYPES_MAP.put("bytea", RecordsetFieldType.BinaryField);
        PG_TO_SDB_DATA_TYPES_MAP.put("UUID", RecordsetFieldType.GuidField);
        PG_TO_SDB_DATA_TYPES_MAP.put("uniqueidentifier", RecordsetFieldType.GuidField);
        PG_TO_SDB_DATA_TYPES_MAP.put("int", RecordsetFieldType.IntegerField);
        PG_TO_SDB_DATA_TYPES_MAP.put("int32", RecordsetFieldType.IntegerField);
        PG_TO_SDB_DATA_TYPES_MAP.put("smallint", RecordsetFieldType.IntegerField);
        PG_TO_SDB_DATA_TYPES_MAP.put("small int", RecordsetFieldType.IntegerField);
        PG_TO_SDB_DATA_TYPES_MAP.put("integer", RecordsetFieldType.IntegerField);
        PG_TO_SDB_DATA_TYPES_MAP.put("long", RecordsetFieldType.LongField);
        PG_TO_SDB_DATA_TYPES_MAP.put("big ing", RecordsetFieldType.LongField);
        PG_TO_SDB_DATA_TYPES_MAP.put("bigint", RecordsetFieldType.LongField);
        PG_TO_SDB_DATA_TYPES_MAP.put("numeric", RecordsetFieldType.MoneyField);
        PG_TO_SDB_DATA_TYPES_MAP.put("money", RecordsetFieldType.MoneyField);
        PG_TO_SDB_DATA_TYPES_MAP.put("string", RecordsetFieldType.StringField);
        PG_TO_SDB_DATA_TYPES_MAP.put("varchar", RecordsetFieldType.StringField);
        PG_TO_SDB_DATA_TYPES_MAP.put("var char", RecordsetFieldType.StringField);
        PG_TO_SDB_DATA_TYPES_MAP.put("character varying", RecordsetFieldType.StringField);
        PG_TO_SDB_DATA_TYPES_MAP.put("text", RecordsetFieldType.StringField);
        PG_TO_SDB_DATA_TYPES_MAP.put("tsvector", RecordsetFieldType.StringField);
    }

    /**
     * Starts at the system catalog, so before selectDatabase or createDatabase is called,
     * no-argument operations run against that catalog.
     */
    private String selectedDatabase = SYSTEM_CATALOG;

    /**
     * Delegates to the one-argument overload; both are synchronized on this instance, and the
     * nested call reenters the same monitor.
     */
    private synchronized Connection getConnection() throws SQLException {
        return getConnection(this.selectedDatabase);
    }

    /**
     * Returns an opened connection to the Postgres database layer.
     *
     * @param database the name of the database to connect to
     * @return the opened connection
     * @throws SQLException if the connection could not be established
     */
    private synchronized Connection getConnection(String database) throws SQLException {
        // A null or empty name falls back to the system catalog; for example selectDatabase("!!!")
        // leaves an empty name after filtering and ends up connected here.
        if (database == null || database.isEmpty()) {
            database = SYSTEM_CATALOG;
        }
        // The cached connection is reused only if it exists, is open and its catalog equals the
        // request ignoring case: cached on "shop", a call for "SHOP" reuses it, while a call for
        // "postgres" closes it and opens a new one.
        if (this.cachedConnection == null || this.cachedConnection.isClosed() || !this.cachedConnection.getCatalog().equalsIgnoreCase(database)) {
            if (this.cachedConnection != null) {
                this.cachedConnection.close();
            }
            // Clearing the field first means a failing connect leaves no closed connection behind;
            // the next call sees null and tries again.
            this.cachedConnection = null;
            this.cachedConnection = DriverManager.getConnection("jdbc:postgresql://" + this.host + ":" + this.port + "/" + database + "?loggerLevel=OFF", this.username, this.password);
            //spinning up a connection
            try (Statement s = this.cachedConnection.createStatement()) {
                if (SdbClientPostgresImpl.debugInfo) {
                    Log.debug("Switching DB to '" + database + "' and executing an initial sequence: " + INITIAL_SQL);
                }
                // The statement is closed by try-with-resources right after this probe, while the
                // connection stays cached.
                s.execute(INITIAL_SQL);
            }
        }
        return this.cachedConnection;
    }

    /**
     * Creates an instance of an Postgres-based SDB client.
     *
     * @param host       the host to connect to
     * @param port       the port to use
     * @param username   the username for authentication
     * @param password   the password for authentication
     * @param clientInfo the textual description to use in logs to identify the connection
     */
    public SdbClientPostgresImpl(String host, int port, String username, String password, String clientInfo) {
        // Only stores the settings; no connection is made until the first operation, so an
        // unreachable server is not noticed here.
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.clientInfo = clientInfo;
        try {
            // DriverManager.getDriver only picks a registered driver that accepts a postgresql URL
            // and opens nothing, so the host, port and name in this URL never matter; when no
            // driver accepts it, getDriver throws SQLException, which becomes an SdbError.
            Driver driver = DriverManager.getDriver("jdbc:postgresql://127.0.0.1:1234/dummy");
            if (driver == null) {
                throw new SdbError("Postgres driver not found");
            }
        } catch (SQLException ex) {
            throw new SdbError("Postgres driver could not be loaded", ex);
        }
    }

    @Override
    public String getServerInfo() {
        return "Postgres SQL server " + this.host + ":" + this.port;
    }

    public String getClientInfo() {
        return this.clientInfo;
    }

    /**
     * Binds one argument: index is zero-based while JDBC positions start at 1, hence every index +
     * 1, and the Java class the server expects for that placeholder picks the conversion; classes
     * outside the switch are bound as text.
     */
    private void provideSqlParameter(PreparedStatement st, int index, Object paramObj, ParameterMetaData parameterMetaData) throws SQLException {
        // Both metadata lookups run before the null check, so they happen for null arguments too.
        String expectedClass = parameterMetaData.getParameterClassName(index + 1);
        String expectedType = parameterMetaData.getParameterTypeName(index + 1);
        // A null argument is bound as SQL NULL with Types.NULL whatever the placeholder's type.
        if (paramObj == null) {
            st.setNull(index + 1, Types.NULL);
            return;
        }
        switch (expectedClass) {
            //we want to convert certain objects so they play nice with JDBC
            //mainly: Timestamps, Integers, Longs, Booleans and BigDecimal's
            case "java.sql.Timestamp":
                // For every typed placeholder below, an empty string means NULL.
                if (paramObj instanceof java.lang.String && ((java.lang.String) paramObj).isEmpty()) {
                    st.setNull(index + 1, Types.NULL);
                    return;
                }
                // A string is first parsed by DateTime and then turned back into text for
                // Timestamp.valueOf, which accepts only the yyyy-[m]m-[d]d hh:mm:ss[.f] form, so
                // this path relies on DateTime.toString producing that form.
                if (paramObj instanceof java.lang.String) {
                    st.setTimestamp(index + 1, Timestamp.valueOf(new DateTime((String) paramObj).toString()));
                    return;
                }
                if (paramObj instanceof DateTime) {
                    st.setTimestamp(index + 1, Timestamp.valueOf(((DateTime) paramObj).toString()));
                    return;
                }
                if (paramObj instanceof java.sql.Timestamp) {
                    st.setTimestamp(index + 1, ((Timestamp) paramObj));
                    return;
                }
                // Anything other than an empty string, a non-empty string, a DateTime or a
                // Timestamp fails here, so a java.util.Date argument for a timestamp column
                // throws.
                throw new RuntimeException("Converting " + paramObj.getClass().getCanonicalName() + " to datetime is not supported");
            case "java.lang.Integer":
                if (paramObj instanceof java.lang.String && ((java.lang.String) paramObj).isEmpty()) {
                    st.setNull(index + 1, Types.NULL);
                    return;
                }
                // Goes through the value's text, so Integer, in-range Long and numeric strings all
                // work, but a Double such as 5.0 becomes "5.0" and parseInt throws
                // NumberFormatException.
                st.setInt(index + 1, Integer.parseInt(String.valueOf(paramObj)));
                return;
            case "java.lang.Long":
                if (paramObj instanceof java.lang.String && ((java.lang.String) paramObj).isEmpty()) {
                    st.setNull(index + 1, Types.NULL);
                    return;
                }
                // Same text route as the integer case: "42" and an Integer 42 both bind 42, while
                // "4.2" throws NumberFormatException.
                st.setLong(index + 1, Long.parseLong(String.valueOf(paramObj)));
                return;
            case "java.lang.Double":
                if (paramObj instanceof java.lang.String && ((java.lang.String) paramObj).isEmpty()) {
                    st.setNull(index + 1, Types.NULL);
                    return;
                }
                // Double.parseDouble trims surrounding whitespace and accepts exponent forms, so "
                // 2.5 " binds 2.5 and "1e3" binds 1000.0.
                st.setDouble(index + 1, Double.parseDouble(String.valueOf(paramObj)));
                return;
            case "java.lang.Boolean":
                if (paramObj instanceof java.lang.String && ((java.lang.String) paramObj).isEmpty()) {
                    st.setNull(index + 1, Types.NULL);
                    return;
                }
                final String str = String.valueOf(paramObj);
                // Yields true only for "true", "yes", "t", "y" in any case or exactly "1"; every
                // other text, including "false", "0", "no" or a typo, binds false without an
                // error.
                st.setBoolean(index + 1, str.equalsIgnoreCase("true") || str.equalsIgnoreCase("yes") || str.equalsIgnoreCase("t") || str.equalsIgnoreCase("y") || str.equals("1"));
                return;
            case "java.math.BigDecimal":
                if (paramObj instanceof java.lang.String && ((java.lang.String) paramObj).isEmpty()) {
                    st.setNull(index + 1, Types.NULL);
                    return;
                }
                // A comma decimal separator is accepted: "12,50" becomes 12.50. Commas before a
                // point group thousands, as in Money's text "1,234.56". The text is read exactly.
                String strValue = String.valueOf(paramObj);
                // Further traced cases: "1234" has neither sign, -1 > -1 is false, and it stays
                // unchanged; "1,234" becomes "1.234", i.e. 1.234; "1.234,56" becomes "1.234.56"
                // and new BigDecimal throws NumberFormatException.
                strValue = strValue.indexOf('.') > strValue.indexOf(',') ? strValue.replace(",", "") : strValue.replace(",", ".");
                st.setBigDecimal(index + 1, new BigDecimal(strValue));
                return;
        }
        // Reached only for placeholder classes not listed in the switch; expectedType is the
        // server's type name, compared ignoring case.
        if ("tsvector".equalsIgnoreCase(expectedType)) {
            //tsvector values are not stored
            st.setNull(index + 1, Types.NULL);
            return;
        }
        // last-resort handling of the remaining cases - setting as string
        st.setString(index + 1, String.valueOf(paramObj));
    }


    @Override
    public SdbTransaction newTransaction() {
        // The transaction is active once constructed, because its constructor already turns
        // auto-commit off on the shared connection.
        return new TransactionImpl();
    }

    /**
     * Finds an SDB recordset data type that matches the provided Postgres raw data type name.
     *
     * @param textual the raw name of a Postgres data type
     * @return identified recordset field type
     */
    private RecordsetFieldType getDataType(String textual) {
        // The lookup uses the case-insensitive map, so "INTEGER" gives IntegerField, while a type
        // with no entry, such as "jsonb", throws RuntimeException and ends listFieldMetadata for
        // the whole table.
        final RecordsetFieldType value = PG_TO_SDB_DATA_TYPES_MAP.get(textual);
        if (value == null) {
            throw new RuntimeException("Postgres data type " + textual + " is not convertible to Sdb type");
        }
        return value;
    }

    /**
     * Finds an SDB default value specification that matches the provided Postgres representation
     * of default field values.
     *
     * @param default_value Postgres default value description
     * @param isIdColumn    information if the inspected filed is a primary key
     * @return identified default value
     */
    private RecordsetDefaultValueType getDefaultType(String default_value, boolean isIdColumn) {
        // Returns null when the column has no default; only the recognized forms are mapped and
        // anything else throws.
        if (default_value == null) {
            return null;
        }
        // Trimming and lower-casing first means "  NOW() " still matches "now()" and gives
        // CurrentDateTime.
        default_value = default_value.trim().toLowerCase();
        if (default_value.isEmpty()) {
            return null;
        }
        if (default_value.equalsIgnoreCase("now()")) {
            return RecordsetDefaultValueType.CurrentDateTime;
        }
        if (default_value.equalsIgnoreCase("uuid_generate_v1()")) {
            return RecordsetDefaultValueType.NewGuid;
        }
        // A sequence default counts as no default only on the table's id column; the same
        // "nextval('...')" text on another column falls through, matches neither constant form and
        // throws.
        if (default_value.startsWith("nextval(") && isIdColumn) {
            return null;
        }
        // A constant set by defineFieldDefaultValue reads back as a quoted literal with a cast,
        // such as 'abc'::character varying, or as a bare number or boolean, such as 5 or true.
        if (default_value.startsWith("'") || default_value.matches("-?[0-9.]+|true|false")) {
            return RecordsetDefaultValueType.Constant;
        }
        // Any other default throws and fails listFieldMetadata for the table.
        throw new RuntimeException("Unsupported default value type");
    }

    /**
     * Streams all rows of the table ordered by the <table>id key that createTable adds; the
     * statement and result set are handed to the returned stream, which then owns closing them.
     */
    @Override
    public RecordReader reader(String tableName) throws IOException {
        // The name is filtered but not lower-cased here; PostgreSQL folds unquoted identifiers to
        // lower case, so "Orders" and "orders" name the same table.
        tableName = validateObjectName(tableName);
        try {
            final Connection connection = getConnection();
            final String sql = "SELECT * FROM " + tableName + " ORDER BY " + tableName + "id";
            if (SdbClientPostgresImpl.debugInfo) {
                Log.debug("Execute SQL stream on '" + this.selectedDatabase + "': " + sql);
            }
            // The statement is not in a try-with-resources because it must outlive this method; on
            // any failure the catch blocks close the result set, then the statement, and rethrow.
            Statement st = connection.createStatement();
            try {
                // Asks the driver to fetch rows in batches of 100 rather than all at once.
                st.setFetchSize(100);
                final ResultSet resultSet = (st instanceof PreparedStatement) ? ((PreparedStatement) st).executeQuery() : st.executeQuery(sql);
                try {
                    return new SdbRecordStreamPostgresImpl(st, resultSet);
                } catch (Exception ex) {
                    resultSet.close();
                    throw ex;
                }
            } catch (Exception ex) {
                st.close();
                throw ex;
            }
        } catch (SQLException ex) {
            throw SdbError.wrapSqlException(this, ex);
        }
    }

    @Override
    public String getHost() {
        return this.host;
    }

    @Override
    public int getPort() {
        return this.port;
    }

    @Override
    public SdbManagementSystem getDbmsType() {
        return SdbManagementSystem.Postgres;
    }

    @Override
    public void addListener(SdbListener listener) {
        // Registration is not synchronized and not deduplicated; removeListener drops only the
        // first matching entry.
        this.listeners.add(listener);
    }

    @Override
    public void removeListener(SdbListener listener) {
        this.listeners.remove(listener);
    }


    /**
     * Atomic SDB transaction implementation in Postgres SQL.
     */
    class TransactionImpl extends SdbTransaction {

        /**
         * Set only after a successful commit, and tells close() that no rollback is needed.
         */
        boolean committed = false;

        /**
         * The transaction keeps no connection of its own: constructor, commit and close each take
         * whatever getConnection returns for the selected database at that moment.
         */
        public TransactionImpl() {
            try {
                final Connection connection = SdbClientPostgresImpl.this.getConnection();
                connection.setAutoCommit(false);
            } catch (SQLException ex) {
                throw SdbError.wrapSqlException(SdbClientPostgresImpl.this, ex);
            }
        }

        @Override
        public void close() {
            // After a successful commit, close is a no-op; in every other case, including a commit
            // that threw, close rolls back.
            if (committed) {
                return;
            }
            try {
                final Connection connection = SdbClientPostgresImpl.this.getConnection();
                try {
                    // Auto-commit is restored in finally, so even a failing rollback leaves later
                    // operations back in auto-commit mode.
                    connection.rollback();
                } finally {
                    connection.setAutoCommit(true);
                }
            } catch (SQLException ex) {
                throw SdbError.wrapSqlException(SdbClientPostgresImpl.this, ex);
            }
        }

        @Override
        public void commit() {
            try {
                final Connection connection = SdbClientPostgresImpl.this.getConnection();
                try {
                    // The flag is set only after commit returns; if commit throws, the flag stays
                    // false, finally still restores auto-commit, and a later close tries a
                    // rollback.
                    connection.commit();
                    this.committed = true;
                } finally {
                    connection.setAutoCommit(true);
                }
            } catch (SQLException ex) {
                throw SdbError.wrapSqlException(SdbClientPostgresImpl.this, ex);
            }
        }
    }

    /**
     * Probes the database by running "select version()" on it and maps any failure to NotExisting
     * or NotAccessible.
     */
    @Override
    public SdbStatusCodes.DatabaseStatus checkDatabaseStatus(String dbName) throws IOException {
        // Lower-cased, since PostgreSQL stores unquoted database names in lower case.
        dbName = validateObjectName(dbName).toLowerCase();
        try {
            if (SdbClientPostgresImpl.debugInfo) {
                Log.debug("Checking database status: " + dbName);
            }
            // Connecting to dbName replaces the shared connection, so the next operation on
            // selectedDatabase reopens its own connection.
            executeSimpleOn(dbName, "select version()");
            return SdbStatusCodes.DatabaseStatus.Ok;
        } catch (Exception ex) {
            if (SdbClientPostgresImpl.debugInfo) {
                Log.warning(ex);
            }
            // isNonExistingMsg reads the cause's message, so an exception without a cause goes
            // straight to NotAccessible.
            if (ex.getCause() != null && SdbClientPostgresImpl.isNonExistingMsg(ex)) {
                return SdbStatusCodes.DatabaseStatus.NotExisting;
            }
            return SdbStatusCodes.DatabaseStatus.NotAccessible;
        }
    }

    /**
     * Checks if the provided exception indicates that a resource was not existing.
     *
     * @param ex the provided exception to scan
     * @return true if the exception indicates that the resource was not existing
     */
    public static boolean isNonExistingMsg(Exception ex) {
        // A SQLException whose SQLState is 3D000 counts as not existing at once; every other case
        // is decided by the cause's message text.
        if (ex instanceof SQLException) {
            SQLException sqlEx = (SQLException) ex;
            if (sqlEx.getSQLState().equalsIgnoreCase("3D000")) {
                return true;
            }
        }
        if (SdbClientPostgresImpl.debugInfo) {
            Log.info("Message while checking if database is existing: " + ex.getCause().getMessage());
        }
        // String.matches needs the whole message to fit, and "." does not cross line breaks, so a
        // message spanning lines does not match this pattern.
        if (ex.getCause().getMessage().matches("(.*)database (.+) does not exist(.*)")) {
            return true;
        }
        // A second, localized wording of the same message is accepted; any other message gives
        // false.
        return ex.getCause().getMessage().matches("(.*) baza danych (.+) nie istnieje(.*)");
    }

    /**
     * Built lazily by getSchemaCache and touched directly by createTable and deleteTable when it
     * already exists.
     */
    private PostgresSchemaCache schemaCache = null;

    /**
     * Builds the cache once, from whatever connection is cached at the first call; later database
     * switches do not rebuild it.
     */
    public synchronized PostgresSchemaCache getSchemaCache() {
        if (this.schemaCache == null) {
            this.schemaCache = new PostgresSchemaCache(this.cachedConnection);
        }
        return this.schemaCache;
    }

    @Override
    public SdbStatusCodes.TableStatus checkTableStatus(String tableName) throws IOException {
        // Lower-cased before the lookup in the cache's table map.
        tableName = validateObjectName(tableName).toLowerCase();
        final PostgresSchemaCache psc = getSchemaCache();
        // With a functional cache the answer comes only from the cache, so this branch returns Ok
        // or NotExisting and never NotAccessible.
        if (psc.isFunctional()) {
            if (psc.getTables().containsKey(tableName)) {
                return SdbStatusCodes.TableStatus.Ok;
            }
            return SdbStatusCodes.TableStatus.NotExisting;
        }
        // schema cache is degraded, so using the fall back method
        try {
            // The fallback probes the table with a one-row select on the selected database;
            // success means Ok.
            executeSimple("select 1 from " + tableName + " limit 1");
            return SdbStatusCodes.TableStatus.Ok;
        } catch (Exception ex) {
            // Line breaks are removed first because "." in the pattern does not match them; only a
            // "relation ... does not exist" message gives NotExisting, and every other failure
            // gives NotAccessible.
            if (ex.getCause() == null || !ex.getCause().getMessage().replace("\n", "").matches("(.*)relation (.*) does not exist(.*)")) {
                return SdbStatusCodes.TableStatus.NotAccessible;
            } else {
                return SdbStatusCodes.TableStatus.NotExisting;
            }
        }
    }

    /**
     * Provides functionality for DDL and DML statement that do not need interim result processing.
     *
     * @param sql    the statement to execute in the current
     * @param params an optional collection of SQL parameters
     */
    private void executeSimple(String sql, String... params) {
        // Runs on selectedDatabase; see executeSimpleOn for binding and error handling.
        this.executeSimpleOn(this.selectedDatabase, sql, params);
    }

    /**
     * Provides functionality for DDL and DML statement that do not need interim result processing.
     *
     * @param dbName the database context in which the operation is performed
     * @param sql    the statement to execute in the current
     * @param params an optional collection of SQL parameters
     */
    private void executeSimpleOn(String dbName, String sql, String... params) {
        // Parameters are bound as strings by position, so the text needs one "?" per element of
        // params; when no params are given, the SQL runs as is.
        try {
            if (SdbClientPostgresImpl.debugInfo) {
                Log.debug("Execute SQL on '" + dbName + "': " + sql);
                int pi = 1;
                for (String p : params) {
                    Log.debug("Parameter " + pi++ + ": " + p);
                }
            }
            // Points the shared connection at dbName, reopening it when it was on another
            // database.
            final Connection connection = getConnection(dbName);
            try (PreparedStatement st = connection.prepareStatement(sql)) {
                // With null or no params nothing is bound, so SQL text containing "?" would run
                // without values.
                if (params != null && params.length > 0) {
                    for (int i = 0; i < params.length; i++) {
                        st.setString(i + 1, params[i]);
                    }
                }
                st.execute();
            }
        } catch (SQLException ex) {
            // The SQLException is wrapped in SdbError, which this method throws without declaring
            // it, so callers see an unchecked exception.
            SdbError sdbEx = SdbError.wrapSqlException(this, ex);
            if (SdbClientPostgresImpl.debugInfo) {
                Log.debug("SQL exception being processed: " + sdbEx.getMessage());
            }
            throw sdbEx;
        }
    }

    @Override
    public void close() throws Exception {
        // The field is not cleared, but getConnection checks isClosed, so a later operation on
        // this client simply opens a new connection.
        if (this.cachedConnection != null) {
            this.cachedConnection.close();
        }
    }

    @Override
    public void createDatabase(String dbName) throws IOException {
        long start = System.currentTimeMillis();
        try {
            dbName = validateObjectName(dbName).toLowerCase();
            // CREATE DATABASE runs from the system catalog; the name is lower-cased, so "Shop"
            // creates "shop".
            executeSimpleOn(SYSTEM_CATALOG, "create database " + dbName + ";");
            // Connects to the new database to add the uuid-ossp extension, which provides the
            // uuid_generate_v1() default that defineFieldDefaultValue sets for NewGuid.
            executeSimpleOn(dbName, "create extension if not exists \"uuid-ossp\";");
            // The new database becomes the selected one only after both statements succeed; if the
            // extension step fails, the database exists but stays unselected.
            this.selectedDatabase = dbName;
            listeners.forEach(l -> l.databaseOperation(SdbOperationType.DDL, 0, System.currentTimeMillis() - start, true));
        } catch (Exception ex) {
            listeners.forEach(l -> l.databaseOperation(SdbOperationType.DDL, 0, System.currentTimeMillis() - start, false));
            throw ex;
        }
    }

    /**
     * Sanitizes the provided potential name of a database object regardless if it is used as data or as key for schema objects.
     *
     * @param obj the object name to sanitize
     * @return the sanitized name of the object
     */
    public String validateObjectName(String obj) {
        // Keeps letters and digits (any Unicode ones), '_', '-', '#' and '@', and drops every
        // other character without error; case is left alone and callers lower-case when they need
        // to.
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < obj.length(); i++) {
            char c = obj.charAt(i);
            // For example "my table;x" becomes "mytablex" and "Shop-1" stays "Shop-1"; a name made
            // only of dropped characters becomes the empty string.
            if (Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '#' || c == '@') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Makes sure a column of the requested type exists, adding or retyping it through a DO block,
     * unless the schema cache already shows a compatible column.
     */
    @Override
    public void createField(String tableName, String fieldName, RecordsetFieldType fieldType) throws IOException {
        tableName = validateObjectName(tableName).toLowerCase();
        fieldName = validateObjectName(fieldName).toLowerCase();
        // The declared form is used for comparison with the reported type, while getPostgresType
        // gives the form used in DDL; they differ only for MoneyField.
        String postgresDeclaredType = getPostgresDeclaredType(fieldType);
        final PostgresSchemaCache psc = getSchemaCache();
        // When the cache shows the column with a compatible type, the method returns without
        // running SQL and without notifying listeners.
        if (psc.isFunctional()) {
            final PostgresSchemaCache.Table table = psc.getTables().get(tableName);
            if (table != null) {
                final PostgresSchemaCache.Column column = table.getColumns().get(fieldName);
                if (column != null) {
                    if (column.getName().equalsIgnoreCase(fieldName) && typeMatch(column.getDataType(), postgresDeclaredType)) {
                        return;
                    }
                }
            }
        }
        // The DO block runs as one statement: it adds the column when missing, otherwise retypes
        // it when no column with this name has data_type equal to the declared type.
        final StringBuilder script = new StringBuilder();
        long start = System.currentTimeMillis();
        try {
            //dangerous, as it enables the script to overwrite with a wrong data type - what's why this is the last resort solution
            script.append("DO $$ BEGIN\n")
                    .append("\tIF NOT EXISTS (SELECT 1 FROM information_schema.columns WHERE table_schema = 'public' and table_name = '").append(tableName).append("' and column_name='").append(fieldName).append("') THEN ")
                    .append("ALTER TABLE ").append(tableName).append(" ADD COLUMN ").append(fieldName).append(" ").append(getPostgresType(fieldType)).append("; ")
                    .append("ELSE\n")
                    .append("\tIF NOT EXISTS (SELECT 1 FROM information_schema.columns WHERE table_schema = 'public' and table_name = '").append(tableName).append("' and column_name= '").append(fieldName).append("' and data_type = '").append(postgresDeclaredType).append("') THEN ")
                    .append("ALTER TABLE ").append(tableName).append(" ALTER COLUMN ").append(fieldName).append(" SET DATA TYPE ").append(getPostgresType(fieldType)).append(" USING case when ")
                    .append(fieldName).append(" is null then null when ").append(fieldName).append("::varchar = '' then null else ('' || ").append(fieldName).append(")::").append(getPostgresType(fieldType)).append(" end; ")
                    .append("END IF;\n")
                    .append("END IF;\n")
                    .append("END $$");
            // The USING clause turns NULL and empty text into NULL and casts everything else
            // through text, so a varchar column holding '' and '42' retyped to integer ends with
            // NULL and 42.
            executeSimple(script.toString());
            listeners.forEach(l -> l.databaseOperation(SdbOperationType.DDL, 0, System.currentTimeMillis() - start, true));
        } catch (Exception ex) {
            listeners.forEach(l -> l.databaseOperation(SdbOperationType.DDL, 0, System.currentTimeMillis() - start, false));
            // The full script goes into the warning before the exception is rethrown, so the
            // failing DDL can be read from the log.
            Log.warning("Error while setting up the database field " + this.selectedDatabase + "." + tableName + "." + fieldName + "::" + fieldType.name() + " Script:\n" + script.toString());
            throw ex;
        }
    }

    @Override
    public void createIndex(String tableName, String... fieldNames) {
        // Returns without SQL and without notifying listeners when no fields are given.
        if (fieldNames == null || fieldNames.length == 0) {
            // quietly ignored
            return;
        }
        tableName = validateObjectName(tableName).toLowerCase();
        final String[] fields = new String[fieldNames.length];
        for (int i = 0; i < fieldNames.length; i++) {
            fields[i] = validateObjectName(fieldNames[i]).toLowerCase();
        }
        final StringBuilder script = new StringBuilder();
        // The index name is built from the table and field names, so ("Orders", "CustomerId",
        // "Date") gives bti_orders_customerid_date on orders (customerid, date); deleteIndex
        // rebuilds the name the same way, so it must be given the same fields in the same order.
        script.append("CREATE INDEX IF NOT EXISTS bti_").append(tableName).append("_").append(String.join("_", fields))
                .append(" ON ").append(tableName)
                .append(" (").append(String.join(", ", fields))
                .append(")");
        long start = System.currentTimeMillis();
        try {
            executeSimple(script.toString());
            listeners.forEach(l -> l.databaseOperation(SdbOperationType.DDL, 0, System.currentTimeMillis() - start, true));
        } catch (Exception ex) {
            listeners.forEach(l -> l.databaseOperation(SdbOperationType.DDL, 0, System.currentTimeMillis() - start, false));
            Log.warning("Error while setting up the database index on " + this.selectedDatabase + "." + tableName + " Script:\n" + script.toString());
            throw ex;
        }
    }

    @Override
    public void deleteIndex(String tableName, String... fieldNames) {
        if (fieldNames == null || fieldNames.length == 0) {
            // quietly ignored
            return;
        }
        tableName = validateObjectName(tableName).toLowerCase();
        final String[] fields = new String[fieldNames.length];
        for (int i = 0; i < fieldNames.length; i++) {
            fields[i] = validateObjectName(fieldNames[i]).toLowerCase();
        }
        final StringBuilder script = new StringBuilder();
        // No ON clause is needed, since the name alone identifies the index; IF EXISTS makes a
        // missing index a silent success.
        script.append("DROP INDEX IF EXISTS bti_").append(tableName).append("_").append(String.join("_", fields));
        long start = System.currentTimeMillis();
        try {
            executeSimple(script.toString());
            listeners.forEach(l -> l.databaseOperation(SdbOperationType.DDL, 0, System.currentTimeMillis() - start, true));
        } catch (Exception ex) {
            listeners.forEach(l -> l.databaseOperation(SdbOperationType.DDL, 0, System.currentTimeMillis() - start, false));
            Log.warning("Error while dropping the database index on " + this.selectedDatabase + "." + tableName + " Script:\n" + script.toString());
            throw ex;
        }
    }

    /**
     * Lazily filled on the first typeMatch call; type names that share a group value count as the
     * same type.
     */
    private static TreeMap<String, String> typeCompatibilityMap = null;

    /**
     * Checks if the actual data type is compatible with the declared one.
     *
     * @param actualType   the scanned data type
     * @param declaredType the declared data type
     * @return true if compatible
     */
    private static boolean typeMatch(String actualType, String declaredType) {
        // Lookups ignore case; groups pair the names the server reports with the ones this class
        // declares, such as "timestamp with time zone" with "timestamptz".
        if (typeCompatibilityMap == null) {
            typeCompatibilityMap = new TreeMap<>(String::compareToIgnoreCase);
            typeCompatibilityMap.put("varchar", "1");
            typeCompatibilityMap.put("character varying", "1");
            typeCompatibilityMap.put("string", "1");
            typeCompatibilityMap.put("integer", "2");
            typeCompatibilityMap.put("int", "2");
            typeCompatibilityMap.put("int32", "2");
            typeCompatibilityMap.put("timestamp with time zone", "3");
            typeCompatibilityMap.put("timestamptz", "3");
            typeCompatibilityMap.put("float", "4");
            typeCompatibilityMap.put("double precision", "4");
        }
        final String actualCompat = typeCompatibilityMap.get(actualType);
        final String declaredCompat = typeCompatibilityMap.get(declaredType);
        // Both names must be in the map and share a group, so "character varying" against
        // "varchar" gives true through group 1.
        if (actualCompat != null && declaredCompat != null && actualCompat.equals(declaredCompat)) {
            return true;
        }
        // Otherwise only an exact match ignoring case passes: "numeric" against "NUMERIC" is true,
        // "bigint" against "integer" is false.
        if (actualType.equalsIgnoreCase(declaredType)) {
            return true;
        }
        // A mismatch is reported on standard error, not through Log, before false makes
        // createField run its DDL script.
        System.err.println("Incompatibile types " + actualType + " and " + declaredType);
        return false;
    }

    @Override
    public void createReference(String tableName, String fieldName, String targteTable, String targetField) throws IOException {
        // no foreign key constraint is created, only the referencing field
        createField(tableName, fieldName, RecordsetFieldType.IntegerField);
    }

    @Override
    public void createTable(String dbName, String tableName) throws IOException {
        tableName = validateObjectName(tableName).toLowerCase();
        // Runs on the given dbName, not selectedDatabase, which moves the shared connection there;
        // the key column <table>Id is folded by the server to <table>id, the name that reader,
        // getSnapshotInt, deleteData and updateData order or match by.
        executeSimpleOn(dbName, "create table " + tableName + "\n" +
                "(\n" +
                "  " + tableName + "Id serial primary key" +
                "\n)");
        // The cache learns about the table only when it already exists and is functional; this
        // method notifies no listeners.
        if (this.schemaCache != null && this.schemaCache.isFunctional()) {
            this.schemaCache.addTable(tableName);
        }
    }

    @Override
    public void defineFieldDefaultValue(String tableName, String fieldName, RecordsetDefaultValue defaultValue) throws IOException {
        tableName = validateObjectName(tableName).toLowerCase();
        String defValue = "";
        // A null default value removes the column's default.
        if (defaultValue == null) {
            defValue = "DROP DEFAULT";
        } else {
            switch (defaultValue.getType()) {
                case Constant:
                    // Single quotes are doubled, so a value it's becomes SET DEFAULT 'it''s';
                    // getDefaultType later reads such a quoted literal back as Constant.
                    defValue = "SET DEFAULT '" + String.valueOf(defaultValue.getValue()).replace("'", "''") + "'";
                    break;
                case CurrentDateTime:
                    defValue = "SET DEFAULT now()";
                    break;
                case NewGuid:
                    // Depends on the uuid-ossp extension that createDatabase installs; a database
                    // created elsewhere may not have the function.
                    defValue = "SET DEFAULT uuid_generate_v1()";
                    break;
                // Any other default type also drops the default.
                default:
                    defValue = "DROP DEFAULT";
            }
        }
        long start = System.currentTimeMillis();
        try {
            // The field name is filtered but not lower-cased; the server folds unquoted names, so
            // the case does not matter.
            executeSimple("ALTER TABLE " + tableName + " ALTER COLUMN " + validateObjectName(fieldName) + " " + defValue);
            listeners.forEach(l -> l.databaseOperation(SdbOperationType.DDL, 0, System.currentTimeMillis() - start, true));
        } catch (Exception ex) {
            listeners.forEach(l -> l.databaseOperation(SdbOperationType.DDL, 0, System.currentTimeMillis() - start, false));
            throw ex;
        }
    }

    @Override
    public void deleteData(String tableName, Recordset rs) throws IOException {
        final String table = validateObjectName(tableName).toLowerCase();
        long start = System.currentTimeMillis();
        try {
            final Connection connection = getConnection();
            //one delete statement per recordset row
            final StringBuilder sb = new StringBuilder();
            // The id column is found by the name <table>id; for table "orders" that is "ordersid".
            int fieldId = rs.getFieldIndex(table + "id");
            // One DELETE per row, with the id written as a quoted literal, so two rows with ids 5
            // and 7 give "DELETE FROM orders WHERE ordersid = '5';" followed by the same for '7'.
            rs.stream().forEach(record -> {
                sb.append("DELETE FROM ").append(table)
                        .append(" WHERE ").append(table).append("id")
                        .append(" = '").append(record.getValue(fieldId).replace("'", "''")).append("'")
                        .append(";\n");
            });
            String sql = sb.toString();
            if (SdbClientPostgresImpl.debugInfo) {
                Log.debug("Execute SQL on '" + this.selectedDatabase + "': " + sql);
            }
            final DynamicRecordset dr = new DynamicRecordset();
            dr.addField(table + "id");
            // All DELETE statements go to the server in one execute call, as a single
            // multi-statement text.
            try (Statement st = connection.createStatement()) {
                st.execute(sql);
            }
            // Listeners always receive a row count of 0 here, whatever the number of rows deleted.
            listeners.forEach(l -> l.databaseOperation(SdbOperationType.DELETE, 0, System.currentTimeMillis() - start, true));
        } catch (SQLException ex) {
            listeners.forEach(l -> l.databaseOperation(SdbOperationType.DELETE, 0, System.currentTimeMillis() - start, false));
            throw SdbError.wrapSqlException(this, ex);
        }
    }

    @Override
    public void deleteDatabase(String dbName, boolean dropConnections) throws IOException {
        long start = System.currentTimeMillis();
        try {
            final String db = validateObjectName(dbName).toLowerCase();
            if (dropConnections) {
                // Sessions on the database are terminated first, since a database with open sessions cannot be dropped.
                executeSimpleOn(SYSTEM_CATALOG, "SELECT pg_terminate_backend (pid) FROM pg_stat_activity WHERE datname = ?", db);
            }
            // DROP DATABASE fails if the database is missing, since no IF EXISTS is given.
            executeSimpleOn(SYSTEM_CATALOG, "DROP DATABASE " + db);
            listeners.forEach(l -> l.databaseOperation(SdbOperationType.DDL, 0, System.currentTimeMillis() - start, true));
        } catch (Exception ex) {
            listeners.forEach(l -> l.databaseOperation(SdbOperationType.DDL, 0, System.currentTimeMillis() - start, false));
            throw ex;
        }
    }

    @Override
    public void renameDatabase(String name, String newName, boolean dropConnections) throws IOException {
        long start = System.currentTimeMillis();
        try {
            final String db = validateObjectName(name).toLowerCase();
            final String newDb = validateObjectName(newName).toLowerCase();
            String sql = "ALTER DATABASE " + db + " RENAME TO " + newDb;
            if (dropConnections) {
                // The termination query is put in front of the rename in the same SQL text and
                // runs in the same execute call, with the already filtered name written as a
                // literal.
                sql = "SELECT pg_terminate_backend (pid) FROM pg_stat_activity WHERE datname = '" + db + "'; " + sql;
            }

            executeSimpleOn(SYSTEM_CATALOG, sql);
            listeners.forEach(l -> l.databaseOperation(SdbOperationType.DDL, 0, System.currentTimeMillis() - start, true));
        } catch (Exception ex) {
            listeners.forEach(l -> l.databaseOperation(SdbOperationType.DDL, 0, System.currentTimeMillis() - start, false));
            throw ex;
        }
    }

    @Override
    public void deleteFields(String tableName, String... fieldName) throws IOException {
        long start = System.currentTimeMillis();
        try {
            final String table = validateObjectName(tableName).toLowerCase();
            // Each field is dropped by its own statement, so a failure midway leaves earlier drops
            // applied unless a transaction is open; IF EXISTS lets missing fields pass, and an
            // empty list still reports success.
            for (String fn : fieldName) {
                final String field = validateObjectName(fn).toLowerCase();
                executeSimple("ALTER TABLE " + table + " DROP COLUMN IF EXISTS " + field);
            }
            listeners.forEach(l -> l.databaseOperation(SdbOperationType.DDL, 0, System.currentTimeMillis() - start, true));
        } catch (Exception ex) {
            listeners.forEach(l -> l.databaseOperation(SdbOperationType.DDL, 0, System.currentTimeMillis() - start, false));
            throw ex;
        }
    }

    @Override
    public void deleteTable(String tableName) throws IOException {
        long start = System.currentTimeMillis();
        try {
            final String table = validateObjectName(tableName).toLowerCase();
            executeSimple("DROP TABLE " + table);
            // The cache entry is removed only after the DROP succeeded and only if the cache was
            // already built.
            if (this.schemaCache != null) {
                this.schemaCache.getTables().remove(table);
            }
            listeners.forEach(l -> l.databaseOperation(SdbOperationType.DDL, 0, System.currentTimeMillis() - start, true));
        } catch (Exception ex) {
            listeners.forEach(l -> l.databaseOperation(SdbOperationType.DDL, 0, System.currentTimeMillis() - start, false));
            throw ex;
        }
    }

    @Override
    public long getTableLength(String tableName) throws IOException {
        long start = System.currentTimeMillis();
        try {
            // No arguments are passed, so intExecuteSql expects zero placeholders; it notifies
            // listeners with QUERY itself, so listeners receive QUERY and then SELECT for one
            // call, and on failure both failure notices too.
            int count = intExecuteSql("SELECT COUNT(1) Cnt FROM " + validateObjectName(tableName), true, null).getInteger("Cnt");
            listeners.forEach(l -> l.databaseOperation(SdbOperationType.SELECT, 0, System.currentTimeMillis() - start, true));
            return count;
        } catch (Exception ex) {
            listeners.forEach(l -> l.databaseOperation(SdbOperationType.SELECT, 0, System.currentTimeMillis() - start, false));
            throw ex;
        }
    }

    @Override
    public Recordset getSnapshot(String tableName) throws IOException {
        // Same as the filtered overload with no conditions: all rows ordered by <table>id.
        return getSnapshotInt(tableName);
    }

    @Override
    public Recordset getSnapshot(String tableName, String... args) throws IOException {
        return getSnapshotInt(tableName, args);
    }

    @Override
    public Recordset executeQuery(String sql, Object... args) {
        // Returns every row as text cells; see intExecuteSql for parameter checking and
        // conversion.
        return intExecuteSql(sql, true, args);
    }

    @Override
    public void executeCommand(String sql, Object... args) {
        // Same path as executeQuery but no result is read, so listeners see COMMAND with a row
        // count of 0.
        intExecuteSql(sql, false, args);
    }

    /**
     * Executes the provided SQL statement and optionally returns its results.
     *
     * @param sql        the SQL statement to execute
     * @param wantResult flag indicating if the result set should be read
     * @param args       optional parameters to pass to the SQL statement
     * @return the received recordset, empty if no result was requested
     * @throws RuntimeException on SQL errors or a parameter count mismatch
     */
    private Recordset intExecuteSql(String sql, boolean wantResult, Object[] args) throws RuntimeException {
        // The number of arguments must equal the number of placeholders; each argument is
        // converted for its placeholder's type, and the result is read only when wantResult is
        // true.
        long start = System.currentTimeMillis();
        try {
            final Connection connection = getConnection();
            final DynamicRecordset rs = new DynamicRecordset();
            if (SdbClientPostgresImpl.debugInfo) {
                Log.debug("Execute SQL on '" + this.selectedDatabase + "': " + sql);
            }
            try (PreparedStatement st = connection.prepareStatement(sql)) {
                final ParameterMetaData parameterMetaData = st.getParameterMetaData();
                // checking if the parameter count match
                int providedParamCount = args == null ? 0 : args.length;
                int expectedParamCount = parameterMetaData.getParameterCount();
                // The mismatch is a plain RuntimeException, not a SQLException, so it bypasses the
                // catch below and no failure is reported to listeners; the statement is still
                // closed by try-with-resources.
                if (expectedParamCount != providedParamCount) {
                    throw new RuntimeException("Parameter count mismatch. Expected: " + expectedParamCount + " Provided: " + providedParamCount);
                }
                if (args != null) {
                    // convert and provide parameters
                    for (int i = 0; i < args.length; i++) {
                        // Conversion follows the types the server infers for each placeholder, so
                        // the same string "5" binds as an integer for an integer column and as
                        // text for a varchar column.
                        provideSqlParameter(st, i, args[i], parameterMetaData);
                    }
                }
                executeStatement(st, sql, rs, wantResult);
            }
            // The row count is the size of the result, which is 0 for commands.
            listeners.forEach(l -> l.databaseOperation(wantResult ? SdbOperationType.QUERY : SdbOperationType.COMMAND, rs.getRowCount(), System.currentTimeMillis() - start, true));
            return rs;
        } catch (SQLException ex) {
            listeners.forEach(l -> l.databaseOperation(wantResult ? SdbOperationType.QUERY : SdbOperationType.COMMAND, 0, System.currentTimeMillis() - start, false));
            throw SdbError.wrapSqlException(this, ex);
        }
    }

    /**
     * Executes the statement and, if requested, copies its result into the provided recordset.
     *
     * @param st         the statement object to execute
     * @param sql        the source SQL to execute
     * @param rs         the dynamic recordset to populate with results and details
     * @param wantResult flag indicating if the result should be returned
     */
    private void executeStatement(Statement st, String sql, DynamicRecordset rs, boolean wantResult) throws SQLException {
        if (wantResult) {
            // sql is used only for a plain Statement; a PreparedStatement executes its own
            // prepared text, which is why updateData can pass null.
            try (ResultSet resultSet = (st instanceof PreparedStatement) ? ((PreparedStatement) st).executeQuery() : st.executeQuery(sql)) {
                final ResultSetMetaData rsmd = resultSet.getMetaData();
                final int colCount = rsmd.getColumnCount();
                // adding fields
                for (int i = 0; i < colCount; i++) {
                    // Field names come from getColumnName in column order, so the recordset
                    // mirrors the SELECT list.
                    rs.addField(rsmd.getColumnName(i + 1));
                }
                // adding values
                while (resultSet.next()) {
                    rs.addRow();
                    for (int i = 0; i < colCount; i++) {
                        // Every value is read with getString, so the recordset holds text only,
                        // and SQL NULL becomes a null cell.
                        String value = resultSet.getString(i + 1);
                        rs.addCell(value);
                    }
                }
            }
        } else {
            // Without a result wanted, the statement is only executed; update counts and any
            // result are ignored.
            if (st instanceof PreparedStatement) {
                ((PreparedStatement) st).execute();
            } else {
                st.execute(sql);
            }
        }
    }

    /**
     * Returns a recordset populated with selected data from selected rows of a table.
     * All conditions are combined with AND.
     *
     * @param tableName the source database table
     * @param args      optional series of triplets - the condition to use in format: field_name operator field_value.
     *                  Operators may be eq, ne, gt or lw.
     * @return a dynamic recordset populated with matching table data
     * @throws IOException
     */
    public Recordset getSnapshotInt(String tableName, String... args) throws IOException {
        tableName = validateObjectName(tableName);
        try {
            final Connection connection = getConnection();
            final DynamicRecordset rs = new DynamicRecordset();
            String filter = " WHERE 1 = 1";
            // Arguments are read as triplets (field, operator, value); integer division drops an
            // incomplete last group, so four arguments give one condition and ignore the fourth.
            for (int i = 0; i < args.length / 3; i++) {
                String fieldName = validateObjectName(args[i * 3 + 0]);
                // Only the substrings eq, ne, gt and lw are replaced, so any other text fails the
                // check: "like" throws, and "gte" becomes " > e", which trims to "> e" and throws.
                String operator = args[i * 3 + 1].replace("eq", " = ").replace("ne", " != ").replace("gt", " > ").replace("lw", " < ");
                final String op = operator.trim();
                if (!op.equals("=") && !op.equals("!=") && !op.equals(">") && !op.equals("<")) {
                    throw new RuntimeException("Unsupported filter operator: " + args[i * 3 + 1]);
                }
                // The operator is rebuilt with single spaces, so the filter text does not depend
                // on the spacing the replacements produced.
                operator = " " + op + " ";
                String value = args[i * 3 + 2];
                // A null value turns = into "is" and != into "is not"; with > or < the text
                // becomes a comparison with null, which no row satisfies.
                if (value == null) {
                    if (operator.trim().equals("=")) {
                        operator = " is ";
                    }
                    if (operator.trim().equals("!=")) {
                        operator = " is not ";
                    }
                    value = "null";
                } else {
                    // Double quotes are removed and single quotes doubled, so O'Brien becomes
                    // 'O''Brien'; every value is written as a quoted literal.
                    value = "'" + value.replace("\"", "").replace("'", "''") + "'";
                }
                filter = filter + " AND " + fieldName + operator + value;
            }
            // With ("status", "eq", "open", "qty", "gt", "5") on table orders this gives SELECT *
            // FROM orders WHERE 1 = 1 AND status = 'open' AND qty > '5' ORDER BY ordersid; with
            // fewer than three arguments no WHERE is added.
            final String sql = "SELECT * FROM " + tableName + (args.length >= 3 ? filter : "") + " ORDER BY " + tableName + "id";
            if (SdbClientPostgresImpl.debugInfo) {
                Log.debug("Execute SQL on '" + this.selectedDatabase + "': " + sql);
            }
            // This method notifies no listeners, unlike most other reads.
            try (Statement st = connection.createStatement()) {
                executeStatement(st, sql, rs, true);
            }
            return rs;
        } catch (SQLException ex) {
            throw SdbError.wrapSqlException(this, ex);
        }
    }

    @Override
    public Recordset insertData(String tableName, Recordset rs) throws IOException {
        long start = System.currentTimeMillis();
        // Inserts every row of the recordset in one multi-row INSERT and returns the stored rows,
        // with server-filled values, as read back through RETURNING *.
        tableName = validateObjectName(tableName).toLowerCase();
        try {
            final Connection connection = getConnection();
            // a single 'INSERT ... VALUES' statement inserts the whole batch
            final StringBuilder sbInsert = new StringBuilder("INSERT INTO " + tableName + " (");
            final StringBuilder sbValues = new StringBuilder("  VALUES\n    (");
            // adding fields to insert
            for (int i = 0; i < rs.getFieldCount(); i++) {
                if (i > 0) {
                    sbInsert.append(", ");
                }
                // Column names follow the recordset's field order, filtered but not lower-cased,
                // and each row's values are written in the same order.
                sbInsert.append(validateObjectName(rs.getFieldName(i)));
            }
            sbInsert.append(")\n");
            // add value sets
            rs.stream().forEach(record -> {
                // The separator depends on the row index, so the first row must have index 0 for
                // the VALUES list to be well formed.
                if (record.getRowIndex() > 0) {
                    sbValues.append("),\n    (");
                }
                for (int fieldIndex = 0; fieldIndex < record.getFieldCount(); fieldIndex++) {
                    if (fieldIndex > 0) {
                        sbValues.append(", ");
                    }
                    String value = record.getValue(fieldIndex);
                    // Null and empty text both become SQL null, so an empty string cannot be
                    // inserted through this method.
                    if (value == null || value.isEmpty()) {
                        sbValues.append("null");
                        continue;
                    }
                    sbValues.append("'").append(value.replace("'", "''")).append("'");
                }
            });
            sbValues.append(")");
            // For fields (name, qty) and rows ("a", "1") and ("b", "") this gives INSERT INTO
            // items (name, qty) VALUES ('a', '1'), ('b', null) RETURNING *, and the returned
            // recordset carries the generated ids and defaults.
            sbInsert.append(" ").append(sbValues).append(" RETURNING *;");
            final String sql = sbInsert.toString();
            if (SdbClientPostgresImpl.debugInfo) {
                Log.debug("Execute SQL on '" + this.selectedDatabase + "': " + sql);
            }
            final DynamicRecordset dr = new DynamicRecordset();
            try (Statement st = connection.createStatement()) {
                executeStatement(st, sql, dr, true);
            }
            // The reported row count is the input recordset's size, not the number of returned
            // rows.
            listeners.forEach(l -> l.databaseOperation(SdbOperationType.INSERT, rs.getRowCount(), System.currentTimeMillis() - start, true));
            return dr;
        } catch (SQLException ex) {
            listeners.forEach(l -> l.databaseOperation(SdbOperationType.INSERT, 0, System.currentTimeMillis() - start, false));
            throw SdbError.wrapSqlException(this, ex);
        }
    }

    /**
     * Inserts one record with every value bound as a parameter and returns the new row's <table>id
     * read back through RETURNING.
     */
    @Override
    public long insertData(String tableName, Map<String, Object> oneRecord) throws IOException {
        tableName = validateObjectName(tableName).toLowerCase();
        long start = System.currentTimeMillis();
        try {
            final Connection connection = getConnection();
            // 'INSERT ... VALUES' statement for a single record
            final StringBuilder sbInsert = new StringBuilder("INSERT INTO " + tableName + " (");
            final StringBuilder sbValues = new StringBuilder("VALUES (");
            // adding fields and values to insert
            final ArrayList<String> params = new ArrayList<>();
            // Each map entry adds one column and one placeholder in the map's iteration order, and
            // params fills in the same pass, so placeholder positions and values line up.
            oneRecord.forEach((k, v) -> {
                sbInsert.append(validateObjectName(k)).append(", ");
                sbValues.append("?, ");
                if (v != null) {
                    params.add(v.toString());
                } else {
                    params.add(null);
                }
            });
            // Removes the trailing ", " left by the last entry in both the column list and the
            // VALUES list.
            sbInsert.delete(sbInsert.length() - 2, sbInsert.length());
            sbValues.delete(sbValues.length() - 2, sbValues.length());
            sbInsert.append(")");
            sbValues.append(")");
            // querying id of the record
            sbInsert.append(" ").append(sbValues).append(" RETURNING ").append(tableName).append("id");
            final String sql = sbInsert.toString();
            if (SdbClientPostgresImpl.debugInfo) {
                Log.debug("Execute SQL on '" + this.selectedDatabase + "': " + sql);
            }
            long generatedId;
            try (PreparedStatement st = connection.prepareStatement(sql)) {
                final ParameterMetaData parameterMetaData = st.getParameterMetaData();
                for (int i = 0; i < params.size(); i++) {
                    provideSqlParameter(st, i, params.get(i), parameterMetaData);
                }
                // executeQuery is used because RETURNING makes the INSERT produce a one-column
                // result.
                try (ResultSet resultSet = st.executeQuery()) {
                    if (resultSet.next()) {
                        listeners.forEach(l -> l.databaseOperation(SdbOperationType.INSERT, 1, System.currentTimeMillis() - start, true));
                        generatedId = resultSet.getLong(1);
                    } else {
                        // SdbError is not a SQLException, so this failure skips the catch below
                        // and listeners are not told about it.
                        throw new SdbError("Insert statement didn't return a result");
                    }
                }
            }
            return generatedId;
        } catch (SQLException ex) {
            listeners.forEach(l -> l.databaseOperation(SdbOperationType.INSERT, 0, System.currentTimeMillis() - start, false));
            throw SdbError.wrapSqlException(this, ex);
        }
    }

    @Override
    public Iterable<String> listDatabases() throws IOException {
        long start = System.currentTimeMillis();
        try {
            // Always connects to the system catalog, which moves the shared connection away from
            // selectedDatabase until the next operation reopens it.
            final Connection connection = getConnection(SYSTEM_CATALOG);
            final ArrayList<String> list = new ArrayList<>();
            try (Statement st = connection.createStatement()) {
                // template databases are excluded from the output
                try (ResultSet rs = st.executeQuery("SELECT datname FROM pg_database WHERE datistemplate = false ORDER BY datname;")) {
                    while (rs.next()) {
                        list.add(rs.getString(1));
                    }
                }
            }
            listeners.forEach(l -> l.databaseOperation(SdbOperationType.SELECT, list.size(), System.currentTimeMillis() - start, true));
            return list;
        } catch (SQLException ex) {
            listeners.forEach(l -> l.databaseOperation(SdbOperationType.SELECT, 0, System.currentTimeMillis() - start, false));
            throw SdbError.wrapSqlException(this, ex);
        }
    }

    @Override
    public Iterable<String> listFields(String tableName) throws IOException {
        tableName = validateObjectName(tableName).toLowerCase();
        long start = System.currentTimeMillis();
        try {
            final Connection connection = getConnection();
            final ArrayList<String> list = new ArrayList<>();
            try (Statement st = connection.createStatement()) {
                // The query filters on table_name alone and has no ORDER BY, so column order is
                // whatever the server returns.
                try (ResultSet rs = st.executeQuery("SELECT column_name FROM information_schema.columns WHERE table_name = '" + tableName + "'")) {
                    while (rs.next()) {
                        list.add(rs.getString(1));
                    }
                }
            }
            listeners.forEach(l -> l.databaseOperation(SdbOperationType.SELECT, list.size(), System.currentTimeMillis() - start, true));
            return list;
        } catch (SQLException ex) {
            listeners.forEach(l -> l.databaseOperation(SdbOperationType.SELECT, 0, System.currentTimeMillis() - start, false));
            throw SdbError.wrapSqlException(this, ex);
        }
    }

    @Override
    public Iterable<SdbFieldMetadata> listFieldMetadata(String tableName) throws IOException {
        tableName = validateObjectName(tableName).toLowerCase();
        long start = System.currentTimeMillis();
        try {
            final Connection connection = getConnection();
            final ArrayList<SdbFieldMetadata> list = new ArrayList<>();
            try (Statement st = connection.createStatement()) {
                // Column default and type text come from information_schema; getDataType and
                // getDefaultType throw RuntimeException for values they do not map, which bypasses
                // the SQLException catch and the failure notice.
                try (ResultSet rs = st.executeQuery("SELECT column_name, data_type, is_nullable, column_default FROM information_schema.columns WHERE table_name = '" + tableName + "'")) {
                    while (rs.next()) {
                        String columnName = rs.getString(1);
                        String dataType = rs.getString(2);
                        // The id column is recognized by comparing its name with <table>Id
                        // ignoring case, so for "orders" the column "ordersid" has its sequence
                        // default reported as none.
                        list.add(new SdbFieldMetadata(
                                rs.getBoolean(3),
                                columnName,
                                getDataType(dataType),
                                dataType,
                                getDefaultType(rs.getString(4), columnName.equalsIgnoreCase(tableName + "Id"))));
                    }
                }
            }
            listeners.forEach(l -> l.databaseOperation(SdbOperationType.SELECT, list.size(), System.currentTimeMillis() - start, true));
            return list;
        } catch (SQLException ex) {
            listeners.forEach(l -> l.databaseOperation(SdbOperationType.SELECT, 0, System.currentTimeMillis() - start, false));
            throw SdbError.wrapSqlException(this, ex);
        }
    }

    @Override
    public Iterable<String> listTables() throws IOException {
        long start = System.currentTimeMillis();
        try {
            final Connection connection = getConnection();
            final ArrayList<String> list = new ArrayList<>();
            try (Statement st = connection.createStatement()) {
                // Only base tables in the public schema are listed, so views and tables in other
                // schemas are left out.
                try (ResultSet rs = st.executeQuery("SELECT table_name\n" +
                        " FROM information_schema.tables WHERE table_schema = 'public' and table_type = 'BASE TABLE'\n" +
                        "  ORDER BY table_schema,table_name;")) {
                    while (rs.next()) {
                        list.add(rs.getString(1));
                    }
                }
            }
            listeners.forEach(l -> l.databaseOperation(SdbOperationType.SELECT, list.size(), System.currentTimeMillis() - start, true));
            return list;
        } catch (SQLException ex) {
            listeners.forEach(l -> l.databaseOperation(SdbOperationType.SELECT, 0, System.currentTimeMillis() - start, false));
            throw SdbError.wrapSqlException(this, ex);
        }
    }

    @Override
    public void selectDatabase(String dbName) throws IOException {
        // Only stores the filtered, lower-cased name; nothing connects until the next operation,
        // so a missing database shows up there.
        this.selectedDatabase = validateObjectName(dbName).toLowerCase();
    }

    /**
     * Updates every row of the recordset in one WITH statement and returns the updated rows as
     * RETURNING * reports them.
     */
    @Override
    public Recordset updateData(String tableName, Recordset rs) throws IOException {
        final String table = validateObjectName(tableName).toLowerCase();
        long start = System.currentTimeMillis();
        try {
            final Connection connection = getConnection();
            // multiple updates are converted into a multi-step CTE statement
            final StringBuilder sbWith = new StringBuilder();
            final StringBuilder sbSelect = new StringBuilder();
            final ArrayList<String> params = new ArrayList<>();
            // Each row becomes a CTE R<rowIndex> holding an UPDATE ... RETURNING *, and the final
            // SELECT joins all of them with UNION ALL.
            rs.stream().forEach(record -> {
                if (sbSelect.length() > 0) {
                    sbSelect.append("UNION ALL\n");
                }
                if (sbWith.length() > 0) {
                    sbWith.append(",\n");
                }
                // For table items, fields (itemsid, name, qty) and row 0 values (3, x, 2), this
                // builds R0 as (UPDATE items SET name = ?, qty = ? WHERE itemsid = ? RETURNING * )
                // with parameters x, 2, 3.
                sbWith.append(" R").append(record.getRowIndex()).append(" as (UPDATE ").append(table).append(" SET ");
                String where = " WHERE ";
                sbSelect.append("SELECT * FROM R").append(record.getRowIndex()).append("\n");
                // Built from the unfiltered name passed in and compared ignoring case, so "Items"
                // and "items" both find an "itemsid" field.
                final String idFieldName = validateObjectName(tableName + "id");
                int nonIdFieldIndex = 0;
                String idParam = "";
                for (int fieldIndex = 0; fieldIndex < record.getFieldCount(); fieldIndex++) {
                    // if a field is an id field then it is added as a part of where
                    if (record.getFieldName(fieldIndex).equalsIgnoreCase(idFieldName)) {
                        where += table + "id = ?";
                        // The id is not added to params here; it is kept and appended after the
                        // row's SET values so it lines up with the WHERE placeholder.
                        idParam = record.getValue(fieldIndex);
                        continue;
                    }
                    // other fields are added as a part of Set ...
                    if (++nonIdFieldIndex > 1) {
                        sbWith.append(", ");
                    }
                    sbWith.append(validateObjectName(record.getFieldName(fieldIndex))).append(" = ?");
                    params.add(record.getValue(fieldIndex));
                }
                // Parameter order is each row's SET values followed by its id, row after row,
                // which matches the placeholder order in the final SQL text.
                params.add(idParam);
                sbWith.append(where).append(" RETURNING * )");
            });
            String sql = "WITH \n" + sbWith.toString() + "\n" + sbSelect.toString();
            if (SdbClientPostgresImpl.debugInfo) {
                Log.debug("Execute SQL on '" + this.selectedDatabase + "': " + sql);
            }
            final DynamicRecordset dr = new DynamicRecordset();
            // Parameter metadata gives each column's type, so the text values are converted per
            // column by provideSqlParameter.
            try (PreparedStatement st = connection.prepareStatement(sql)) {
                final ParameterMetaData parameterMetaData = st.getParameterMetaData();
                for (int i = 0; i < params.size(); i++) {
                    provideSqlParameter(st, i, params.get(i), parameterMetaData);
                }
                executeStatement(st, null, dr, true);
            }
            // Listeners receive the input row count; rows whose id matched nothing add no rows to
            // the returned recordset.
            listeners.forEach(l -> l.databaseOperation(SdbOperationType.UPDATE, rs.getRowCount(), System.currentTimeMillis() - start, true));
            return dr;
        } catch (SQLException ex) {
            listeners.forEach(l -> l.databaseOperation(SdbOperationType.UPDATE, 0, System.currentTimeMillis() - start, false));
            throw SdbError.wrapSqlException(this, ex);
        }
    }

    /**
     * Updates one record by its <table>id and returns that id, or 0 when no row matched.
     */
    @Override
    public long updateData(String tableName, Map<String, Object> oneRecord) throws IOException {
        final String table = validateObjectName(tableName).toLowerCase();
        long start = System.currentTimeMillis();
        try {
            final Connection connection = getConnection();
            final StringBuilder sb = new StringBuilder();
            sb.append("UPDATE ").append(table).append(" SET ");
            final ArrayList<String> params = new ArrayList<>();
            // The SET list takes every entry, so the id column is also assigned its own value. The
            // id is bound last for the WHERE clause.
            oneRecord.forEach((k, v) -> {
                // Every map entry, the id included, becomes "name = ?", and its text value is
                // queued in the same order.
                sb.append(validateObjectName(k)).append(" = ?, ");
                params.add(v == null ? null : v.toString());
            });
            //taking the id value from the record, whatever the case of its key
            Object id = null;
            // Keys are filtered and compared ignoring case, so "ItemsId" matches "itemsid"; if
            // several keys match, the last one seen wins.
            for (Map.Entry<String, Object> entry : oneRecord.entrySet()) {
                if (validateObjectName(entry.getKey()).equalsIgnoreCase(table + "id")) {
                    id = entry.getValue();
                }
            }
            //adding the id field specifically
            params.add(id == null ? null : id.toString());
            // Removes the trailing ", " and adds the WHERE and RETURNING parts; {itemsid=3,
            // name=x} gives UPDATE items SET itemsid = ?, name = ? WHERE itemsid = ? RETURNING
            // itemsid with parameters 3, x, 3 (in the map's iteration order).
            sb.delete(sb.length() - 2, sb.length())
                    .append(" WHERE ").append(table).append("id = ?")
                    .append(" RETURNING ").append(table).append("id");
            String sql = sb.toString();
            if (SdbClientPostgresImpl.debugInfo) {
                Log.debug("Execute SQL on '" + this.selectedDatabase + "': " + sql);
            }
            try (PreparedStatement st = connection.prepareStatement(sql)) {
                final ParameterMetaData parameterMetaData = st.getParameterMetaData();
                for (int i = 0; i < params.size(); i++) {
                    provideSqlParameter(st, i, params.get(i), parameterMetaData);
                }
                try (ResultSet resultSet = st.executeQuery()) {
                    // A matched row returns its id; with no id in the map the WHERE compares with
                    // NULL, which matches nothing, and 0 comes back.
                    if (resultSet.next()) {
                        listeners.forEach(l -> l.databaseOperation(SdbOperationType.UPDATE, 1, System.currentTimeMillis() - start, true));
                        return resultSet.getLong(1);
                    } else {
                        // No matching row is still reported to listeners as a success with a row
                        // count of 0.
                        listeners.forEach(l -> l.databaseOperation(SdbOperationType.UPDATE, 0, System.currentTimeMillis() - start, true));
                        return 0;
                    }
                }
            }
        } catch (SQLException ex) {
            listeners.forEach(l -> l.databaseOperation(SdbOperationType.UPDATE, 0, System.currentTimeMillis() - start, false));
            throw SdbError.wrapSqlException(this, ex);
        }
    }

    /**
     * Provides the type of the field with regard to the field type.
     *
     * @param fieldType the requested type of the field
     * @return textual representation of the type of the field
     */
    public static String getPostgresType(RecordsetFieldType fieldType) {
        switch (fieldType) {
            case IntegerField:
                return "integer";
            case DateTimeField:
                return "timestamptz";
            case GuidField:
                return "varchar";
            case LongField:
                return "bigint";
            case FloatField:
                return "float";
            case MoneyField:
                // Sixteen significant digits, two of them after the decimal point.
                return "numeric(16,2)";
            case BinaryField:
                return "bytea";
            case BooleanField:
                return "boolean";
        }
        return "varchar";
    }

    /**
     * Provides the type of the field that is declared with regard to the field type.
     *
     * @param fieldType the requested type of the field
     * @return textual representation of the declared type of the field
     */
    public static String getPostgresDeclaredType(RecordsetFieldType fieldType) {
        switch (fieldType) {
            case IntegerField:
                return "integer";
            case DateTimeField:
                return "timestamptz";
            case GuidField:
                return "varchar";
            case LongField:
                return "bigint";
            case FloatField:
                return "float";
            case MoneyField:
                // Without precision and scale, because information_schema reports the bare name
                // "numeric"; with "numeric(16,2)" the comparison in createField would never match.
                return "numeric";
            case BinaryField:
                return "bytea";
            case BooleanField:
                return "boolean";
        }
        return "varchar";
    }
}
