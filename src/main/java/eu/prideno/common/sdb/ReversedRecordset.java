/*
 * Shows another recordset in reverse row order without copying it. Each read maps row r to source
 * row (count-1-r) at the time of the call, so rows added to the source change the mapping. Field
 * metadata, meta and emptiness come straight from the source; only the cursor belongs to this
 * view.
 */
package eu.prideno.common.sdb;

import java.util.Map;

/**
 * Reversed view of another recordset: row r here is row (n-1-r) of the source. It has its own
 * cursor and reads the source's current data.
 */
public class ReversedRecordset extends Recordset {
	private final Recordset source;
	/**
	 * This cursor is separate from the source's own, and setRowIndex does not check its range.
	 */
	private int rowIndex = 0;

	public ReversedRecordset(Recordset source) {
		this.source = source;
	}

	@Override
	public String[][] getData() {
		int rows = getRowCount();
		String[][] data = new String[getFieldCount()][rows];
		// Builds a fresh column-major copy through getValue; for example, source rows A, B, C give
		// data[f] = C, B, A.
		for (int f = 0; f < data.length; f++) {
			for (int r = 0; r < rows; r++) {
				data[f][r] = getValue(f, r);
			}
		}
		return data;
	}

	@Override
	public RecordsetField[] getFields() {
		return source.getFields();
	}

	@Override
	public Map<String, RecordsetField> getFieldMap() {
		return source.getFieldMap();
	}

	@Override
	public RecordsetField getField(int position) {
		return source.getField(position);
	}

	@Override
	public String getValue(int fieldIndex) {
		return getValue(fieldIndex, rowIndex);
	}

	@Override
	public String getValue(int fieldIndex, int rowIndex) {
		// With 3 rows, row 0 reads source row 2 and row 2 reads source row 0; an index outside
		// 0..count-1 gives an out-of-range source row.
		return source.getValue(fieldIndex, source.getRowCount() - 1 - rowIndex);
	}

	@Override
	public int getRowCount() {
		return source.getRowCount();
	}

	@Override
	public int getRowIndex() {
		return rowIndex;
	}

	@Override
	public void setRowIndex(int index) {
		rowIndex = index;
	}

	@Override
	public boolean isEmpty() {
		return source.isEmpty();
	}

	@Override
	public int getFieldCount() {
		return source.getFieldCount();
	}

	@Override
	public String getMeta() {
		return source.getMeta();
	}

	@Override
	public Recordset getRecordset() {
		return this;
	}

	/**
	 * Nothing is released here, and the source is not closed.
	 */
	@Override
	public void close() {
	}
}
