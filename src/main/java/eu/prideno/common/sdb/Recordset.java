package eu.prideno.common.sdb;

import eu.prideno.common.data.DateTime;
import eu.prideno.common.data.Money;

import java.util.Currency;
import java.util.Iterator;
import java.util.Map;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Collector;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/*
 * RecordSet class - a unified way to store and return data result sets
 */

public abstract class Recordset implements Record, RecordReader {

  public abstract String[][] getData();

  @Override
  @Deprecated
  public abstract RecordsetField[] getFields();

  @Override
  public abstract Map<String, RecordsetField> getFieldMap();

  @Override
  public abstract RecordsetField getField(int position);

  @Override
  public abstract String getValue(int fieldIndex);

  public abstract String getValue(int fieldIndex, int rowIndex);

  public abstract int getRowCount();

  @Override
  public abstract int getRowIndex();

  public abstract void setRowIndex(int index);

  public abstract boolean isEmpty();

  @Override
  public abstract int getFieldCount();

  @Override
  public Iterator<Record> iterate() {
    return new Iterator<>() {
      // Starts before the first row because next() pre-increments it, so the first call moves
      // it to row 0.
      int iteratedIndex = -1;

      @Override
      public boolean hasNext() {
        return iteratedIndex + 1 < getRowCount();
      }

      @Override
      public Record next() {
        // The record points into this recordset by row number rather than copying the values, so
        // later changes to the rows show through it.
        return new RecordPointer(Recordset.this, ++iteratedIndex);
      }
    };
  }

  @Override
  public Stream<Record> stream() {
    // Sequential stream sized by the row count at the time of the call. The spliterator still
    // walks the same iterator, so rows are produced in order.
    return StreamSupport.stream(
        Spliterators.spliterator(iterate(), getRowCount(),
            Spliterator.NONNULL | Spliterator.IMMUTABLE), false);
  }

  /**
   * Collects recordset data into a temporary recordset
   *
   * @return a new recordset
   */
  public static Collector<Record, ?, DynamicRecordset> collect() {
    // Marked CONCURRENT, so a parallel stream may call addRow on one shared DynamicRecordset from
    // several threads. The combiner wraps both partial results in a new recordset rather than
    // merging one into the other. The first record gives the fields.
    return Collector.of(DynamicRecordset::new, (dr, record) -> {
          for (int i = dr.getFieldCount(); i < record.getFieldCount(); i++)
            dr.addField(record.getFieldName(i), record.getFieldType(i));
          dr.addRow(record);
        },
        (a, b) -> new DynamicRecordset(new Recordset[]{a, b}),
        new Collector.Characteristics[]{Collector.Characteristics.CONCURRENT,
            Collector.Characteristics.IDENTITY_FINISH});
  }

  /**
   * Returns the meta value for a Recordset.
   *
   * @return String containing meta data
   */
  public abstract String getMeta();

  /**
   * Returns the index of the field within the recordset
   *
   * @param fname name of the field
   * @return index or -1 if field does not exist
   */
  @Override
  public int getFieldIndex(String fname) {
    Map<String, RecordsetField> fieldMap = getFieldMap();
    // With a field map the lookup is exact-key, as the map defines it. Without one the name is
    // compared ignoring case, so "ID" and "id" match only on the fallback path.
    if (fieldMap != null) {
      RecordsetField field = fieldMap.get(fname);
      if (field == null)
        return -1;
      return field.index;
    }
    // A null name can reach the map lookup above, but on the scanning path it must return before
    // equalsIgnoreCase is called on it.
    if (fname == null)
      return -1;
    for (int i = 0; i < getFieldCount(); i++) {
      if (fname.equalsIgnoreCase(getFieldName(i)))
        return i;
    }
    return -1;
  }

  /**
   * Gets field name for field at the given index
   *
   * @param index index of the field. Integer value greater or equal to 0
   * @return field name
   */
  @Override
  public String getFieldName(int index) {
    return getField(index).getName();
  }

  /**
   * Gets field data type for field at index
   *
   * @param index index of the field
   * @return field type for the given index
   */
  @Override
  public RecordsetFieldType getFieldType(int index) {
    return getField(index).getFieldType();
  }

