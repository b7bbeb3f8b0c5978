package eu.prideno.common.sdb;

import eu.prideno.common.data.DateTime;
import eu.prideno.common.files.DgcomInputStream;
import eu.prideno.common.files.DgcomOutputStream;
import eu.prideno.common.logging.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

public class SdbFileSource {

	String sourceName;
	String fileName;
	File file;
	File dgsdbFile;
	File headerFile;
	File indexFile;

	SdbFileSourceHeader header = new SdbFileSourceHeader();

	HashMap<String, SdbFileSourceField> fieldsMap = new HashMap<String, SdbFileSourceField>();

	int nextRowId = 0;

	class SdbFileSourceHeader {
		ArrayList<SdbFileSourceField> fields = new ArrayList<SdbFileSourceField>();
		int newId = 1;

		/**
		 * Returns true only when skipExisting is set and a field of the same name and type exists;
		 * a type mismatch always throws.
		 */
		boolean checkIfFieldExists(String name, RecordsetFieldType fieldType, boolean skipExisting) throws IOException {
			for (SdbFileSourceField field : fields) {
				if (skipExisting) {
					// Return success if a field by the same name and data type already exists
					if (field.name.equalsIgnoreCase(name)) {
						if (field.fieldType != fieldType) {
							throw new IOException("Field " + field.name + " already exists and it has a different data type");
						}
						return true;
					}
				}
				else {
					// If there is a field by the same name and the argument "skip existing" is not set - throw exception
					if (field.name.equalsIgnoreCase(name)) {
						throw new IOException("Field " + field.name + " already exists");
					}
				}
			}
			return false;
		}

		public void addNewField(String name, RecordsetFieldType fieldType, int recordCount, boolean skipExisting) throws IOException {
			// If the field exists and it has been marked to skip existing - do nothing
			// This method will throw exception if field exists, but has a different datatype
			if (checkIfFieldExists(name, fieldType, skipExisting)) {
				return;
			}

			// Create field object and open its backing files
			SdbFileSourceField field = new SdbFileSourceField(name, fieldType, newId++);

			// Update the data file with defaults
			String[] defaultValues = field.getDefaultValues(recordCount);
			field.writeData(0, false, defaultValues);

			// Add the field to the fields list
			fields.add(field);
		}

		private void write() throws IOException {
			// Write header to .dgsdb file index
			// This is index of metadata files and fields with their metadata and data files
			int headerVersion = 3;
			try (DgcomOutputStream fos = new DgcomOutputStream(new FileOutputStream(dgsdbFile))) {
				fos.writeString("DG SDB 2.0 local data source");
				fos.writeInt32(headerVersion);

				// Header file
				fos.writeString(headerFile.getName());

				// Id index file
				fos.writeString(indexFile.getName());

				fos.writeInt32(fields.size());
				for (SdbFileSourceField field : fields) {
					fos.writeInt32(field.fieldId);
					fos.writeString(field.indexFile.getName());
					fos.writeString(field.dataFile.getName());
				}
			}

			// Write header file
			try (DgcomOutputStream headerOs = new DgcomOutputStream(new FileOutputStream(headerFile));) {
				headerOs.writeInt32(headerVersion);
				headerOs.writeInt32(fields.size());
				for (SdbFileSourceField field : fields) {
					headerOs.writeInt32(field.fieldId);
					headerOs.writeString(field.fieldType.name());
					headerOs.writeString(field.name);
					// Since version 3 the field's default follows its name.
					headerOs.writeString(field.defaultValueType == null ? null : field.defaultValueType.name());
					headerOs.writeString(field.defaultValue);
				}

				// newId follows the field list; read() expects this order.
				headerOs.writeInt32(newId);

				// fieldsMap is keyed by exact name, while field existence checks ignore case.
				updateFieldMap();
			}
		}

		private void read() throws IOException {
			// Read header file
			try (DgcomInputStream fis = new DgcomInputStream(new FileInputStream(headerFile));) {

				int headerVersion = fis.readInt32();

				fields.clear();
				int len = fis.readInt32();
				for (int i = 0; i < len; i++) {
					int fieldId = fis.readInt32();
					RecordsetFieldType type = RecordsetFieldType.valueOf(fis.readString());
					String name = fis.readString();
					SdbFileSourceField field = new SdbFileSourceField(name, type, fieldId);
					if (headerVersion >= 3) {
						String defaultType = fis.readString();
						field.defaultValueType = defaultType == null ? null : RecordsetDefaultValueType.valueOf(defaultType);
						field.defaultValue = fis.readString();
					}
					fields.add(field);
				}

				newId = fis.readInt32();

				updateFieldMap();
			}
		}

