// Stand-in for the SDB database server that SdbClientSdbImpl talks to (the command protocol
// that client speaks). Built on the project's own CommandServer; a database is a folder under the data
// folder, and each table is kept in an SdbFileSource (files <data>/<db>/<table>.*).
//
// Start (after `mvn compile`): java -cp target/classes stubs/sdb-server/SdbServer.java <port> <data folder>
// Port 0 takes a free port; the first line printed is "SDB stand-in listening on port <n>".

import eu.prideno.common.net.cmd.server.AuthenticatedUser;
import eu.prideno.common.net.cmd.server.Command;
import eu.prideno.common.net.cmd.server.CommandServer;
import eu.prideno.common.net.cmd.server.Connection;
import eu.prideno.common.sdb.DynamicRecordset;
import eu.prideno.common.sdb.Recordset;
import eu.prideno.common.sdb.RecordsetDefaultValueType;
import eu.prideno.common.sdb.RecordsetFieldType;
import eu.prideno.common.sdb.SdbFieldStub;
import eu.prideno.common.sdb.SdbFileSource;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class SdbServer {
	/** The secret the client sends before its name (SdbClientSdbImpl: "phrase " + secret + name). */
	static final String CLIENT_SECRET = "<CLIENT_SECRET>";

	final File root;
	final Map<Connection, String> selected = new WeakHashMap<>();
	final Map<String, SdbFileSource> tables = new HashMap<>();

	SdbServer(File root) {
		this.root = root;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 5000;
		File root = new File(args.length > 1 ? args[1] : "sdb-data");
		root.mkdirs();
		SdbServer sdb = new SdbServer(root);
		CommandServer server = new CommandServer(port, "SDB stand-in 1.0");
		server.registerAuthentication("phrase", data -> {
			if (!data.startsWith(CLIENT_SECRET)) return null;
			String name = data.substring(CLIENT_SECRET.length());
			return (AuthenticatedUser) () -> name;
		});
		for (String name : new String[]{"LDB", "SDB", "PDB", "CDB", "DDB", "LTB", "CTB", "DTB", "PTB", "GET", "GE3", "LFD", "CFD", "XFD-DEF", "DFD", "INS", "UPD", "DEL"}) {
			server.registerCommand(name, sdb::run);
		}
		if (!server.start()) throw new IOException("Cannot listen on port " + port);
		System.out.println("SDB stand-in listening on port " + server.getServerSocket().getLocalPort());
	}

	void run(Connection connection, Command cmd) throws Exception {
		// The command line holds the arguments after the command name
		String line = cmd.getCommandLine().trim();
		String[] a = line.isEmpty() ? new String[0] : line.split(" ");
		// A payload follows the command line at once and must be read before any reply
		Recordset payload = null;
		switch (cmd.getCommandName()) {
			case "GE3": case "INS": case "UPD": case "DEL":
				payload = connection.getIo().readRecordset();
		}
		try {
			synchronized (this) {
				reply(connection, cmd, a, payload);
			}
		} catch (Exception ex) {
			cmd.sendError(ex.getClass().getSimpleName() + " " + ex.getMessage());
		}
	}

	private void reply(Connection connection, Command cmd, String[] a, Recordset payload) throws Exception {
		switch (cmd.getCommandName()) {
			case "LDB":
				cmd.setRecordset(names(root.list((d, n) -> new File(d, n).isDirectory())));
				cmd.sendResponse();
				return;
			case "PDB":
				cmd.sendResponse(dbDir(a[0]).isDirectory() ? "Ok" : "NotExisting");
				return;
			case "CDB":
				if (!dbDir(a[0]).mkdirs()) throw new IOException("Database " + a[0] + " cannot be created");
				selected.put(connection, a[0].toLowerCase());
				cmd.sendResponse();
				return;
			case "SDB":
				if (!dbDir(a[0]).isDirectory()) throw new IOException("Database " + a[0] + " does not exist");
				selected.put(connection, a[0].toLowerCase());
				cmd.sendResponse();
				return;
			case "DDB":
				File dir = dbDir(a[0]);
				tables.keySet().removeIf(k -> k.startsWith(dir.getPath() + File.separator));
				for (File f : dir.listFiles()) f.delete();
				dir.delete();
				cmd.sendResponse();
				return;
		}
		File db = dbDir(selected.get(connection));
		if (!db.isDirectory()) throw new IOException("No database selected");
		if (cmd.getCommandName().equals("LTB")) {
			cmd.setRecordset(names(db.list((d, n) -> n.endsWith(".header"))));
			cmd.sendResponse();
			return;
		}
		String tableFile = tableFile(db, a[0]);
		if (cmd.getCommandName().equals("PTB")) {
			cmd.sendResponse(tableFile == null ? "NotExisting" : "Ok");
			return;
		}
		if (cmd.getCommandName().equals("CTB")) {
			if (tableFile == null) table(new File(db, a[0]).getPath());
			cmd.sendResponse();
			return;
		}
		if (tableFile == null) throw new IOException("Table " + a[0] + " does not exist");
		SdbFileSource table = table(tableFile);
		switch (cmd.getCommandName()) {
			case "DTB":
				table.delete();
				tables.remove(tableFile);
				cmd.sendResponse();
				return;
			case "GET":
				cmd.setRecordset(table.getDataSnapshot());
				break;
			case "GE3":
				cmd.setRecordset(select(table, payload));
				break;
			case "LFD":
				DynamicRecordset fields = names(new String[]{new File(tableFile).getName() + "Id"});
				table.listFields().forEach(f -> fields.addRow().addCell(f));
				cmd.setRecordset(fields);
				break;
			case "CFD":
				table.addFields(true, new SdbFieldStub(a[1], RecordsetFieldType.StringField));
				break;
			case "XFD-DEF":
				String value = new String(Base64.getDecoder().decode(a[4].substring(1)), StandardCharsets.UTF_8);
				table.defineFieldDefault(a[1], RecordsetFieldType.valueOf(a[2]), RecordsetDefaultValueType.valueOf(a[3]), value);
				break;
			case "DFD":
				table.removeFields(Arrays.copyOfRange(a, 1, a.length));
				break;
			case "INS":
				cmd.setRecordset(table.insertRows(payload));
				break;
			case "UPD":
				cmd.setRecordset(table.updateRows(payload));
				break;
			case "DEL":
				table.deleteRows(payload);
				break;
		}
		cmd.sendResponse();
	}

	/**
	 * GE3: the rows for which all conditions hold, as the SQL client selects them. The eq
	 * conditions go to the SdbFileSource; ne, gt and lw, which it does not match, are checked
	 * here, numbers by value and other text by its order.
	 */
	static Recordset select(SdbFileSource table, Recordset conditions) throws IOException {
		DynamicRecordset eq = new DynamicRecordset().addField("Field").addField("Op").addField("Arg1");
		List<String[]> others = new ArrayList<>();
		for (int c = 0; c < conditions.getRowCount(); c++) {
			String[] condition = new String[3];
			for (int i = 0; i < 3; i++) condition[i] = conditions.getValue(conditions.getFieldIndex(eq.getFieldName(i)), c);
			if (condition[1].equalsIgnoreCase("eq")) eq.addRow(condition);
			else others.add(condition);
		}
		Recordset rows = eq.getRowCount() > 0 ? table.getDataSnapshot(eq) : table.getDataSnapshot();
		if (others.isEmpty()) return rows;
		DynamicRecordset found = new DynamicRecordset().copyFieldsFrom(rows);
		for (int r = 0; r < rows.getRowCount(); r++) {
			boolean all = true;
			for (String[] condition : others) {
				int field = rows.getFieldIndex(condition[0]);
				if (field < 0) throw new IOException("Field '" + condition[0] + "' not found.");
				String value = rows.getValue(field, r);
				int order;
				try {
					order = value == null ? 0 : new BigDecimal(value).compareTo(new BigDecimal(condition[2]));
				} catch (NumberFormatException ex) {
					order = value.compareTo(condition[2]);
				}
				all &= value != null && switch (condition[1].toLowerCase()) {
					case "ne" -> order != 0;
					case "gt" -> order > 0;
					case "lw" -> order < 0;
					default -> throw new IOException("Unsupported filter operator: " + condition[1]);
				};
			}
			if (!all) continue;
			String[] cells = new String[rows.getFieldCount()];
			for (int f = 0; f < cells.length; f++) cells[f] = rows.getValue(f, r);
			found.addRow(cells);
		}
		return found;
	}

	File dbDir(String name) {
		return new File(root, String.valueOf(name).toLowerCase());
	}

	/** The path (without extension) of a table, its name matched ignoring case; null if none. */
	String tableFile(File db, String name) {
		for (String f : db.list((d, n) -> n.endsWith(".header"))) {
			String table = f.substring(0, f.length() - ".header".length());
			if (table.equalsIgnoreCase(name)) return new File(db, table).getPath();
		}
		return null;
	}

	/** One SdbFileSource per table, shared by all connections; created on disk when missing. */
	SdbFileSource table(String path) throws IOException {
		SdbFileSource table = tables.get(path);
		if (table == null) {
			table = new SdbFileSource(new File(path).getName(), path);
			tables.put(path, table);
		}
		return table;
	}

	/** A recordset with the column "name"; a table's ".header" file gives the table name. */
	static DynamicRecordset names(String[] values) {
		DynamicRecordset rs = new DynamicRecordset().addField("name");
		for (String v : values) {
			rs.addRow().addCell(v.replaceAll("\\.header$", ""));
		}
		return rs;
	}
}
