/*
 * Snapshot of the tables and columns of the public schema, taken by two information_schema queries
 * in the constructor and kept in sorted maps with lower-case names. Callers should check
 * isFunctional first. It becomes true only after both queries succeed, and an SQLException clears
 * whatever was loaded. Later schema changes are not picked up; addTable can only record a table
 * that the caller knows about.
 */
package eu.prideno.common.sdb.client;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.TreeMap;

/**
 * Tables and columns of the schema "public", read once from information_schema when created.
 * Table and column names are kept lower-case. Not functional without a connection or when
 * loading failed; callers then ask the database directly.
 */
public class PostgresSchemaCache {
    private final Map<String, Table> tables = new TreeMap<>();
    private boolean functional = false;

    public PostgresSchemaCache(Connection connection) {
        // A null connection leaves the cache empty and not functional.
        if (connection == null) {
            return;
        }
        try (Statement st = connection.createStatement()) {
            try (ResultSet rs = st.executeQuery("SELECT table_name FROM information_schema.tables WHERE table_schema = 'public'")) {
                while (rs.next()) {
                    // Tables are loaded before columns, so a table with no columns still gets an
                    // entry.
                    addTable(rs.getString(1).toLowerCase());
                }
            }
            try (ResultSet rs = st.executeQuery("SELECT table_name, column_name, data_type FROM information_schema.columns WHERE table_schema = 'public'")) {
                while (rs.next()) {
                    // computeIfAbsent also covers a column whose table the first query did not
                    // list.
                    Table table = tables.computeIfAbsent(rs.getString(1).toLowerCase(), k -> new Table());
                    String name = rs.getString(2).toLowerCase();
                    // The key is lower-cased, while the data type is kept as information_schema
                    // gives it.
                    table.columns.put(name, new Column(name, rs.getString(3)));
                }
            }
            functional = true;
        } catch (SQLException ex) {
            // Clearing the map keeps a failed load from leaving it half filled.
            tables.clear();
        }
    }

    public boolean isFunctional() {
        return functional;
    }

    public Map<String, Table> getTables() {
        return tables;
    }

    /**
     * putIfAbsent keeps an existing entry and its columns. The name must already be lower-case to
     * match the keys from the constructor.
     */
    public void addTable(String lowerName) {
        tables.putIfAbsent(lowerName, new Table());
    }

    public static class Table {
        private final Map<String, Column> columns = new TreeMap<>();

        public Map<String, Column> getColumns() {
            return columns;
        }
    }

    public static class Column {
        private final String name;
        private final String dataType;

        public Column(String name, String dataType) {
            this.name = name;
            this.dataType = dataType;
        }

        public String getName() {
            return name;
        }

        public String getDataType() {
            return dataType;
        }
    }
}
