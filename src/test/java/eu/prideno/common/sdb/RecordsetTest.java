package eu.prideno.common.sdb;

import eu.prideno.common.data.Money;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class RecordsetTest {
	enum Size { S, L }

	static DynamicRecordset items() {
		DynamicRecordset d = new DynamicRecordset().addField("Name").addField("Qty", RecordsetFieldType.IntegerField)
				.addField("Price", RecordsetFieldType.MoneyField).addField("Size").addField("Ok", RecordsetFieldType.BooleanField);
		d.addRow().addCell("apple").addCell(1).addCell(new Money("1234.50")).addCell("S").addCell(true);
		d.addRow().addCell("pear").addCell(2).addCell(new Money("0.99")).addCell("L").addCell(false);
		return d;
	}

	@Test
	void buildIterateStreamCollectLocateReverse() {
		DynamicRecordset d = items();
		List<String> names = new ArrayList<>();
		// Field names are matched without regard to case, so "name" finds Name.
		for (Iterator<Record> it = d.iterate(); it.hasNext(); ) names.add(it.next().getValue("name"));
		assertEquals(List.of("apple", "pear"), names);
		Iterator<Record> it = d.iterate();
		assertTrue(it.hasNext());
		// hasNext does not advance, so calling it twice still leaves apple next.
		assertTrue(it.hasNext());
		assertEquals("apple", it.next().getValue("Name"));

		// Collecting rebuilds a DynamicRecordset positioned on its first row.
		DynamicRecordset two = d.stream().filter(r -> r.getInteger("Qty") == 2).collect(Recordset.collect());
		assertEquals(1, two.getRowCount());
		assertEquals("pear", two.getValue("Name"));

		// A successful locate moves the cursor onto the matching row, so the next reads see pear.
		assertTrue(d.locate("Name", "pear"));
		assertFalse(d.getBoolean("Ok"));
		assertEquals(Size.L, d.getEnum(Size.class, "Size"));
		assertFalse(d.locate("Name", "plum"));
		// locate inside a read() loop leaves the loop's place alone
		d.first();
		assertTrue(d.read());
		assertTrue(d.locate("Name", "pear"));
		// After the locate, read still steps to the second row, which holds pear, and then reports
		// the end.
		assertTrue(d.read());
		assertEquals("pear", d.getValue("Name"));
		assertFalse(d.read());
		// Null cells and unknown fields match nothing
		DynamicRecordset n = new DynamicRecordset().addField("A");
		// A null cell is skipped without matching and without throwing.
		n.addRow().addCellNull();
		n.addRow().addCell("Y");
		assertTrue(n.locate("A", "Y"));
		assertTrue(n.locateIgnoreCase("A", "y"));
		assertFalse(n.locate("B", "Y"));
		assertFalse(n.locateIgnoreCase("B", "y"));

		// Data is given per field: Id holds "1","2" and Name holds "x","y".
		StaticRecordset s = new StaticRecordset(new String[]{"Id", "Name"}, new String[][]{{"1", "2"}, {"x", "y"}}, "meta");
		Recordset r = s.reverse();
		assertEquals("y", r.getValue("NAME"));
		r.next();
		assertEquals(1, r.getInteger("Id"));
		// reverse leaves the source's row index where it was.
		assertEquals(0, s.getRowIndex());
	}

	@Test
	void typedAndMappedReads() {
		DynamicRecordset d = items();
		// Money of 1000 and more is stored as plain text, so it reads back as the same amount
		assertEquals(0, d.getMoney("Price").compareTo(new Money("1234.50")));

		// A mapped field is found and read by its new name and its new position (new names in sorted order)
		MappedRecord m = d.map().mapField("Name", "Title").mapField("Price", "Cost").mapField("Size", "Kind");
		// The new names sort to Cost, Kind, Title, so Title is at position 2.
		assertEquals(2, m.getFieldIndex("Title"));
		assertEquals("apple", m.getValue("Title"));
		assertEquals(0, m.getMoney("Cost").compareTo(new Money("1234.50")));
		assertEquals(0, m.getMoney(m.getFieldIndex("Cost")).compareTo(new Money("1234.50")));
		assertEquals(Size.S, m.getEnum(Size.class, "Kind"));
		assertFalse(m.isNullOrEmpty("Cost"));
		// ... and so is a field of a map of that map, by its position
		MappedRecord mm = m.map().mapField("Title");
		// mm has a single field, so its only position is 0.
		assertEquals("apple", mm.getValue(0));
		assertEquals(0, m.map().mapField("Cost").getMoney(0).compareTo(new Money("1234.50")));
		DynamicRecordset pair = new DynamicRecordset().addField("A").addField("B");
		pair.addRow().addCell("x").addCellNull();
		assertTrue(pair.map().mapField("B").isNullOrEmpty(0));

		// A record pointer reads its own row even when the cursor is elsewhere
		List<Record> rows = d.stream().toList();
		assertEquals("pear", rows.get(1).getValue("Name"));
		assertEquals(Size.S, rows.get(0).getEnum(Size.class, "Size"));
		// ... and so do its null checks, its existence check and a mapped view of it
		DynamicRecordset two = new DynamicRecordset().addField("A");
		two.addRow().addCellNull();
		two.addRow().addCell("y");
		List<Record> pointers = two.stream().toList();
		// The cursor is moved away from row 0 before each check on the first pointer.
		two.setRowIndex(1);
		assertTrue(pointers.get(0).isNullOrEmpty("A"));
		two.setRowIndex(1);
		assertTrue(pointers.get(0).isNullOrEmpty(0));
		// Index 2 is past both rows, yet the pointer still reports that its row exists.
		two.setRowIndex(2);
		assertTrue(pointers.get(0).exists());
		MappedRecord first = pointers.get(0).map().mapField("A");
		assertEquals("y", pointers.get(1).getValue("A"));
		// first was mapped from row 0, whose A is null.
		assertNull(first.getValue("A"));
	}
}
