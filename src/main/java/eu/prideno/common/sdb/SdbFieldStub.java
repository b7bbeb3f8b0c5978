package eu.prideno.common.sdb;

/**
 * Name and type of a field to be added to an SdbFileSource.
 */
public class SdbFieldStub {
	/**
	 * Public and mutable, and read only when addFields runs. Nothing here rejects a null name or
	 * type.
	 */
	public String name;
	public RecordsetFieldType fieldType;

	public SdbFieldStub(String name, RecordsetFieldType fieldType) {
		this.name = name;
		this.fieldType = fieldType;
	}
}