  /**
   * Gets recordset field value for a given field and current row
   *
   * @param fname name of the field
   * @return String that represents a value for a recordset. Returns null if the
   *         fname is null OR there is no such field present and non-existing
   *         fields are allowed
   * @throws DataError when data reading is out of bounds or the field is not found
   */
  @Override
  public String getValue(String fname) {

    if (fname == null)
      return null;

    // Row bounds are checked only against the end. A negative row index, for example after prior()
    // on row 0, is passed straight to getValue(int, int).
    if (getRowIndex() >= getRowCount()) throw new DataError("End of file read");
    int fieldIndex = getFieldIndex(fname);
    if (fieldIndex >= 0)
      return getValue(fieldIndex, getRowIndex());
    else if (nonExistingFieldsAllowed) return null;
    else throw new DataError("Field not found: " + fname);
  }

  @Override
  public boolean getBoolean(String fname) {
    String value = getValue(fname);
    // Only "t", "true" (any case) or "1" count as true. Null, empty, "yes" and "2" all give false.
    return value != null && (value.equalsIgnoreCase("t") || value.equals("1") || value.equalsIgnoreCase("true"));
  }

  @Override
  public <E extends Enum<E>> E getEnum(Class<E> enumClass, String fname) {
    String value = getValue(fname);
    if (value != null && !value.isEmpty())
      return Enum.valueOf(enumClass, value);
    else
      return null;
  }

  @Override
  public int getInteger(String fname) {
    String value = getValue(fname);
    if (value == null)
      return 0;
    try {
      // Null and unparsable text both give 0, so a real zero cannot be told from a missing or bad
      // value. Surrounding spaces also count as unparsable.
      return Integer.parseInt(value);
    } catch (NumberFormatException nfe) {
      // The value is not a number
      return 0;
    }
  }

  @Override
  public long getLong(String fname) {
    String value = getValue(fname);
    if (value == null)
      return 0;
    try {
      return Long.parseLong(value);
    } catch (NumberFormatException nfe) {
      // The value is not a number
      return 0;
    }
  }

  @Override
  public double getDouble(String fname) {
    String value = getValue(fname);
    if (value == null)
      return 0;
    try {
      return Double.parseDouble(value);
    } catch (NumberFormatException nfe) {
      // The value is not a number
      return 0;
    }
  }

  @Override
  public Money getMoney(String fname) {
    String value = getValue(fname);
    if (value == null)
      return Money.ZERO;
    try {
      return new Money(value);
    } catch (NumberFormatException nfe) {
      // The value is not a number
      return Money.ZERO;
    }
  }

  @Override
  public Money getMoney(int field) {
    String value = getValue(field);
    if (value == null)
      return Money.ZERO;
    try {
      return new Money(value);
    } catch (NumberFormatException nfe) {
      // The value is not a number
      return Money.ZERO;
    }
  }

  @Override
  public Currency getCurrency(String fname) {
    String value = getValue(fname);
    if (value != null && !value.isEmpty())
      return Currency.getInstance(value);
    else
      return null;
  }

  @Override
  public DateTime getDateTime(String fname) {
    String value = getValue(fname);
    if (value == null)
      return null;
    if (!value.isEmpty()) {
      try {
        // Any failure while parsing, not only number format errors, is turned into null.
        return new DateTime(value);
      } catch (Exception e) {
        // The value is not a datetime
        return null;
      }
    } else
      return null;
  }

  /**
   * Tells if there is no more data in a Recordset
   *
   * @return true if there is no more data in a recordset
   */
  public boolean eof() {
    return getRowIndex() >= getRowCount();
  }

  @Override
  public boolean exists() {
    return !eof();
  }

  /**
   * Read cursor used by read() and reset by first(). It is kept apart from the row index, so
   * next() or locate() do not move where read() continues from.
   */
  int readIndex = -1;

  /**
   * Replacement method for first() in Delphi-like API
   */
  public void first() {
    // Reset to -1 so that the next read() goes to row 0.
    readIndex = -1;
    setRowIndex(0);
  }

  /**
   * Replacement method for last() in Delphi-like API
   */
  public void last() {
    // On an empty recordset this sets the row index to -1.
    setRowIndex(getRowCount() - 1);
  }

  /**
   * Replacement method for next() in Delphi-like API
   */
  public void next() {
    setRowIndex(getRowIndex() + 1);
  }