		// Take the recent fields list and updates the map
		private void updateFieldMap() {
			fieldsMap.clear();
			for (SdbFileSourceField field : fields) {
				fieldsMap.put(field.name, field);
			}
		}

	}

	class SdbFileSourceField {
		int fieldId;
		String name;
		RecordsetFieldType fieldType;
		RecordsetDefaultValueType defaultValueType = null;
		String defaultValue = "";

		File indexFile;
		File dataFile;

		long nextPtr = 0;

		public SdbFileSourceField(String name, RecordsetFieldType fieldType, int fieldId) throws IOException {
			this.name = name;
			this.fieldType = fieldType;
			this.fieldId = fieldId;

			// Open index file
			// If it doesn't exist - create it and write in it nextPtr = 0
			// If it exists - read the last pointer and set nextPtr to it's value
			indexFile = new File(fileName + ".i" + String.valueOf(fieldId));
			dataFile = new File(fileName + ".d" + String.valueOf(fieldId));

			// Read the index file
			// Determine the next free space in the data file
			if (indexFile.exists()) {
				readNextPtr();
			}
			else {
				writeFirstPtr();
			}

			// Open/create data file
			if (!dataFile.exists()) {
				if (!dataFile.createNewFile()) { throw new IOException("Can't access field data " + indexFile.getName()); }
			}
		}

		private void readNextPtr() throws IOException {
			try (DgcomInputStream dis = new DgcomInputStream(new FileInputStream(indexFile))) {
				// The trailing 5-byte entry is the next free offset in the data file.
				dis.skip(indexFile.length() - 5);
				nextPtr = dis.readInt40();
			}
		}

		private void writeFirstPtr() throws IOException {
			try (DgcomOutputStream dos = new DgcomOutputStream(new FileOutputStream(indexFile))) {
				// A new index holds only the start offset 0 of the first row, which also serves as
				// the next free offset.
				dos.writeInt40(0);
			}
		}

