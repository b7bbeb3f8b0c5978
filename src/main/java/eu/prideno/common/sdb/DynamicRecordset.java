/*
 * Builds a recordset in memory from string cells. addField declares fields, addRow appends a row,
 * and addCell fills the row added last, turning typed values into text. A row may hold fewer cells
 * than there are fields. A field-by-row array copy is built lazily for getData and getFields, and
 * touchArray marks it stale after changes. The constructors copy a map, one recordset, or several
 * recordsets in sequence.
 */
package eu.prideno.common.sdb;

import eu.prideno.common.data.DateTime;
import eu.prideno.common.data.Money;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

public class DynamicRecordset extends Recordset {

	public void setData(int rowIndex,int fieldIndex,String newData){
		rows.get(rowIndex).cells.set(fieldIndex, newData);
		touchArray();
	}

	@Override
	public boolean isEmpty() {
		return rows.isEmpty();
	}

	@Override
	public Recordset getRecordset() {
		return this;
	}

	@Override
	public Map<String, RecordsetField> getFieldMap() {
		return fieldMap;
	}

	ArrayList<RecordsetField> fieldArray=new ArrayList<>();
	Map<String,RecordsetField> fieldMap=new TreeMap<>(String::compareToIgnoreCase);

	public DynamicRecordset addCellNull(){
		return addCell((String)null);
	}


	@Override
	public void close() throws Exception {
		fieldArray.clear();
		fieldMap.clear();
	}

	public void removeAllRows(){
		rows.clear();
		touchArray();
	}

	private class Row{
		ArrayList<String> cells=new ArrayList<>();

		public Row() {
		}
		public Row(int size){
			cells=new ArrayList<>(size);
		}
	}

	ArrayList<Row> rows=new ArrayList<>();

	private String meta="";

	public DynamicRecordset(){
	}

	/**
	 * Each key becomes a string field in the map's iteration order, and one row holds each value's
	 * toString; e.g. {a=1, b=null} gives fields a, b and cells "1", null.
	 */
	public DynamicRecordset(Map<String,? extends Object> source) {
		source.keySet().forEach(key->addField(key));
		addRow();
		fieldArray.forEach(field->addCell(source.get(field.getName())));
	}

	/**
	 * Without forced copying, a DynamicRecordset source shares its rows, fields and cached array
	 * with the new object, so added or changed rows show in both; the cursor index is an int, so
	 * it is copied rather than shared.
	 */
	public DynamicRecordset(Recordset source,boolean forceCopyData){		
		meta=source.getMeta();
		if(source instanceof DynamicRecordset && forceCopyData==false){
			DynamicRecordset dr=(DynamicRecordset)source;
			this.fieldArray=dr.fieldArray;
			this.fieldMap=dr.fieldMap;
			this.lastRow=dr.lastRow;
			this.arrayReady=dr.arrayReady;
			this.meta=dr.meta;
			this.readIndex=dr.readIndex;
			this.rowIndex=dr.rowIndex;
			this.rows=dr.rows;
			this.cachedData=dr.cachedData;
			this.cachedFields=dr.cachedFields;
		}else{
			// Copies the field definitions and all rows through the source cursor, then restores
			// that cursor.
			int orgIndex=source.getRowIndex();
			int fldCount=source.getFieldCount();
			for(int i=0;i<fldCount;++i){
				this.addField(source.getFieldName(i), source.getFieldType(i));
			}
			source.first();
			while(!source.eof()){
				this.addRow();
				for(int i=0;i<fldCount;++i){
					this.addCell(source.getValue(i));
				}
				source.next();
			}
			meta=source.getMeta();
			source.setRowIndex(orgIndex);
		}
		this.first();
	}

	/**
	 * Fields are added only beyond the count already present, so each column takes its name and
	 * type from the first source that has it. For example, sources of 2 then 3 fields give 3
	 * fields, and the first source's rows hold 2 cells. Source cursors are left at the end, and
	 * meta comes from the last source.
	 */
	public DynamicRecordset(Recordset... sources){
		for(Recordset source:sources){
			int fldCount=source.getFieldCount();
			for(int i=this.getFieldCount();i<fldCount;++i){
				this.addField(source.getFieldName(i), source.getFieldType(i));
			}
			source.first();
			while(!source.eof()){
				this.addRow();
				for(int i=0;i<fldCount;++i){
					this.addCell(source.getValue(i));
				}
				source.next();
			}
			meta=source.getMeta();
		}
		this.first();
	}

	public DynamicRecordset addField(String fieldName){
		return addField(fieldName,RecordsetFieldType.StringField);
	}

	public DynamicRecordset copyFieldsFrom(Recordset source){
		int fldCount=source.getFieldCount();
		for(int i=0;i<fldCount;++i){
			this.addField(source.getFieldName(i), source.getFieldType(i));
		}
		return this;
	}

