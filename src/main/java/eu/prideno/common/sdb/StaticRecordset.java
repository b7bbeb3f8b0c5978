/*
 * Recordset over a column-major array supplied by the caller. Values are read as data[field][row],
 * either at the stored cursor or at an explicit row. Lookup of a field by name goes through a
 * case-insensitive map that the constructor builds once.
 */
package eu.prideno.common.sdb;

import java.util.Map;
import java.util.TreeMap;

/**
 * Fixed recordset over an array laid out as data[column][row]; field lookup by name ignores case.
 */
public class StaticRecordset extends Recordset {
	private final RecordsetField[] fields;
	private final String[][] data;
	private final String meta;
	/**
	 * Because of compareToIgnoreCase, "Name" and "NAME" are the same key.
	 */
	private final Map<String, RecordsetField> fieldMap = new TreeMap<>(String::compareToIgnoreCase);
	private int rowIndex = 0;

	public StaticRecordset(RecordsetField[] fields, String[][] data, String meta) {
		this.fields = fields;
		this.data = data;
		this.meta = meta;
		for (RecordsetField field : fields) {
			// putIfAbsent keeps the earliest field when two names differ only in case.
			fieldMap.putIfAbsent(field.getName(), field);
		}
	}

	/**
	 * All columns are string fields.
	 */
	public StaticRecordset(String[] columns, String[][] data, String meta) {
		this(toFields(columns), data, meta);
	}

	private static RecordsetField[] toFields(String[] columns) {
		RecordsetField[] fields = new RecordsetField[columns.length];
		for (int i = 0; i < columns.length; i++) {
			// Each field's index is its column's position in the array.
			fields[i] = new RecordsetField(i, columns[i], RecordsetFieldType.StringField);
		}
		return fields;
	}

	@Override
	public String[][] getData() {
		// The caller's array itself is returned, so changes to it show in this recordset and the
		// other way round.
		return data;
	}

	@Override
	public RecordsetField[] getFields() {
		return fields;
	}

	@Override
	public Map<String, RecordsetField> getFieldMap() {
		return fieldMap;
	}

	@Override
	public RecordsetField getField(int position) {
		return fields[position];
	}

	@Override
	public String getValue(int fieldIndex) {
		return getValue(fieldIndex, rowIndex);
	}

	@Override
	public String getValue(int fieldIndex, int rowIndex) {
		return data[fieldIndex][rowIndex];
	}

	@Override
	public int getRowCount() {
		// The row count is the length of the first column, and every column is assumed to have
		// that length; with no columns there are zero rows.
		return data.length == 0 ? 0 : data[0].length;
	}

	@Override
	public int getRowIndex() {
		return rowIndex;
	}

	@Override
	public void setRowIndex(int index) {
		// Not checked against the row count, so a bad index only fails on the next getValue.
		rowIndex = index;
	}

	@Override
	public boolean isEmpty() {
		return getRowCount() == 0;
	}

	@Override
	public int getFieldCount() {
		return fields.length;
	}

	@Override
	public String getMeta() {
		return meta;
	}

	@Override
	public Recordset getRecordset() {
		return this;
	}

	@Override
	public void close() {
	}
}
