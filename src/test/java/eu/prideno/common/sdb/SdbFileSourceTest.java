/*
 * Tests SdbFileSource, a table kept in files, through field definitions, constant defaults,
 * inserting, updating and deleting rows, and reading snapshots by id range, id list or conditions.
 * Each test also opens a second instance on the same path, so what it reads back comes from the
 * files and not from the first object. The helpers build a one-column recordset or a Field/Op/Arg1
 * condition recordset, and they join a column into comma text so each assertion compares one
 * string. The last test damages the files on purpose, then checks that inserts still run and that
 * reads stay right.
 */
package eu.prideno.common.sdb;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import static org.junit.jupiter.api.Assertions.*;

class SdbFileSourceTest {
	@TempDir
	Path dir;

	/**
	 * Builds one row per value. The same helper supplies insert data and the id lists that
	 * updateRows and deleteRows act on.
	 */
	static DynamicRecordset rows(String field, String... values) {
		DynamicRecordset rs = new DynamicRecordset().addField(field);
		for (String v : values) rs.addRow().addCell(v);
		return rs;
	}

	/**
	 * Reads the arguments three at a time, one condition row per group, so their count must be a
	 * multiple of three; conditions("Name", "eq", "B") gives one row.
	 */
	static DynamicRecordset conditions(String... triples) {
		DynamicRecordset rs = new DynamicRecordset().addField("Field").addField("Op").addField("Arg1");
		for (int i = 0; i < triples.length; i += 3) rs.addRow().addCell(triples[i]).addCell(triples[i + 1]).addCell(triples[i + 2]);
		return rs;
	}

	/**
	 * For ids 1, 2 and 3 this gives "1,2,3". An empty recordset gives "".
	 */
	static String column(Recordset rs, String field) {
		return String.join(",", rs.getFieldData(rs.getFieldIndex(field)));
	}

	@Test
	void fieldsRowsSnapshotsAndReopen() throws Exception {
		String file = dir.resolve("item").toString();
		SdbFileSource t = new SdbFileSource("Item", file);
		t.addFields(false, new SdbFieldStub("Name", RecordsetFieldType.StringField), new SdbFieldStub("Qty", RecordsetFieldType.IntegerField));
		t.defineFieldDefault("Qty", RecordsetFieldType.IntegerField, RecordsetDefaultValueType.Constant, "7");
		// No ids are passed in, yet the result carries an id column named after the table ("Item"
		// gives "ItemId"), numbered from 1. Qty is left out, so each row gets the constant default
		// 7.
		Recordset inserted = t.insertRows(rows("Name", "a", "b", "c"));
		assertEquals("1,2,3", column(inserted, "ItemId"));
		assertEquals("7,7,7", column(inserted, "Qty"));

		t.updateRows(rows("ItemId", "2").addField("Name").addCell(0, "B"));
		t.deleteRows(rows("ItemId", "1"));
		// Qty already exists and is named again here. The reopened table still reads Qty as 7,7,
		// so its data is kept.
		t.addFields(true, new SdbFieldStub("Note", RecordsetFieldType.StringField), new SdbFieldStub("Qty", RecordsetFieldType.IntegerField));
		t.removeFields("Note");

		assertEquals("B,c", column(t.getDataSnapshot(), "Name"));
		// Ids 1 to 2 are asked for, but row 1 is deleted, so only B comes back.
		assertEquals("B", column(t.getDataSnapshot(1, 2), "Name"));
		assertEquals("c", column(t.getDataSnapshot(new int[]{3}), "Name"));
		assertEquals("2", column(t.getDataSnapshot(conditions("Name", "eq", "B")), "ItemId"));

		// A fresh instance on the same path reads everything from disk, including the removal of
		// Note.
		Recordset reopened = new SdbFileSource("Item", file).getDataSnapshot();
		assertEquals(-1, reopened.getFieldIndex("Note"));
		assertEquals("B,c", column(reopened, "Name"));
		assertEquals("7,7", column(reopened, "Qty"));
	}

	@Test
	void deletedRowsDefaultsAfterReopenAndConditions() throws Exception {
		String file = dir.resolve("t").toString();
		SdbFileSource t = new SdbFileSource("T", file);
		t.addFields(false, new SdbFieldStub("A", RecordsetFieldType.StringField), new SdbFieldStub("B", RecordsetFieldType.StringField));
		t.defineFieldDefault("B", RecordsetFieldType.StringField, RecordsetDefaultValueType.Constant, "x");
		t.insertRows(rows("A", "1", "2"));
		// The id field of table "T" is "TId". Deleting id 1 leaves only row 2 in the snapshots
		// that follow.
		t.deleteRows(rows("TId", "1"));
		// A field added after a delete gets an entry for the deleted row too
		t.addFields(false, new SdbFieldStub("C", RecordsetFieldType.StringField));
		assertEquals("2", column(t.getDataSnapshot(), "TId"));

		// The default survives reopening
		t = new SdbFileSource("T", file);
		assertEquals("x", column(t.insertRows(rows("A", "3")), "B"));

		// All conditions must hold
		assertEquals("2", column(t.getDataSnapshot(conditions("A", "eq", "2", "B", "eq", "x")), "TId"));
	}

	@Test
	void insertAfterAnInterruptedWrite() throws Exception {
		// Data bytes no index entry points at, as left by a write that stopped before its index
		String file = dir.resolve("d").toString();
		SdbFileSource t = new SdbFileSource("D", file);
		t.addFields(false, new SdbFieldStub("A", RecordsetFieldType.StringField));
		t.insertRows(rows("A", "1"));
		// Appends three stray bytes to the data file of the first field (suffix ".d1"). The next
		// insert on a reopened table must still store and return its own value.
		Files.write(Path.of(file + ".d1"), new byte[]{1, 2, 3}, StandardOpenOption.APPEND);
		assertEquals("2", column(new SdbFileSource("D", file).insertRows(rows("A", "2")), "A"));

		// A field index with an entry for a row that was never added, as left by an insert that stopped
		// after its field data
		file = dir.resolve("i").toString();
		t = new SdbFileSource("I", file);
		t.addFields(false, new SdbFieldStub("A", RecordsetFieldType.StringField));
		t.insertRows(rows("A", "1"));
		// Writes a value for row index 1 straight into the first field's files, without going
		// through an insert. After reopening, the new rows still read as 2 and 3, and "lost" never
		// shows up.
		t.header.fields.get(0).writeData(1, false, "lost");
		t = new SdbFileSource("I", file);
		assertEquals("2,3", column(t.insertRows(rows("A", "2", "3")), "A"));
		assertEquals("1,2,3", column(new SdbFileSource("I", file).getDataSnapshot(), "A"));
	}
}