  /**
   * Replacement for for loop during Delphi-like reading top-to-bottom
   *
   * @return true if next record was read or false if there are no more records
   */
  public boolean read() {
    // Increase the row pointer
    setRowIndex(++readIndex);
    // Returns false once the cursor passes the last row. The cursor keeps growing on every further
    // call.
    return !eof();
  }

  /**
   * Replacement method for prior() in Delphi-like API
   */
  public void prior() {
    setRowIndex(getRowIndex() - 1);
  }

  /**
   * Replacement method for locate() in Delphi-like API
   *
   * @param fldName name of the field
   * @param value   value of the field
   * @return true if row which fulfills a selection criterion is found, false
   *         otherwise
   */
  public boolean locate(String fldName, String value) {
    return locate(getFieldIndex(fldName), value);
  }

  /**
   * Replacement method for locate() in Delphi-like API
   *
   * @param colIndex index of the field
   * @param value    value of the field
   * @return true if row which fulfills a selection criterion is found, false
   *         otherwise
   */
  public boolean locate(int colIndex, String value) {
    // An unknown field name reaches here as index -1 and matches no row.
    if (colIndex < 0)
      return false;
    int orgIndex = getRowIndex();
    // Searching starts from the first row. The read() cursor is left where it is.
    setRowIndex(0);
    while (!eof()) {
      // A null cell or a null search value never matches.
      if (value != null && value.equals(getValue(colIndex))) {
        // On a match the row index stays on the found row.
        return true;
      }
      next();
    }
    // When nothing is found the original row position is restored.
    setRowIndex(orgIndex);
    return false;
  }

  /**
   * Replacement method for locate() in Delphi-like API. Case ignoring version of
   * locate(String, String)
   *
   * @param fldName name of the field
   * @param value   value of the field
   * @return true if row which fulfills a selection criterion is found, false
   *         otherwise
   */
  public boolean locateIgnoreCase(String fldName, String value) {
    return locateIgnoreCase(getFieldIndex(fldName), value);
  }

  /**
   * Replacement method for locate() in Delphi-like API. Case ignoring version of
   * locate(int, String)
   *
   * @param colIndex index of the field
   * @param value    value of the field
   * @return true if row which fulfills a selection criterion is found, false
   *         otherwise
   */
  public boolean locateIgnoreCase(int colIndex, String value) {
    if (colIndex < 0)
      return false;
    int orgIndex = getRowIndex();
    setRowIndex(0);
    while (!eof()) {
      if (value != null && value.equalsIgnoreCase(getValue(colIndex))) {
        return true;
      }
      next();
    }
    setRowIndex(orgIndex);
    return false;
  }

  /**
   * Gets all data values of a field
   *
   * @param fieldIndex index of the field
   * @return String[] containing all values of the field
   */
  String[] getFieldData(int fieldIndex) {
    // The result has one entry per row, in row order. An empty recordset gives an empty array.
    String[] data = new String[getRowCount()];
    for (int i = 0; i < getRowCount(); i++) {
      data[i] = getValue(fieldIndex, i);
    }
    return data;
  }

  /**
   * Gets value of a field as NULL if it is an empty string (otherwise value)
   *
   * @param fname name of the field
   * @return String value
   */
  public String getValueNullable(String fname) {
    String v = getValue(fname);
    // Treats an empty string the same as null.
    if (v == null || v.length() == 0) {
      return null;
    }
    return v;
  }

  @Override
  public MappedRecord map() {
    return new MappedRecord(this);
  }

  /**
   * Returns a reversed recordset
   * @return reversed recordset
   */
  public Recordset reverse() {
    return new ReversedRecordset(this);
  }

  @Override
  public boolean isNullOrEmpty(String fieldName) {
    String value = getValue(fieldName);
    return value == null || value.isEmpty();
  }

  @Override
  public boolean isNullOrEmpty(int field) {
    String value = getValue(field);
    return value == null || value.isEmpty();
  }

  /**
   * Defaults to false, so unknown field names throw until this is enabled.
   */
  private boolean nonExistingFieldsAllowed;

  @Override
  public void allowNonExistingFields(boolean allow) {
    nonExistingFieldsAllowed = allow;
  }

  private static class DataError extends RuntimeException {

    /**
     * Creates a data error
     *
     * @param message message to be thrown in case of a data exception
     */
    public DataError(String message) {
      super(message);
    }
  }
}
