/*
 * Presents a renamed subset of another record. mapField registers a new name for a source field,
 * and every read by name translates the name through the map before delegating. Field positions
 * are the new names in case-insensitive sorted order, built once into arrays on first use. Reads
 * by position turn the position into its new name, so they also go through the map.
 */
package eu.prideno.common.sdb;

import eu.prideno.common.data.DateTime;
import eu.prideno.common.data.Money;

import java.util.Currency;
import java.util.Map;
import java.util.TreeMap;

public class MappedRecord implements Record {
	Record intRecord;

	@Override
	public Recordset getRecordset() {
		return intRecord.getRecordset();
	}

	public MappedRecord(Record intRecord) {
		this.intRecord=intRecord;
	}

	/**
	 * Keys are new names and values are source names; a second mapField with the same new name, in
	 * any case, replaces the first.
	 */
	TreeMap<String,String> map=new TreeMap<>(String::compareToIgnoreCase);

	public MappedRecord mapField(String fieldName){
		mapField(fieldName, fieldName);
		return this;
	}

	public MappedRecord mapField(String fieldName,String newName){
		map.put(newName, fieldName);
		return this;
	}

	/**
	 * All mapField calls must come before the first call that builds these arrays, because
	 * arrayBuilt is never reset.
	 */
	boolean arrayBuilt=false;
	RecordsetField[] fields=null;
	String[] fieldsNewNames=null;

	void checkArray(){
		if(arrayBuilt==false){
			fields=new RecordsetField[map.size()];
			fieldsNewNames=new String[map.size()];
			int i=0;
			// Iterates in sorted order, so index 0 is the alphabetically first new name rather
			// than the first one mapped; mapping "b" then "a" puts "a" at 0.
			for(String name:map.keySet()){
				String mapped=map.get(name);
				fields[i]=intRecord.getField(intRecord.getFieldIndex(mapped));
				fieldsNewNames[i]=name;
				++i;
			}
			arrayBuilt=true;
		}
	}

	@Override
	public RecordsetField[] getFields() {
		checkArray();
		return fields;
	}

	@Override
	public RecordsetField getField(int index) {
		checkArray();
		return fields[index];
	}

	@Override
	public String getValue(int fieldIndex) {
		checkArray();
		// Reads through the mapped name, as the source may itself be a mapped record.
		return getValue(fieldsNewNames[fieldIndex]);
	}

	@Override
	public int getFieldIndex(String fname) {
		checkArray();
		for(int i=0;i<fields.length;++i){
			if(fieldsNewNames[i].equalsIgnoreCase(fname))
				return i;
		}
		return -1;
	}

	@Override
	public String getFieldName(int index) {
		checkArray();
		return fieldsNewNames[index];
	}

	@Override
	public int getFieldCount() {
		return map.size();
	}

	@Override
	public RecordsetFieldType getFieldType(int index) {
		checkArray();
		return fields[index].getFieldType();
	}

	@Override
	public String getValue(String fname) {
		return intRecord.getValue(map.get(fname));
	}

	@Override
	public boolean getBoolean(String fname) {
		return intRecord.getBoolean(map.get(fname));
	}

	@Override
	public int getInteger(String fname) {
		return intRecord.getInteger(map.get(fname));
	}

	@Override
	public Currency getCurrency(String fname) {
		return intRecord.getCurrency(map.get(fname));
	}

	@Override
	public DateTime getDateTime(String fname) {
		return intRecord.getDateTime(map.get(fname));
	}

	/**
	 * Wraps this mapped record, so the new mapping renames this one's names.
	 */
	@Override
	public MappedRecord map() {
		return new MappedRecord(this);
	}

	@Override
	public int getRowIndex(){
		return intRecord.getRowIndex();
	}

	@Override
	public boolean exists() {
		return intRecord.exists();
	}

	@Override
	public Money getMoney(String fname) {
		return intRecord.getMoney(map.get(fname));
	}

	@Override
	public Money getMoney(int field) {
		checkArray();
		return getMoney(fieldsNewNames[field]);
	}

	@Override
	public Map<String, RecordsetField> getFieldMap() {
		// Returns the source's map keyed by source names, not mapped names.
		return intRecord.getFieldMap();
	}

	@Override
	public boolean isNullOrEmpty(String fieldName) {
		return intRecord.isNullOrEmpty(map.get(fieldName));
	}

	@Override
	public boolean isNullOrEmpty(int field) {
		checkArray();
		return isNullOrEmpty(fieldsNewNames[field]);
	}

	@Override
	public <E extends Enum<E>> E getEnum(Class<E> enumClass,String fname) {
		return intRecord.getEnum(enumClass, map.get(fname));
	}

	@Override
	public void allowNonExistingFields(boolean allow) {
		intRecord.allowNonExistingFields(allow);
	}

	@Override
	public long getLong(String fname) {
		return intRecord.getLong(map.get(fname));
	}

	@Override
	public double getDouble(String fname) {
		return intRecord.getDouble(map.get(fname));
	}
}
