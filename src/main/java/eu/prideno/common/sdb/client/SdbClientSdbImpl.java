package eu.prideno.common.sdb.client;

import eu.prideno.common.logging.Log;
import eu.prideno.common.net.cmd.client.CommandClient;
import eu.prideno.common.net.cmd.client.CommandResponse;
import eu.prideno.common.sdb.DynamicRecordset;
import eu.prideno.common.sdb.Record;
import eu.prideno.common.sdb.RecordReader;
import eu.prideno.common.sdb.Recordset;
import eu.prideno.common.sdb.RecordsetDefaultValue;
import eu.prideno.common.sdb.RecordsetField;
import eu.prideno.common.sdb.RecordsetFieldType;
import eu.prideno.common.sdb.SdbStatusCodes;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 *
 * Implementation of the {@link SdbClient} interface indented to be used as a
 * client-side. This implementation contacts a remotely placed server by sending
 * commands and retrieving results. Supported operations are limited
 * to basic CRUD functionality.
 *
 */
public class SdbClientSdbImpl implements SdbClient
{

    /**
     * The client to be used for all communication with the server.
     */
    private final CommandClient commandClient;

    /**
     * The host of the server
     */
    private final String host;

    /**
     * The port of the server
     */
    private final int port;

    /**
     * A list of {@link SdbListener}s that are attached to this client
     */
    private final ArrayList<SdbListener> listeners = new ArrayList<>();

    /**
     * A lock to protect database operations during a transaction
     */
    private final Lock transactionLock = new ReentrantLock();


    @Override
    public Iterable<SdbFieldMetadata> listFieldMetadata(String tableName) throws IOException
    {
        // Relies on listFields returning an ArrayList. Every field is reported as a string field,
        // because the server's field listing carries only names.
        return ((ArrayList<String>) listFields(tableName)).stream()
            .map(t-> new SdbFieldMetadata(true,t,RecordsetFieldType.StringField,"String",null))
            .collect(Collectors.toList());
    }

    @Override
    public void createIndex(String tableName, String ... fieldNames)
    {
        
    }

    @Override
    public void deleteIndex(String tableName, String ... fieldNames)
    {
    }

    @Override
    public RecordReader reader(String tableName) throws IOException
    {
        // The whole table is fetched once, up front. The reader serves that in-memory snapshot, so
        // later changes on the server are not seen through it.
        Recordset snapshot = getSnapshot(tableName);
        return new RecordReader()
        {

            @Override
            public RecordsetField[] getFields()
            {
                return snapshot.getFields();
            }

            @Override
            public RecordsetField getField(int index)
            {
                return snapshot.getField(index);
            }

            @Override
            public Map<String, RecordsetField> getFieldMap()
            {
                return snapshot.getFieldMap();
            }

            @Override
            public int getFieldIndex(String fname)
            {
                return snapshot.getFieldIndex(fname);
            }

            @Override
            public String getFieldName(int index)
            {
                return snapshot.getFieldName(index);
            }

            @Override
            public int getFieldCount()
            {
                return snapshot.getFieldCount();
            }

            @Override
            public RecordsetFieldType getFieldType(int index)
            {
                return snapshot.getFieldType(index);
            }

            @Override
            public Iterator<Record> iterate() throws IOException
            {
                return snapshot.iterate();
            }

            // Nothing to release: the snapshot holds no server resources once it has been fetched.
            @Override
            public void close() throws Exception
            {
            }

            @Override
            public Stream<Record> stream() throws IOException
            {
                return snapshot.stream();
            }
        };
    }

