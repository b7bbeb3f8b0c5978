package eu.prideno.common.sdb;

/**
 * Data type of a recordset field. The constant names are written to the wire (record-set v2
 * column types, XFD-DEF) and to .sdb headers, so they must keep their spelling.
 */
public enum RecordsetFieldType {
	/**
	 * Headers are read back with valueOf, so respelling a constant breaks existing .sdb files.
	 */
	StringField,
	IntegerField,
	LongField,
	FloatField,
	MoneyField,
	DateTimeField,
	BooleanField,
	GuidField,
	BinaryField
}
