/*
 * Pins one row of a recordset so it can be read after the recordset's cursor has moved. Each value
 * read first moves the shared cursor to the stored row and then delegates, leaving the cursor
 * there afterwards; field metadata calls delegate without moving it. Because the cursor is shared,
 * reading through a pointer inside a loop over the same recordset changes that loop's position.
 */
package eu.prideno.common.sdb;

import eu.prideno.common.data.DateTime;
import eu.prideno.common.data.Money;

import java.util.Currency;
import java.util.Map;

public class RecordPointer implements Record {
	int rowIndex;
	Recordset rs;

	@Override
	public Recordset getRecordset() {
		return rs;
	}

	/**
	 * Pins whatever row the recordset's cursor is on now.
	 */
	public RecordPointer(Recordset rs) {
		this.rs=rs;
		rowIndex=rs.getRowIndex();
	}

	@Override
	public RecordsetField[] getFields() {
		return rs.getFields();
	}

	@Override
	public RecordsetField getField(int index) {
		return rs.getField(index);
	}

	@Override
	public String getValue(int fieldIndex) {
		rs.setRowIndex(rowIndex);
		return rs.getValue(fieldIndex);
	}

	@Override
	public int getFieldIndex(String fname) {
		return rs.getFieldIndex(fname);
	}

	@Override
	public String getFieldName(int index) {
		return rs.getFieldName(index);
	}

	@Override
	public int getFieldCount() {
		return rs.getFieldCount();
	}

	@Override
	public RecordsetFieldType getFieldType(int index) {
		return rs.getFieldType(index);
	}

	@Override
	public String getValue(String fname) {
		rs.setRowIndex(rowIndex);
		return rs.getValue(fname);
	}

	@Override
	public boolean getBoolean(String fname) {
		rs.setRowIndex(rowIndex);
		return rs.getBoolean(fname);
	}

	@Override
	public int getInteger(String fname) {
		rs.setRowIndex(rowIndex);
		return rs.getInteger(fname);
	}

	@Override
	public Currency getCurrency(String fname) {
		rs.setRowIndex(rowIndex);
		return rs.getCurrency(fname);
	}

	@Override
	public DateTime getDateTime(String fname) {
		rs.setRowIndex(rowIndex);
		return rs.getDateTime(fname);
	}

	@Override
	public MappedRecord map() {
		rs.setRowIndex(rowIndex);
		return new MappedRecord(this);
	}

	@Override
	public int getRowIndex() {
		return rowIndex;
	}

	/**
	 * Pins an explicit row index without checking it against the row count; exists() reports
	 * whether it is in range.
	 */
	public RecordPointer(Recordset rs,int index){
		this.rowIndex=index;
		this.rs=rs;
	}

	@Override
	public boolean exists() {
		// Checks the stored index the way eof() checks the cursor, leaving the cursor alone.
		return rowIndex<rs.getRowCount();
	}

	@Override
	public Money getMoney(String fname) {
		rs.setRowIndex(rowIndex);
		return rs.getMoney(fname);
	}

	@Override
	public Money getMoney(int field) {
		rs.setRowIndex(rowIndex);
		return rs.getMoney(field);
	}

	@Override
	public Map<String, RecordsetField> getFieldMap() {
		return rs.getFieldMap();
	}

	@Override
	public boolean isNullOrEmpty(String fieldName) {
		rs.setRowIndex(rowIndex);
		return rs.isNullOrEmpty(fieldName);
	}

	@Override
	public boolean isNullOrEmpty(int field) {
		rs.setRowIndex(rowIndex);
		return rs.isNullOrEmpty(field);
	}

	@Override
	public <E extends Enum<E>> E getEnum(Class<E> enumClass,String fname) {
		rs.setRowIndex(rowIndex);
		return rs.getEnum(enumClass, fname);
	}

	@Override
	public void allowNonExistingFields(boolean allow) {
		rs.allowNonExistingFields(allow);
	}

	@Override
	public long getLong(String fname) {
		rs.setRowIndex(rowIndex);
		return rs.getLong(fname);
	}

	@Override
	public double getDouble(String fname) {
		rs.setRowIndex(rowIndex);
		return rs.getDouble(fname);
	}
}
