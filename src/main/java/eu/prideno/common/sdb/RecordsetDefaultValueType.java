package eu.prideno.common.sdb;

/**
 * Kind of a field default. The names are sent on the wire (XFD-DEF) and kept in .sdb headers.
 */
public enum RecordsetDefaultValueType {
	/**
	 * SdbFileSource reads these names back with valueOf, so a renamed constant cannot be read from
	 * older headers.
	 */
	Constant,
	CurrentDateTime,
	NewGuid
}
