package eu.prideno.common.sdb;

/**
 * Default value of a field: the field's type, the kind of default and, for Constant, its text.
 */
public class RecordsetDefaultValue {
	/**
	 * Shared instances. The fields are final and have no setters, so these constants cannot be
	 * altered through this class.
	 */
	public static final RecordsetDefaultValue DEFAULT_VALUE_CURRENT_DATETIME =
			new RecordsetDefaultValue(RecordsetFieldType.DateTimeField, RecordsetDefaultValueType.CurrentDateTime, "");
	public static final RecordsetDefaultValue DEFAULT_VALUE_NEW_GUID =
			new RecordsetDefaultValue(RecordsetFieldType.GuidField, RecordsetDefaultValueType.NewGuid, "");

	private final RecordsetFieldType fieldType;
	private final RecordsetDefaultValueType type;
	private final String value;

	/**
	 * fieldType and type are stored without checks and may be null.
	 */
	public RecordsetDefaultValue(RecordsetFieldType fieldType, RecordsetDefaultValueType type, String value) {
		this.fieldType = fieldType;
		this.type = type;
		// Never null: the SDB client encodes the value's bytes.
		this.value = value == null ? "" : value;
	}

	public RecordsetFieldType getFieldType() {
		return fieldType;
	}

	public RecordsetDefaultValueType getType() {
		return type;
	}

	public String getValue() {
		return value;
	}
}