		void writeData(int indexOffset, boolean rewrite, String... data) throws IOException {
			// The indexOffset is the index-offset of the FIRST row in the REWRITE situation
			// or the index-offset of the LAST row in the APPEND/INSERT situation

			if (data.length == 0) return;

			// Prepare data for index file
			ByteArrayOutputStream indexBuffer = new ByteArrayOutputStream(data.length * 5);
			DgcomOutputStream dos = new DgcomOutputStream(indexBuffer);
			// An append also rewrites the entry at indexOffset, the start of its first row, with
			// the offset where that row's data is written.
			if (!rewrite) dos.writeInt40(nextPtr);
			try (
					// Write field data
					FileChannel fDataChannel = FileChannel.open(dataFile.toPath(), StandardOpenOption.WRITE);) {

				// Position = nextPtr?
				// A data file length other than nextPtr means the file and its index disagree, and a
				// timestamped copy is kept before writing continues at nextPtr.
				if (fDataChannel.size() != nextPtr) {
					String backup = dataFile.getAbsolutePath() + ".backup." + DateTime.getDateTimeToString(true).replace(" ", "").replace("-", "").replace(":", "").replace("/", "");
					Log.warning("Expected data position in file " + dataFile.getName() + " is different from actual. Saving data file backup in " + backup);
					try {
						Files.copy(dataFile.toPath(), new File(backup).toPath());
					}
					catch (Exception ex) {
						Log.warning("Failed to save backup");
					}
					// Bytes past nextPtr belong to no row and are dropped (the copy keeps them).
					fDataChannel.truncate(nextPtr);
				}
				// Writes resume at nextPtr, the offset the index says is the next free byte,
				// not at the end of the file.
				fDataChannel.position(nextPtr);

				try (DgcomOutputStream dgo = new DgcomOutputStream(new BufferedOutputStream(Channels.newOutputStream(fDataChannel)))) {
					for (String record : data) {
						if (record == null) record = "";

						// In a rewrite each index entry holds the start offset of its new value,
						// replacing the row's entry in place.
						if (rewrite) {
							dos.writeInt40(nextPtr);
						}

						// writeString returns the bytes written, so nextPtr always stays at the
						// end of the last record.
						nextPtr += dgo.writeString(record);

						// In an append each row stores its end offset, which is the start of the
						// next row; with the leading 0 entry, entry k is the start of row k and
						// the last entry is the next free offset.
						if (!rewrite) {
							dos.writeInt40(nextPtr);
						}
					}
				}
			}

			if (rewrite) {
				// Overwrite the index entries in place and update the trailing next pointer
				try (
						SeekableByteChannel sbc = Files.newByteChannel(indexFile.toPath(), StandardOpenOption.WRITE);
						OutputStream fIndexOS = Channels.newOutputStream(sbc);
						// Write in index file
						DgcomOutputStream indexDos = new DgcomOutputStream(fIndexOS)) {
					// Field index entries are 5 bytes (Int40), so row offset 3 begins at byte 15.
					sbc.position(indexOffset * 5);
					indexBuffer.writeTo(indexDos);

					// The last 5 bytes always hold the next free data offset, which readNextPtr
					// reads back on open.
					sbc.position(sbc.size() - 5);
					indexDos.writeInt40(nextPtr);

				}
			}
			else {
				try (
						SeekableByteChannel sbc = Files.newByteChannel(indexFile.toPath(), StandardOpenOption.WRITE);
						OutputStream fIndexOS = Channels.newOutputStream(sbc);
						// Write in index file
						DgcomOutputStream indexDos = new DgcomOutputStream(fIndexOS)) {
					// The index must hold exactly indexOffset + 1 entries, the last one being the
					// trailing pointer; for indexOffset 0 that is 5 bytes. Writing starts at the
					// trailing pointer, at byte 0 for indexOffset 0.
					long indexExpectedPos = indexOffset * 5 + 5;
					// A shorter index cannot be repaired by seeking, so the write stops here
					// before any index bytes are written.
					if (sbc.size() < indexExpectedPos) { throw new IOException("Index file " + indexFile.getName() + " is inconsistent. Detected writing below the current position"); }
					if (sbc.size() > indexExpectedPos) {
						String backup = indexFile.getAbsolutePath() + ".backup." + DateTime.getDateTimeToString(true).replace(" ", "").replace("-", "").replace(":", "").replace("/", "");
						Log.warning("Index file " + indexFile.getName() + " is inconsistent. Detected writing above the current position");
						try {
							Files.copy(indexFile.toPath(), new File(backup).toPath());
						}
						catch (Exception ex) {
							Log.warning("Failed to save backup");
						}
						// The entries past the expected end belong to no row, and the last 5 bytes
						// must be the next free offset again.
						sbc.truncate(indexExpectedPos);
					}
					sbc.position(indexExpectedPos - 5);
					indexBuffer.writeTo(indexDos);
				}
			}
		}

		private String[] getDefaultValues(int rowCount) {
			String[] values = new String[rowCount];

			// With no default type every value stays null.
			if (defaultValueType == null) { return values; }

			switch (defaultValueType) {
				case Constant:
					for (int i = 0; i < rowCount; i++) {
						values[i] = defaultValue;
					}
					break;
				case CurrentDateTime: {
					String value = DateTime.getDateTimeToString(true);
					for (int i = 0; i < rowCount; i++) {
						values[i] = value;
					}
					break;
				}
				case NewGuid:
					for (int i = 0; i < rowCount; i++) {
						// Each row gets its own UUID, unlike CurrentDateTime, which stamps one
						// value on all rows.
						values[i] = UUID.randomUUID().toString();
					}
					break;
				default:
					break;
			}

			return values;
		}

	}

	/**
	 * Keeps only letters and digits, so "First Name" becomes "FirstName"; recordset column names
	 * are matched against field names in this form.
	 */
	public static String simplifyName(String name) {
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < name.length(); i++)
			if (Character.isLetterOrDigit(name.charAt(i)))
				sb.append(name.charAt(i));

