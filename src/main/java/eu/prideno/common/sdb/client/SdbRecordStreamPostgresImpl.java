/*
 * Wraps a JDBC statement and its result set as both a record reader and a single record that moves
 * along the rows. Field metadata is built lazily from the result set metadata, with every column
 * typed as a string field and looked up by name without regard to case. Iteration advances the
 * shared result set, and each element it returns is this same object, so a value read from a
 * record reflects whichever row the cursor is on at that moment. Most typed getters read the
 * column as a string and turn null or unparseable text into zero, Money.ZERO or null. close
 * releases the result set and then the statement.
 */
package eu.prideno.common.sdb.client;

import eu.prideno.common.data.DateTime;
import eu.prideno.common.data.Money;
import eu.prideno.common.sdb.MappedRecord;
import eu.prideno.common.sdb.Record;
import eu.prideno.common.sdb.RecordReader;
import eu.prideno.common.sdb.Recordset;
import eu.prideno.common.sdb.RecordsetField;
import eu.prideno.common.sdb.RecordsetFieldType;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Currency;
import java.util.Iterator;
import java.util.Map;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class SdbRecordStreamPostgresImpl implements Record, RecordReader
{

    /**
     * Kept only so that close can release it together with the result set.
     */
    final private Statement statement;
    final private ResultSet resultSet;
    final private ResultSetMetaData metadata;

    /**
     * When true, getValue(String) returns null for an unknown column name instead of throwing; it
     * is false until allowNonExistingFields is called.
     */
    private boolean nonExistingFieldsAllowed;

    public SdbRecordStreamPostgresImpl(Statement statement, ResultSet resultSet) throws IOException
    {
        this.statement = statement;
        this.resultSet = resultSet;

        // Metadata is fetched once here, and any failure surfaces as an IOException from the
        // constructor.
        try
        {
            this.metadata = resultSet.getMetaData();
        }
        catch (Exception ex)
        {
            throw new IOException(ex);
        }
    }

    /**
     * Both are filled together on the first getFields call, so every lookup through the map must
     * call getFields first. The comparator makes "Name" and "name" one key, and a later column
     * with the same name replaces the earlier one in the map while both stay in the array.
     */
    RecordsetField[] fields = null;
    TreeMap<String, RecordsetField> map = new TreeMap<>(String::compareToIgnoreCase);

    @Override
    public RecordsetField[] getFields()
    {
        try
        {
            if (fields == null)
            {
                fields = new RecordsetField[getFieldCount()];

                for (int i = 0; i < fields.length; i++)
                {
                    // JDBC columns are numbered from 1 while field indexes start at 0, so field 0
                    // reads column 1.
                    String name = metadata.getColumnName(i + 1);
                    fields[i] = new RecordsetField(i, name, RecordsetFieldType.StringField);
                    map.put(name, fields[i]);
                }
            }
            return fields;
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }

    }

    @Override
    public RecordsetField getField(int index)
    {
        return getFields()[index];

    }

    @Override
    public Map<String, RecordsetField> getFieldMap()
    {
        // Fills the map if it has not been built yet.
        getFields();
        return map;
    }

    @Override
    public int getFieldIndex(String fname)
    {
        RecordsetField field = getFieldMap().get(fname);
        // -1 marks a name that matches no column.
        return field == null ? -1 : field.getIndex();
    }

    @Override
    public String getFieldName(int index)
    {
        return getFields()[index].getName();
    }

    @Override
    public int getFieldCount()
    {
        try
        {
            return metadata.getColumnCount();
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public RecordsetFieldType getFieldType(int index)
    {
        return getFields()[index].getFieldType();
    }

    @Override
    public void close() throws Exception
    {
        try
        {
            resultSet.close();
        }
        finally
        {
            // Run in finally so the statement is closed even when closing the result set throws.
            statement.close();
        }
    }

    /**
     * nextDone records that hasNext already moved the cursor and hasData holds what that move
     * returned. They live on the outer object, so every iterator made by iterate shares them.
     */
    boolean nextDone = false;
    boolean hasData = true;

    @Override
    public Iterator<Record> iterate() throws IOException
    {
        return new Iterator<Record>()
        {

            @Override
            public boolean hasNext()
            {
                try
                {
                    // The cursor moves at most once between calls to next; calling hasNext,
                    // hasNext, then next advances exactly one row.
                    if (!nextDone)
                    {
                        nextDone = true;
                        hasData = resultSet.next();
                    }

                    return hasData;
                }
                catch (SQLException ex)
                {
                    throw new RuntimeException(ex);
                }
            }

            @Override
            public Record next()
            {
                try
                {
                    // A next without a preceding hasNext moves the cursor itself and ignores
                    // whether a row was there, so it still returns this past the end.
                    if (!nextDone)
                        resultSet.next();

                    // Cleared so the following hasNext advances to the next row.
                    nextDone = false;

                    return SdbRecordStreamPostgresImpl.this;
                }
                catch (SQLException ex)
                {
                    throw new RuntimeException(ex);
                }

            }
        };
    }

    @Override
    public Stream<Record> stream() throws IOException
    {
        // Marked NONNULL because each element is this object; the stream is sequential and shares
        // the single cursor.
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(iterate(), Spliterator.NONNULL), false);
    }

    @Override
    public String getValue(int fieldIndex)
    {
        try
        {
            return resultSet.getString(fieldIndex + 1);
        }
        catch (SQLException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public String getValue(String fname)
    {
        // A null name returns null before any lookup, even when unknown fields are not allowed.
        if (fname == null)
            return null;

        int fieldIndex = getFieldIndex(fname);

        if (fieldIndex >= 0)
        {
            return getValue(fieldIndex);
        }
        else if (nonExistingFieldsAllowed)
        {
            return null;
        }
        else
        {
            throw new RuntimeException("Field not found: " + fname);
        }
    }

    @Override
    public boolean getBoolean(String fname)
    {
        String value = getValue(fname);

        // For example "t", "T", "1" and "TRUE" give true, while "yes", "0" and null give false.
        return value != null
                && (value.equalsIgnoreCase("t") || value.equals("1") || value.equalsIgnoreCase("true"));
    }

    @Override
    public int getInteger(String fname)
    {
        String value = getValue(fname);

        if (value == null)
            return 0;

        try
        {
            return Integer.parseInt(value);
        }
        catch (NumberFormatException nfe)
        {
            // Text such as "12.5" or "abc" yields 0, which cannot be told apart from a stored
            // zero.
            return 0;
        }

    }

    @Override
    public Money getMoney(String fname)
    {
        String value = getValue(fname);

        if (value == null)
            return Money.ZERO;

        try
        {
            return new Money(value);
        }
        catch (NumberFormatException nfe)
        {
            return Money.ZERO;
        }
    }

    @Override
    public Money getMoney(int fieldIndex)
    {
        String value = getValue(fieldIndex);

        if (value == null)
            return Money.ZERO;

        try
        {
            return new Money(value);
        }
        catch (NumberFormatException nfe)
        {
            return Money.ZERO;
        }
    }

    @Override
    public Currency getCurrency(String fname)
    {
        String value = getValue(fname);

        // An empty string gives null; any other text goes to Currency.getInstance, which throws
        // IllegalArgumentException for an unknown code.
        return value == null || value.isEmpty()
                ? null
                : Currency.getInstance(value);
    }

    @Override
    public DateTime getDateTime(String fname)
    {
        String value = getValue(fname);

        if (value == null)
            return null;

        // Both an empty string and any exception from parsing yield null.
        if (!value.isEmpty())
        {
            try
            {
                return new DateTime(value);
            }
            catch (Exception e)
            {
                return null;
            }

        }

        return null;
    }

    @Override
    public MappedRecord map()
    {
        return new MappedRecord(this);
    }

    @Override
    public Recordset getRecordset()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int getRowIndex()
    {
        try
        {
            // getRow counts from 1 and returns 0 when there is no current row, so the first row
            // gives 0 and no row gives -1.
            return resultSet.getRow() - 1;
        }
        catch (SQLException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public boolean exists()
    {
        try
        {
            // getRow is 0 before the first row and after the last, so this is true only on a row.
            return resultSet.getRow() > 0;
        }
        catch (SQLException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public boolean isNullOrEmpty(String fieldName)
    {
        String value = getValue(fieldName);
        return value == null || value.isEmpty();
    }

    @Override
    public boolean isNullOrEmpty(int fieldIndex)
    {
        String value = getValue(fieldIndex);
        return value == null || value.isEmpty();
    }

    @Override
    public <E extends Enum<E>> E getEnum(Class<E> enumClass, String fname)
    {
        String value = getValue(fname);

        // Only null or empty text gives null; Enum.valueOf matches names case-sensitively and
        // throws for a name not in the enum.
        if (value != null && !value.isEmpty())
            return Enum.valueOf(enumClass, value);

        return null;
    }

    @Override
    public void allowNonExistingFields(boolean allow)
    {
        nonExistingFieldsAllowed = allow;
    }

    @Override
    public long getLong(String fname)
    {
        String value = getValue(fname);

        if (value == null)
            return 0;

        try
        {
            // Overflowing or non-numeric text, for example "9999999999999999999", falls back to 0.
            return Long.parseLong(value);
        }
        catch (NumberFormatException nfe)
        {
            return 0;
        }
    }

    @Override
    public double getDouble(String fname)
    {
        String value = getValue(fname);

        if (value == null)
            return 0;

        try
        {
            return Double.parseDouble(value);
        }
        catch (NumberFormatException nfe)
        {
            return 0;
        }
    }

}
