/*
 * Immutable description of one column as the server reports it. It pairs the portable
 * RecordsetFieldType with the server's own type name, the column's nullability and the kind of its
 * default.
 */
package eu.prideno.common.sdb.client;

import eu.prideno.common.sdb.RecordsetDefaultValueType;
import eu.prideno.common.sdb.RecordsetFieldType;

/**
 * Description of a table column as the server reports it.
 */
public class SdbFieldMetadata {
    private final boolean nullable;
    private final String name;
    private final RecordsetFieldType type;
    /**
     * The type text as the server spells it, kept beside the mapped type.
     */
    private final String nativeTypeName;
    private final RecordsetDefaultValueType defaultType;

    /**
     * The arguments are stored as given, and none of them is checked for null.
     */
    public SdbFieldMetadata(boolean nullable, String name, RecordsetFieldType type, String nativeTypeName, RecordsetDefaultValueType defaultType) {
        this.nullable = nullable;
        this.name = name;
        this.type = type;
        this.nativeTypeName = nativeTypeName;
        this.defaultType = defaultType;
    }

    public boolean isNullable() {
        return nullable;
    }

    public String getName() {
        return name;
    }

    public RecordsetFieldType getType() {
        return type;
    }

    public String getNativeTypeName() {
        return nativeTypeName;
    }

    public RecordsetDefaultValueType getDefaultType() {
        return defaultType;
    }
}