		return sb.toString();
	}

	public SdbFileSource(String sourceName, String fileName) throws IOException {

		this.fileName = fileName;
		this.sourceName = sourceName;

		file = new File(fileName);
		headerFile = new File(fileName + ".header");
		indexFile = new File(fileName + ".index");// Index of the autoincrement row id
		dgsdbFile = new File(fileName + ".dgsdb");// For compact, portable solution of all files

		if (headerFile.exists()) {
			// Read up all the fields
			header.read();
			// Read the last row id in the index file for the nextRowId value
			readRowId();
		}
		else {
			// Write an empty header to disk
			header.write();
			// Initial write of row ids
			writeRowIds(1);
		}
	}

	public synchronized List<String> listFields() {
		List<String> fields = new ArrayList<String>();
		for (SdbFileSourceField field : header.fields) {
			fields.add(field.name);
		}
		return fields;
	}

	// Add a new field to the existing data file
	public synchronized void addFields(boolean skipExisting, SdbFieldStub... fields) throws IOException {
		// Obtain the number of row slots in the index, deleted ones included, as every field index
		// holds one entry per slot. This will help with creating of column default values
		MasterIndex masterIndex = readMasterIndex();
		for (SdbFieldStub stub : fields) {
			header.addNewField(stub.name, stub.fieldType, masterIndex.size() + masterIndex.emptyEntries, skipExisting);
		}
		header.write();
	}

	public synchronized void defineFieldDefault(String fieldName, RecordsetFieldType dataType, RecordsetDefaultValueType defaultType,
			String defaultValue) throws IOException {
		// Find the field in the header (by name)
		// Set defaultValueType and defaultValue
		// Write the header
		SdbFileSourceField field = fieldsMap.get(fieldName);
		field.defaultValueType = defaultType;
		field.defaultValue = defaultValue;

		header.write();
	}

	public synchronized void removeFields(String... fields) throws IOException {
		for (String fieldName : fields) {
			SdbFileSourceField field = fieldsMap.get(fieldName);
			if (field != null) {
				field.dataFile.delete();
				field.indexFile.delete();
				header.fields.remove(field);
			}
		}

		header.write();
	}

	// Inserts the data at the end of the source
	// Assigns newly added IDs and offsets
	// Writes in index, field data indexes and field data
	// Creates a recordset of the newly added data and returns it
	public synchronized Recordset insertRows(Recordset rs) throws IOException {

		// Calculate index writing offset
		// This is the offset of the last element that exists
		// All of the indexes are expected to have the same number of items
		// So the offset is determined by the length of the indexFile
		int indexOffset = (int) (indexFile.length() / 4) - 1;

		// Write field data
		for (SdbFileSourceField field : header.fields) {
			// Find the field in the recordset
			int rsFieldIndex = -1;
			for (int i = 0; i < rs.getFieldCount(); i++) {
				// Fields missing from the recordset get their default values, so every field index
				// grows by the same row count.
				String rsFldName = simplifyName(rs.getField(i).getName());
				if (rsFldName.equalsIgnoreCase(field.name)) {
					rsFieldIndex = i;
					break;
				}
			}

			if (rsFieldIndex >= 0) {
				// Write data in the field
				field.writeData(indexOffset, false, rs.getFieldData(rsFieldIndex));
			}
			else {
				// Set default values for this field
				field.writeData(indexOffset, false, field.getDefaultValues(rs.getRowCount()));
			}
		}

		// Write the rows in the index
		int rowCount = rs.getRowCount();
		// The current marker id becomes the first new row id; inserting 3 rows into [1] gives rows
		// 1 to 3 and a new marker 4.
		int newRowIdFrom = nextRowId;
		int newRowIdTo = newRowIdFrom + rowCount - 1;
		// writeRowIds reports the offset of the old marker, which must match the offset the field
		// data was written against.
		if (indexOffset != writeRowIds(rowCount)) { throw new IOException("Operation was commited, but index file length doesn't match with expected index offset."); }// Only
																																														// for
																																														// sanity's
																																														// sake

		// Obtain and return a recordset of the newly added fields with assigned id
		return getDataSnapshot(newRowIdFrom, newRowIdTo);
	}

	// Change rows in the datasource with these supplied in the recordset
	public synchronized Recordset updateRows(Recordset rs) throws IOException {
		// Get the list of ids to update
		int rsIdFieldIndex = rs.getFieldIndex(sourceName + "Id");
		int[] ids = new int[rs.getRowCount()];
		for (int i = 0; i < rs.getRowCount(); i++) {
			rs.setRowIndex(i);
			ids[i] = Integer.parseInt(rs.getValue(rsIdFieldIndex));
		}

		// Obtain index and the current data of the rows
		MasterIndex index = readMasterIndex(ids);
		Recordset currentData = getDataSnapshot(index);
		// Get index of the ID field
		int cdIdFieldIndex = currentData.getFieldIndex(sourceName + "Id");

		// pos follows the index order, which is ascending by row id, not the order of rs.
		int pos = 0;

		for (MasterIndexEntry indexEntry : index) {
			// Bring current row in recordset rs to the row with the current ID
			String strRowId = String.valueOf(indexEntry.rowId);
			currentData.setRowIndex(pos);
			// currentData is indexed by pos; the search below runs only if that row's id does not
			// match.
			if (!currentData.getValue(cdIdFieldIndex).equalsIgnoreCase(strRowId)) {
				for (int currDataRow = 0; currDataRow < currentData.getRowCount(); currDataRow++) {
					currentData.setRowIndex(currDataRow);
					if (currentData.getValue(cdIdFieldIndex).equalsIgnoreCase(strRowId)) break;
				}
			}
			for (int rsRow = 0; rsRow < rs.getRowCount(); rsRow++) {
				rs.setRowIndex(rsRow);
				if (rs.getValue(rsIdFieldIndex).equalsIgnoreCase(strRowId)) break;
			}

			// Loop through the fields that are defined within the source and compare them to the recordset fields
			// Some of the fields, included in the recordset, may not be defined in the source
			// Some of the fields, defined in the source, may be missing in the recordset
			for (int cdColumnIndex = 0; cdColumnIndex < currentData.getFieldCount(); cdColumnIndex++) {
				if (cdColumnIndex == cdIdFieldIndex)
					continue;

				String fieldName = currentData.getFieldName(cdColumnIndex);
				String oldValue = currentData.getValue(cdColumnIndex);

				// Map the same column index in the recordset
				int rsFieldIndex = rs.getFieldIndex(fieldName);
				if (rsFieldIndex >= 0) {
					String newValue = rs.getValue(rsFieldIndex);
					if (!newValue.equals(oldValue)) {
						SdbFileSourceField field = fieldsMap.get(fieldName);
						// Writing the new field data
						field.writeData(indexEntry.fileAbsoluteOffset, true, newValue);
					}
				}
			}
			// Proceed to next RS row
			pos++;
		}

		return getDataSnapshot(index);
	}

	// Will actually delete the rows from the master index
	// leaving the already written field data in the data files
	public synchronized void deleteRows(Recordset rs) throws IOException {
		// Get the list of ids to delete
		int rsIdFieldIndex = rs.getFieldIndex(sourceName + "Id");
		int[] ids = new int[rs.getRowCount()];
		for (int i = 0; i < rs.getRowCount(); i++) {
			rs.setRowIndex(i);
			ids[i] = Integer.parseInt(rs.getValue(rsIdFieldIndex));
		}

		// Obtain and delete the ids to be deleted
		MasterIndex index = readMasterIndex(ids);

		try (
				SeekableByteChannel sbc = Files.newByteChannel(indexFile.toPath(), StandardOpenOption.WRITE);
				OutputStream fIndexOS = Channels.newOutputStream(sbc);
				// Write in index file
				DgcomOutputStream dos = new DgcomOutputStream(fIndexOS);) {
			for (MasterIndexEntry mie : index) {
				// Row id entries are 4 bytes, so offset 2 is byte 8.
				sbc.position(mie.fileAbsoluteOffset * 4);
				dos.writeInt32(-1);
			}
		}
	}

	public synchronized Recordset getDataSnapshot(MasterIndex masterIndex) throws IOException {
		int columnCount = header.fields.size();
		int rowCount = masterIndex.size();

		// Column 0 is the id column, so field columns start at 1.
		String[] columns = new String[columnCount + 1];
		String[][] data = new String[columnCount + 1][rowCount];

		// Add the explicit id column
		columns[0] = sourceName + "Id";

		// Read in the ids
		// It gets filled here to avoid double loading of the id index
		for (int i = 0; i < rowCount; i++) {
			data[0][i] = String.valueOf(masterIndex.get(i).rowId);
		}

		int columnIndex = 0;
		for (SdbFileSourceField field : header.fields) {
			columnIndex++;
			columns[columnIndex] = field.name;

			if (rowCount > 0) {
				// userIndex is the column here, so values land in data[column][row].
				scanFieldData(masterIndex, field, columnIndex, (pos, entry, userIndex, value) -> data[userIndex][pos] = value);
			}
		}

		return new StaticRecordset(columns, data, "SDB snapshot " + dgsdbFile.getName() + " at " + DateTime.getDateTimeToString(false));
	}

	public synchronized Recordset getDataSnapshot(Recordset conditions) throws IOException {
		MasterIndex masterIndex;
		masterIndex = readMasterIndex();
		if (masterIndex.isEmpty()) { return getDataSnapshot(masterIndex); }

		// Iterate the conditions and find the ids
		String[] fieldsInvolved = conditions.getFieldData(conditions.getFieldIndex("Field"));
		String[] operations = conditions.getFieldData(conditions.getFieldIndex("Op"));
		String[] values = conditions.getFieldData(conditions.getFieldIndex("Arg1"));

		HashSet<Integer> foundRowIds = new HashSet<Integer>();

		// A row is found when all the conditions hold for it, as in the SQL clients
		for (int i = 0; i < fieldsInvolved.length; i++) {
			HashSet<Integer> matchedRowIds = new HashSet<Integer>();
			// Id conditions are matched in the index alone without reading field data.
			if (operations[i].equalsIgnoreCase("eq") && fieldsInvolved[i].equalsIgnoreCase(sourceName + "Id")) {
				for (MasterIndexEntry mie : masterIndex) {
					if (String.valueOf(mie.rowId).equalsIgnoreCase(values[i])) {
						matchedRowIds.add(mie.rowId);
					}
				}
			}
			else {
				// The field to be checked is not the id
				SdbFileSourceField field = fieldsMap.get(fieldsInvolved[i]);
				if (field == null) { throw new IOException("Field '" + fieldsInvolved[i] + "' not found."); }

				// This is the only kind of check acceptable for now
				if (operations[i].equalsIgnoreCase("eq")) {
					// Find the values
					// Pass the values and scan the field
					scanFieldData(masterIndex, field, i, (pos, entry, userIndex, value) -> {
						if (value.equals(values[userIndex])) {
							matchedRowIds.add(entry.rowId);
						}
					});
				}

			}
			if (i == 0) foundRowIds.addAll(matchedRowIds);
			else foundRowIds.retainAll(matchedRowIds);
		}

		int[] idsa = new int[foundRowIds.size()];
		int i = 0;
		for (int value : foundRowIds) {
			idsa[i++] = value;
		}
		masterIndex = readMasterIndex(idsa);
		return getDataSnapshot(masterIndex);
	}

	public synchronized Recordset getDataSnapshot(int from, int to) throws IOException {
		MasterIndex masterIndex = readMasterIndex(from, to);
		return getDataSnapshot(masterIndex);
	}

	public synchronized Recordset getDataSnapshot() throws IOException {
		MasterIndex masterIndex = readMasterIndex();
		return getDataSnapshot(masterIndex);
	}

	public synchronized Recordset getDataSnapshot(int[] ids) throws IOException {
		// Read the index
		// Store ids to be read
		MasterIndex masterIndex = readMasterIndex(ids);
		return getDataSnapshot(masterIndex);
	}

	private class MasterIndexEntry {
		int rowId;
		int fileAbsoluteOffset;

		public MasterIndexEntry(int rowId, int fileAbsoluteOffset) {
			this.rowId = rowId;
			this.fileAbsoluteOffset = fileAbsoluteOffset;
		}
	}

	@SuppressWarnings("serial")
	private class MasterIndex extends ArrayList<MasterIndexEntry> {
		int emptyEntries = 0;
	}

	private MasterIndex readMasterIndex() throws IOException {
		return readMasterIndex(0, Integer.MAX_VALUE, null);
	}

	private MasterIndex readMasterIndex(int[] acceptedIds) throws IOException {
		return readMasterIndex(0, Integer.MAX_VALUE, acceptedIds);
	}

	private MasterIndex readMasterIndex(int from, int to) throws IOException {
		return readMasterIndex(from, to, null);
	}

	// Read all ids from the master index
	private MasterIndex readMasterIndex(int from, int to, int[] acceptedIds) throws IOException {
		// acceptedIds must be sorted for the binary search below
		if (acceptedIds != null) Arrays.sort(acceptedIds);

		MasterIndex list = new MasterIndex();
		try (DgcomInputStream dis = new DgcomInputStream(new FileInputStream(indexFile));) {
			int offset = -1;
			while (true) {
				// Row id entries are 4 bytes in file order; the entry's position, not the id,
				// locates the row's entries in every field index.
				int rowId = dis.readInt32();
				offset++;
				// deleteRows writes -1 over an id without shortening the file, so offsets of later
				// rows stay aligned with the field indexes.
				if (rowId < 1) {
					// This row was previously deleted
					// Ommitting it here will effectively make it permanently deleted
					list.emptyEntries++;
					continue;
				}
				else if (rowId == nextRowId) {
					break;
				}
				else if (rowId < from) {
					// Haven't reached the range yet
					continue;
				}
				else if (rowId > to) {
					// Range exceeded, break the reading loop
					break;
				}
				else if (acceptedIds != null) {
					if (Arrays.binarySearch(acceptedIds, rowId) < 0) {
						continue;// Not found in accepted list - exclude
					}

				}

				list.add(new MasterIndexEntry(rowId, offset));
			}
		}

		return list;
	}

	private interface ScanItemIntf {
		public void item(int pos, MasterIndexEntry entry, int userIndex, String value);
	}

	private void scanFieldData(MasterIndex index, SdbFileSourceField field, int userIndex, ScanItemIntf scanItem) throws IOException {

		// Open the data file and index files
		try (
				SeekableByteChannel sbc = Files.newByteChannel(field.dataFile.toPath(), StandardOpenOption.READ);
				DgcomInputStream disIndex = new DgcomInputStream(new FileInputStream(field.indexFile));
				DgcomInputStream disData = new DgcomInputStream(Channels.newInputStream(sbc));) {

			long indexPos = 0; // Current read position in the field index file
			long indexNPos = 0; // Position of the index entry for the current row
			long dataPos = 0; // Number of data bytes read so far
			long dataNPos = 0; // Position of the start of the string for current index

			int pos = 0;// Position in the index

			for (MasterIndexEntry mie : index) {
				// Skip forward in the field index to the entry of the current row
				indexNPos = mie.fileAbsoluteOffset * 5;
				while (indexPos < indexNPos)
					indexPos += disIndex.skip(indexNPos - indexPos);

				dataNPos = disIndex.readInt40();
				indexPos += 5;

				String value = "";
				// Jump to the position of the value in the data file and read it
				sbc.position(dataNPos);
				value = disData.readString();
				dataPos += disData.getLastReadStringByteLen() + 4;

				scanItem.item(pos, mie, userIndex, value);
				pos++;

			}
		}
	}

	private int writeRowIds(int count) throws IOException {

		// Ids are built in memory and appended in one write.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(count * 4);
		int currentIndexOffset;
		try (DgcomOutputStream byteDos = new DgcomOutputStream(baos);) {
			for (int i = 0; i < count; i++) {
				// Pre-increment makes the last id written the new nextRowId, which becomes the new
				// marker.
				byteDos.writeInt32(++nextRowId);
			}

			// Write the new ids
			try (FileOutputStream fos = new FileOutputStream(indexFile, true);) {
				FileChannel fc = fos.getChannel();

				// Taken before writing, in append mode this is the offset of the current last
				// entry.
				currentIndexOffset = (int) (fc.position() / 4) - 1;

				try (DgcomOutputStream dos = new DgcomOutputStream(fos)) {
					baos.writeTo(dos);
				}
			}
		}// Automatically close the ByteArrayOutputStream

		return currentIndexOffset;
	}

	private void readRowId() throws IOException {
		// Read the last int from the id file
		// Set the nextRowid to that value
		try (DgcomInputStream dis = new DgcomInputStream(new FileInputStream(indexFile))) {
			// The last 4 bytes hold the marker id, which equals nextRowId.
			dis.skip(indexFile.length() - 4);
			nextRowId = dis.readInt32();
		}
	}

	public void delete() {
		// Delete all data files
		for (SdbFileSourceField field : fieldsMap.values()) {
			field.dataFile.delete();
			field.indexFile.delete();
		}

		// Delete the header and the collective dgsdb file
		headerFile.delete();
		dgsdbFile.delete();

		// Delete the row ids index
		indexFile.delete();
	}

}
