package eu.prideno.common.sdb;

/**
 * Immutable description of one recordset column: its position, name and data type.
 */
public class RecordsetField {
	/**
	 * Package-private and final: same-package code reads these directly but can never reassign
	 * them.
	 */
	final int index;
	final String name;
	final RecordsetFieldType fieldType;

	public RecordsetField(int index, String name, RecordsetFieldType fieldType) {
		this.index = index;
		this.name = name;
		this.fieldType = fieldType;
	}

	public int getIndex() {
		return index;
	}

	public String getName() {
		return name;
	}

	public RecordsetFieldType getFieldType() {
		return fieldType;
	}
}