    @Override
    public void renameDatabase(String name, String newName, boolean dropConnections) throws IOException
    {
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public SdbManagementSystem getDbmsType()
    {
        return SdbManagementSystem.Sdb;
    }

    @Override
    public void addListener(SdbListener listener)
    {
        listeners.add(listener);
    }

    @Override
    public void removeListener(SdbListener listener)
    {
        listeners.remove(listener);
    }

    /**
     * A transaction that holds the transaction lock until it is committed or closed.
     * Rolling back is not supported.
     */
    public class TransactionImpl extends SdbTransaction
    {

        /**
         * Indicates that the transaction has been committed. The default
         * value is false (transaction has not been committed)
         */
        boolean committed = false;

        /**
         * Creates a new instance and locks the transaction lock.
         */
        TransactionImpl()
        {
            // Taken in the constructor, so the lock is held from creation until the transaction is
            // committed or closed. It is the same lock that listDatabases and close acquire, so
            // those calls wait while a transaction is open.
            transactionLock.lock();
        }

        @Override
        public void close()
        {
            // Closing without a commit throws, because there is no rollback. The changes made so
            // far stay, so the transaction ends as if committed and releases the lock first.
            if (!committed)
            {
                commit();
                throw new RuntimeException("Rolling back is not implemented in SDB");
            }
        }

        @Override
        public void commit()
        {
            // Unlocks before the flag is set. A ReentrantLock throws if the current thread does
            // not hold it, so commit must run on the thread that created the transaction. Calling
            // it a second time would also throw.
            transactionLock.unlock();
            committed = true;
        }
    }

    /**
     * @return the name of the host to connect to
     */
    @Override
    public String getHost()
    {
        // Host and port are read back from the command client rather than from the fields stored
        // by the constructor.
        return commandClient.getHost();
    }

    /**
     * @return the port of the SDB service to connect to
     */
    @Override
    public int getPort()
    {
        return commandClient.getPort();
    }

    /**
     * @return the SDB version header, as part of its protocol
     */
    public String getServerHelo()
    {
        return this.commandClient.getServerHelo();
    }

    /**
     * @return this SDB connection description which is built of the host, the
     * port and the {@link #getServerHelo} values.
     */
    @Override
    public String getServerInfo()
    {
        // Produces text like "localhost:5000 - " followed by the server's greeting line.
        return getHost() + ":" + getPort() + " - " + getServerHelo();
    }

    /**
     * Constructs a new instance by creating a client and connecting it to
     * the server.
     *
     * @param host the host to connect to
     * @param port the port to connect to, at the provided host
     * @param clientName the name of the client to be identified with
     */
    public SdbClientSdbImpl(String host, int port, String clientName) throws IOException
    {
        this.host = host;
        this.port = port;
        // The client name is appended to the fixed credential string, so the server sees a
        // different credential for each client name.
        this.commandClient = new CommandClient(host, port, "phrase", "<CLIENT_SECRET>" + clientName);
        // Connects eagerly: a constructor that returns normally yields a connected client, and a
        // connection failure surfaces here as an IOException.
        commandClient.connect();
    }

    /**
     * Creates a new transaction, which holds the transaction lock until it
     * is committed
     *
     * @return a new transaction object
     */
    @Override
    public SdbTransaction newTransaction()
    {
        // Blocks until any other open transaction has ended. It does so without holding this
        // object's monitor, which the open transaction's thread still needs for its calls.
        return new TransactionImpl();
    }


    /**
     * List all databases which are present on this SDB sever
     *
     * @return a list of all databases in the service. The returned list
     * is a materialized list of names which will not be modified if something
     * happens to the service.
     */
    @Override
    public Iterable<String> listDatabases() throws IOException
    {
        CommandResponse commandResponse;
        // The lock covers only the round trip to the server. Parsing the response happens after it
        // is released. The monitor is taken after the lock, as an open transaction's thread does.
        transactionLock.lock();
        try
        {
            synchronized (this)
            {
                commandResponse = commandClient.sendCommand("LDB");
            }
        }
        finally
        {
            transactionLock.unlock();
        }
        // Throws if the server answered with an error or without a recordset, so the loop below
        // only ever sees a well-formed result.
        commandResponse.checkIfValidRecordsetResponse();
        Recordset rs = commandResponse.getRecordset();

        // The server's listing uses a column named "name". If that column were absent, the index
        // lookup would not find it.
        int nameFieldIndex = rs.getFieldIndex("name");

        ArrayList<String> dbs = new ArrayList<>();
        while (!rs.eof())
        {
            // Values are copied into a new list, so the result stays valid after the response
            // recordset is gone.
            dbs.add(rs.getValue(nameFieldIndex));
            rs.next();
        }

        //return the result
        return dbs;
    }


    /**
     * Selects a different database
     */
    @Override
    public synchronized void selectDatabase(String dbName) throws IOException
    {
        CommandResponse commandResponse = commandClient.sendCommand("SDB", dbName);
        commandResponse.checkIfValidResponse();
    }

    /**
     * Returns a status of the database.
     */
    @Override
    public synchronized SdbStatusCodes.DatabaseStatus checkDatabaseStatus(String dbName) throws IOException
    {
        CommandResponse commandResponse = commandClient.sendCommand("PDB", dbName);
        commandResponse.checkIfValidResponse();
        // The server's message text must match an enum constant name exactly. Otherwise valueOf
        // throws IllegalArgumentException.
        return SdbStatusCodes.DatabaseStatus.valueOf(commandResponse.getMessage());
    }

    /**
     * Creates a new SDB database
     */
    @Override
    public synchronized void createDatabase(String dbName) throws IOException
    {
        CommandResponse commandResponse = commandClient.sendCommand("CDB", dbName);
        commandResponse.checkIfValidResponse();

    }

    /**
     * Delete an existing database
     */
    @Override
    public synchronized void deleteDatabase(String dbName, boolean dropConnections) throws IOException
    {
        // The database is selected before it is dropped. As a side effect, the dropped database
        // remains the current selection on this connection.
        selectDatabase(dbName);
        CommandResponse commandResponse = commandClient.sendCommand("DDB", dbName);
        commandResponse.checkIfValidResponse();
    }



    /**
     * @return a list of all tables in the current database. The returned list
     * is a materialized list of names which will not be modified if something
     * happens to the database (unless a call to this very method is made)
     */
    @Override
    public synchronized Iterable<String> listTables() throws IOException
    {

        // Lists tables of the database most recently chosen with selectDatabase on this
        // connection.
        CommandResponse commandResponse = commandClient.sendCommand("LTB");
        commandResponse.checkIfValidRecordsetResponse();
        Recordset rs = commandResponse.getRecordset();

        int nameFieldIndex = rs.getFieldIndex("name");

        ArrayList<String> tabs = new ArrayList<>();
        while (!rs.eof())
        {
            tabs.add(rs.getValue(nameFieldIndex));
            rs.next();
        }

        return tabs;
    }



    /**
     * Creates a new table within the specified database
     */
    @Override
    public synchronized void createTable(String dbName, String tableName) throws IOException
    {
        // Switches the connection's current database as a side effect. Later table calls act on
        // dbName until another select is made.
        selectDatabase(dbName);

        CommandResponse commandResponse = commandClient.sendCommand("CTB", tableName);
        commandResponse.checkIfValidResponse();
    }

    /**
     * Drops an existing table
     */
    @Override
    public synchronized void deleteTable(String tableName) throws IOException
    {
        // Acts on the currently selected database; no database is selected here.
        CommandResponse commandResponse = commandClient.sendCommand("DTB", tableName);
        commandResponse.checkIfValidResponse();
    }

    @Override
    public synchronized long getTableLength(String tableName) throws IOException
    {
        // Fetches the full table and counts its rows. The cost grows with the table size.
        CommandResponse commandResponse = commandClient.sendCommand("GET", tableName);
        commandResponse.checkIfValidRecordsetResponse();
        return commandResponse.getRecordset().getRowCount();
    }

    @Override
    public synchronized SdbStatusCodes.TableStatus checkTableStatus(String tableName) throws IOException
    {
        CommandResponse commandResponse = commandClient.sendCommand("PTB", tableName);
        commandResponse.checkIfValidResponse();
        // As with database status, the message must be an exact enum constant name.
        return SdbStatusCodes.TableStatus.valueOf(commandResponse.getMessage());
    }




    /**
     * @return a list of all fields in the specified table. The returned list is
     * a materialized list of names which will not be modified if something
     * happens to the database.
     */
    @Override
    public synchronized Iterable<String> listFields(String tableName) throws IOException
    {
        CommandResponse commandResponse = commandClient.sendCommand("LFD", tableName);
        commandResponse.checkIfValidRecordsetResponse();
        Recordset rs = commandResponse.getRecordset();

        int nameFieldIndex = rs.getFieldIndex("name");

        ArrayList<String> fields = new ArrayList<>();
        while (!rs.eof())
        {
            fields.add(rs.getValue(nameFieldIndex));
            rs.next();
        }
        return fields;
    }

    @Override
    public void createReference(String tableName, String fieldName, String targteTable, String targetField) throws IOException
    {
        // The target table and field are ignored. Only a plain string field is created.
        Log.warning("Field references are not yet supported in RaspDB. Faling back to an ordinary field");
        createField(tableName, fieldName, RecordsetFieldType.StringField);
    }

    @Override
    public synchronized void createField(String tableName, String fieldName, RecordsetFieldType fieldType) throws IOException
    {
        // The field type is not sent, so every field the server creates this way is untyped, and
        // fieldType has no effect.
        CommandResponse commandResponse = commandClient.sendCommand("CFD", tableName, fieldName);
        commandResponse.checkIfValidResponse();
    }

    @Override
    public synchronized void defineFieldDefaultValue(String tableName, String fieldName, RecordsetDefaultValue defaultValue) throws IOException
    {
        // The default value is Base64-encoded and marked with a "%" prefix, so spaces or
        // separators in it cannot break the command's argument list.
        CommandResponse commandResponse = commandClient.sendCommand("XFD-DEF", tableName, fieldName, defaultValue.getFieldType().name(), defaultValue.getType().name(), encodeString(defaultValue.getValue()));
        commandResponse.checkIfValidResponse();
    }

    @Override
    public synchronized void deleteFields(String tableName, String... fieldName) throws IOException
    {
        // The command takes the table name first and then each field name. For example, ("t", "a",
        // "b") is sent as ["t", "a", "b"]. With no field names, only the table name is sent.
        String[] arr = new String[fieldName.length + 1];
        arr[0] = tableName;
        System.arraycopy(fieldName, 0, arr, 1, fieldName.length);

        CommandResponse commandResponse = commandClient.sendCommand("DFD", arr);
        commandResponse.checkIfValidResponse();
    }


    /**
     * Returns a snapshot of a table within the current database
     *
     * @param tableName the name of the database table to retrieve as a
     * snapshot.
     * @return a snapshot of the table.
     */
    @Override
    public synchronized Recordset getSnapshot(String tableName) throws IOException
    {
        CommandResponse commandResponse = commandClient.sendCommand("GET", tableName);
        commandResponse.checkIfValidRecordsetResponse();
        return commandResponse.getRecordset();
    }

    @Override
    public synchronized Recordset getSnapshot(String tableName, String... args) throws IOException
    {
        // Filters come as flat triples of field, operator and argument. For example, six strings
        // make two filter rows; five strings are rejected.
        if (args.length % 3 != 0)
            throw new IOException("Wrong arguments");

        DynamicRecordset rs = new DynamicRecordset();
        rs.addField("Field").addField("Op").addField("Arg1");

        for (int i = 0; i < args.length; i += 3)
            rs.addRow()
                .addCell(args[i])
                .addCell(args[i + 1])
                .addCell(args[i + 2]);

        // The filter recordset is written as the command's payload, while the table name travels
        // as a normal argument.
        CommandResponse commandResponse = commandClient.sendCommand("GE3", () -> commandClient.getIo().writeRecordset(rs), tableName);
        commandResponse.checkIfValidRecordsetResponse();
        return commandResponse.getRecordset();
    }


    /**
     * Inserts new data rows into the specified table
     *
     * @param tableName the name of the table to insert data in
     * @param rs the data to insert to the table
     * @return the recordset returned by the server
     */
    @Override
    public synchronized Recordset insertData(String tableName, Recordset rs) throws IOException
    {
        CommandResponse commandResponse = commandClient.sendCommand("INS", () -> commandClient.getIo().writeRecordset(rs), tableName);
        commandResponse.checkIfValidRecordsetResponse();
        return commandResponse.getRecordset();
    }

    @Override
    public synchronized long insertData(String tableName, Map<String, Object> oneRecord) throws IOException
    {
        // The server's reply must contain a column named after the table plus "Id". For a table
        // "user" that is "userId". A missing or non-numeric value makes parseLong throw.
        String id = insertData(tableName, new DynamicRecordset(oneRecord)).getValue(tableName + "Id");
        return Long.parseLong(id);
    }

    /**
     * Updates certain rows of the specified table
     *
     * @param tableName the name of the table to update
     * @param rs the list of rows to be modified
     * @return the recordset returned by the server
     */
    @Override
    public synchronized Recordset updateData(String tableName, Recordset rs) throws IOException
    {
        CommandResponse commandResponse = commandClient.sendCommand("UPD", () -> commandClient.getIo().writeRecordset(rs), tableName);
        commandResponse.checkIfValidRecordsetResponse();
        return commandResponse.getRecordset();
    }

    @Override
    public synchronized long updateData(String tableName, Map<String, Object> oneRecord) throws IOException
    {
        // The same "<table>Id" column is expected in the update reply as in the insert reply.
        String id = updateData(tableName, new DynamicRecordset(oneRecord)).getValue(tableName + "Id");
        return Long.parseLong(id);
    }

    /**
     * Removes records from the specified table.
     *
     * @param tableName the name of the table to delete rows from
     * @param rs the recordset that identifies the rows to be deleted
     */
    @Override
    public synchronized void deleteData(String tableName, Recordset rs) throws IOException
    {
        CommandResponse commandResponse = commandClient.sendCommand("DEL", () -> commandClient.getIo().writeRecordset(rs), tableName);
        commandResponse.checkIfValidResponse();
    }

    /**
     * Disconnects this client from the server.
     *
     * @throws Exception any problems communication with the server
     */
    @Override
    public void close() throws Exception
    {
        // Waits for any open transaction to end before disconnecting, so an open transaction is
        // not cut off mid-way. The monitor is taken after the lock, as the transaction's thread
        // does.
        transactionLock.lock();
        try
        {
            synchronized (this)
            {
                commandClient.close();
            }
        }
        finally
        {
            transactionLock.unlock();

        }
    }


    /**
     * These helpers are shared by all calls on this client.
     */
    Charset charset = Charset.forName("utf-8");
    Base64.Encoder encoder = Base64.getEncoder();
    Base64.Decoder decoder = Base64.getDecoder();

    private String encodeString(String value)
    {
        // Encodes as "%" plus Base64 of the UTF-8 bytes. For example, "a" becomes "%YQ==".
        return "%" + encoder.encodeToString(value.getBytes(charset));
    }

    private String decodeString(String value)
    {
        // The inverse of encodeString: the first character, the "%" marker, is dropped before
        // decoding. The input must have at least one character.
        return new String(decoder.decode(value.substring(1)), charset);
    }

    @Override
    public Recordset executeQuery(String sql, Object... args)
    {
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public void executeCommand(String sql, Object... args)
    {
        throw new UnsupportedOperationException("Not supported.");
    }
}
