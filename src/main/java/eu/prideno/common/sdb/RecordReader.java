/*
 * Reads records with field metadata and hands them out by iterator or stream. Each metadata or
 * iteration call may throw IOException, and the reader is closed as an AutoCloseable.
 */
package eu.prideno.common.sdb;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.stream.Stream;

public interface RecordReader extends AutoCloseable{
	RecordsetField[] getFields() throws IOException;
	RecordsetField getField(int index) throws IOException;
	Map<String,RecordsetField> getFieldMap() throws IOException;
	int getFieldIndex(String fieldName) throws IOException;
	String getFieldName(int index) throws IOException;
	int getFieldCount() throws IOException;
	RecordsetFieldType getFieldType(int index) throws IOException;

	Iterator<Record> iterate() throws IOException;
	Stream<Record> stream() throws IOException;
	
	@Override
	void close() throws Exception;
}