	/**
	 * The index is the map size before insertion, which matches the fieldArray position while
	 * names differ ignoring case; existing rows are not extended.
	 */
	public DynamicRecordset addField(String fieldName,RecordsetFieldType recordsetFieldType){
		int newIndex=fieldMap.size();
		RecordsetField recordsetField=new RecordsetField(newIndex,fieldName,recordsetFieldType);
		fieldMap.put(fieldName, recordsetField);
		fieldArray.add(recordsetField);
		touchArray();
		return this;
	}

	/**
	 * Unlike the other addRow overloads, this does not set lastRow, so addCell still targets the
	 * previous row.
	 */
	public DynamicRecordset addRow(String[] cells){
		Row row=new Row();
		row.cells.addAll(Arrays.asList(cells));
		rows.add(row);
		touchArray();
		return this;
	}

	public DynamicRecordset addRow(Record record){
		Row row=new Row(getFieldCount());
		for(int i=0;i<this.getFieldCount();++i)
			row.cells.add(record.getValue(i));
		rows.add(row);
		lastRow=row;
		touchArray();
		return this;
	}

	Row lastRow=null;

	public DynamicRecordset addRow(){
		Row row=new Row(getFieldCount());
		rows.add(row);
		lastRow=row;
		touchArray();
		return this;
	}

	/**
	 * Does nothing at eof(). The cursor index is kept, so afterwards it points at the row that
	 * followed the removed one.
	 */
	public void removeRow(){
		if(eof())
			return;
		removeRow(getRowIndex());
	}

	public void removeRow(int index){
		rows.remove(index);
		touchArray();
	}

	/**
	 * Pads the last row with nulls up to the field's index, then sets the cell; on an empty row,
	 * field index 2 yields [null, null, value]. An unknown name leaves field null and throws.
	 */
	public DynamicRecordset addCell(String fieldName,String value){
		RecordsetField field=fieldMap.get(fieldName);
		int index=field.getIndex();
		while(lastRow.cells.size()<index+1)
			lastRow.cells.add(null);
		lastRow.cells.set(index, value);
		touchArray();
		return this;
	}

	public DynamicRecordset addCell(Object value){
		lastRow.cells.add((value==null)?null:value.toString());
		touchArray();
		return this;
	}

	public DynamicRecordset addCell(DateTime value){
		return addCell(""+value);
	}

	public DynamicRecordset addCell(int value){
		return addCell(""+value);
	}

	public DynamicRecordset addCell(boolean value){
		return addCell(value?"t":"f");
	}

	public DynamicRecordset addCell(Money value){
		return addCell(""+value.toPlainString());
	}

	public DynamicRecordset addCell(int rowIndex,String cell){
		rows.get(rowIndex).cells.add(cell);
		touchArray();
		return this;
	}

	boolean arrayReady=false;
	String[][] cachedData;
	RecordsetField[] cachedFields;

	private void touchArray(){
		arrayReady=false;
	}

	/**
	 * Indexed field first, so 2 fields and 3 rows give String[2][3]. Cells missing from a short
	 * row become "", while stored nulls stay null.
	 */
	private void prepareArray(){
		if(arrayReady==false){
			cachedData=new String[getFieldCount()][getRowCount()];
			cachedFields=new RecordsetField[getFieldCount()];
			for(int y=0;y<getRowCount();++y){
				for(int x=0;x<getFieldCount();++x){
					if(x<rows.get(y).cells.size()){
						cachedData[x][y]=getValue(x, y);
					}else{
						cachedData[x][y]="";
					}
				}
			}
			for(int x=0;x<getFieldCount();++x){
				cachedFields[x]=getField(x);
			}
			arrayReady=true;
		}
	}

	/**
	 * Returns the cached array itself; writes into it never reach the rows and vanish on the next
	 * rebuild.
	 */
	@Override @Deprecated
	public String[][] getData(){
		prepareArray();
		return cachedData;
	}

	@Override @Deprecated
	public RecordsetField[] getFields(){
		prepareArray();
		return cachedFields;
	}

	/**
	 * Reads at the cursor and gives "" when the cursor is past the last row or the row has fewer
	 * cells, instead of throwing.
	 */
	@Override
	public String getValue(int fieldIndex){
		if(rowIndex>=rows.size())
			return "";
		Row row=rows.get(rowIndex);
		if(fieldIndex>=row.cells.size())
			return "";
		return row.cells.get(fieldIndex);
	}

	@Override
	public int getRowCount(){
		return rows.size();
	}

	@Override
	public int getFieldCount(){
		return fieldArray.size();
	}

	@Override
	public String getMeta(){
		return meta;
	}

	@Override
	public RecordsetField getField(int index){
		if(index<fieldArray.size())
			return fieldArray.get(index);
		else
			return null;
	}

	@Override
	public String getValue(int fieldIndex, int rowIndex) {
		return rows.get(rowIndex).cells.get(fieldIndex);
	}

	int rowIndex=0;

	@Override
	public int getRowIndex() {
		return rowIndex;
	}

	@Override
	public void setRowIndex(int index) {
		rowIndex=index;
	}

}
