/*
 * Read access to one row of a recordset: field metadata by index or name, and the row's values as
 * strings or converted to typed values. map() returns a MappedRecord view for renaming fields, and
 * getRecordset links back to the source.
 */
package eu.prideno.common.sdb;

import eu.prideno.common.data.DateTime;
import eu.prideno.common.data.Money;

import java.util.Currency;
import java.util.Map;

public interface Record {
	RecordsetField[] getFields();
	RecordsetField getField(int index);
	Map<String,RecordsetField> getFieldMap();
	String getValue(int fieldIndex);
	int getFieldIndex(String fieldName);
	String getFieldName(int index);
	int getFieldCount();
	RecordsetFieldType getFieldType(int index);
	String getValue(String fieldName);
	boolean getBoolean(String fieldName);
	<E extends Enum<E>> E getEnum(Class<E> enumClass,String fieldName);
	int getInteger(String fieldName);
	long getLong(String fieldName);
	double getDouble(String fieldName);
	Money getMoney(String fieldName);
	Money getMoney(int fieldIndex);
	Currency getCurrency(String fieldName);
	DateTime getDateTime(String fieldName);

	MappedRecord map();
	Recordset getRecordset();

	int getRowIndex();
	public boolean exists();
	boolean isNullOrEmpty(String fieldName);
	boolean isNullOrEmpty(int fieldIndex);

	void allowNonExistingFields(boolean allow);

}
