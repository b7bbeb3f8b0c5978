/*
 * Runs one shared set of client calls, covering schema expectations, inserts, updates, upserts,
 * selects, transactions, readers, properties and alerts, against PostgreSQL and against an SDB
 * server started as a child process. Further tests cover PostgreSQL catalog metadata, dropping
 * tables and databases, money precision, the SQL-file cache, and how SDB transactions block other
 * threads. Every PostgreSQL test works in one database whose name is fixed once per run, and that
 * database is dropped after all tests. The static SQL-file cache flag is shared by all
 * connections, so the test that turns it on turns it off again in a finally block.
 */
package eu.prideno.common.sdb.client;

import eu.prideno.common.data.Money;
import eu.prideno.common.sdb.DatabaseTransaction;
import eu.prideno.common.sdb.RecordReader;
import eu.prideno.common.sdb.Recordset;
import eu.prideno.common.sdb.RecordsetDefaultValue;
import eu.prideno.common.sdb.RecordsetDefaultValueType;
import eu.prideno.common.sdb.RecordsetFieldType;
import eu.prideno.common.sdb.SdbStatusCodes;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * PostgreSQL is reached at sdb.pg.host/port/user/password (system properties) or SDB_PG_HOST/PORT/USER/PASSWORD
 * (environment), by default localhost:5432, user and password "sdbtest" (a role with CREATEDB).
 */
class SdbClientConnectionTest {
	static String conf(String name, String def) {
		// A system property wins over the environment, and the environment wins over the default.
		// conf("port", "5432") reads sdb.pg.port, then SDB_PG_PORT, then "5432".
		return System.getProperty("sdb.pg." + name, System.getenv().getOrDefault("SDB_PG_" + name.toUpperCase(), def));
	}

	static final String HOST = conf("host", "localhost"), USER = conf("user", "sdbtest"), PASSWORD = conf("password", "sdbtest");
	static final int PORT = Integer.parseInt(conf("port", "5432"));
	/**
	 * The millisecond suffix gives each run a new database, which dropDatabase removes afterwards.
	 */
	static final String DB = "sdbtest_" + System.currentTimeMillis();

	static SdbClientConnection postgres() throws Exception {
		// The empty try body only opens and closes a connection to the postgres database. An
		// unreachable server then fails the test with a readable message instead of an error deep
		// inside the client.
		try (var c = DriverManager.getConnection("jdbc:postgresql://" + HOST + ":" + PORT + "/postgres", USER, PASSWORD)) {
		} catch (Exception ex) {
			fail("PostgreSQL is needed at " + HOST + ":" + PORT + " for user " + USER + " (see .ci/run): " + ex.getMessage());
		}
		return new SdbClientConnection(SdbManagementSystem.Postgres, DB, HOST, PORT, USER, PASSWORD);
	}

	@AfterAll
	static void dropDatabase() throws Exception {
		// Drops the run's database only if a test created it, so runs that never reached
		// PostgreSQL end without error.
		try (var c = new SdbClientPostgresImpl(HOST, PORT, USER, PASSWORD, "test")) {
			if (c.checkDatabaseStatus(DB) == SdbStatusCodes.DatabaseStatus.Ok)
				c.deleteDatabase(DB, true);
		}
	}

	/** The calls both database systems serve alike. */
	static void commonCalls(SdbClientConnection c) throws Exception {
		c.expectTable("Customer").expectField("Name");
		c.expectTable("Item").expectField("Name").expectField("Qty", RecordsetFieldType.IntegerField)
				.expectField("Created", RecordsetDefaultValue.DEFAULT_VALUE_CURRENT_DATETIME)
				.expectReference("Customer").expectIndex("Name").disownIndex("Name")
				.expectField("Tmp").disownField("Tmp");
		// The returned generated id becomes the Customer value of the first Item.
		long customer = c.insert("Customer").addValue("Name", "Ann").executeAndGetId();
		long apple = c.insert("Item").addValue("Name", "apple").addValue("Qty", 1).addValue("Customer", customer).executeAndGetId();
		// Qty is given as the text "1" in the map form.
		c.insert("Item", Map.<String, Object>of("Name", "pear", "Qty", "1"));
		c.update("Item", apple).addValue("Qty", 2).execute();
		// The Name key matches the existing pear, so its Qty becomes 3. The next call finds no
		// plum, so it inserts one with Qty 3.
		c.insertOrUpdate("Item", "Name", "pear").addValue("Qty", 3).execute();
		c.insertOrUpdate("Item", "Name", "plum").addValue("Qty", 3).execute();

		// Selects on Qty = 3 and Name = plum. Exactly one row matches, and its Created field was
		// filled by the default.
		Recordset plum = c.select("Item", "Qty,Name", 3, "plum");
		assertEquals(1, plum.getRowCount());
		assertFalse(plum.getValue("Created").isEmpty());
		assertEquals(2, c.select("Item", (int) apple).getInteger("Qty"));
		// With apple deleted, pear and plum remain, which gives 2.
		c.delete("Item", (int) apple);
		assertEquals(2, c.select("Item").getRowCount());
		String fields = String.join(",", c.getSdbClient().listFields("Item")).toLowerCase();
		assertTrue(fields.contains("qty") && fields.contains("customer") && !fields.contains("tmp"), fields);

		// The insert made inside the committed transaction stays, so the table holds pear, plum
		// and fig, and the reader returns them in that order.
		try (DatabaseTransaction tx = c.newTransaction()) {
			c.insert("Item").addValue("Name", "fig").execute();
			tx.commit();
		}
		assertEquals(3, c.getSdbClient().getTableLength("Item"));
		try (RecordReader reader = c.getSdbClient().reader("Item")) {
			assertEquals(List.of("pear", "plum", "fig"), reader.stream().map(r -> r.getValue("Name")).toList());
		}

		// conditions with every operator, all of which must hold
		Recordset found = c.getSdbClient().getSnapshot("Item", "Qty", "gt", "2", "Name", "ne", "pear");
		assertEquals(1, found.getRowCount());
		assertEquals("plum", found.getValue(found.getFieldIndex("Name"), 0));

		// The second value replaces the first, so 5 is read back.
		c.setProperty("Level", 4);
		c.setProperty("Level", 5);
		assertEquals(5, c.getPropertyInt("Level"));
		c.addAlert("test", "disk", "full", AlertSeverity.Warning);
		// The severity is stored as the enum's name.
		assertEquals("Warning", c.select("Alert").getValue("Severity"));
	}

	@Test
	void onPostgres() throws Exception {
		try (SdbClientConnection c = postgres()) {
			List<String> operations = new ArrayList<>();
			// Records each operation's type and success flag, so the test can check that at least
			// one insert was reported.
			c.addListener((type, rows, ms, ok) -> operations.add(type + ":" + ok));
			commonCalls(c);
			assertTrue(operations.contains("INSERT:true"), operations.toString());

			// The transaction closes without commit, so the delete of fig is undone and the count
			// stays at 3.
			try (DatabaseTransaction tx = c.newTransaction()) {
				c.executeCommand("DELETE FROM item WHERE name = ?", "fig");
			}
			assertEquals(3, c.executeQuery("SELECT count(*) AS n FROM item").getInteger("n"));
			// SQL files are now looked up from this test class's package. The file "count", run
			// with argument 3, must give n = 2.
			c.setBaseForSqlFiles(SdbClientConnectionTest.class);
			assertEquals(2, c.executeQueryFile("count", 3).getInteger("n"));
		}
	}

	@Test
	void postgresCatalogNames() throws Exception {
		try (SdbClientConnection c = postgres()) {
			// Float and binary fields are created. The metadata reports them under lower-case
			// names with the matching field types.
			c.expectTable("Measure").expectField("Weight", RecordsetFieldType.FloatField).expectField("Photo", RecordsetFieldType.BinaryField);
			List<String> types = new ArrayList<>();
			for (SdbFieldMetadata m : c.getSdbClient().listFieldMetadata("Measure"))
				types.add(m.getName() + ":" + m.getType());
			assertTrue(types.containsAll(List.of("weight:FloatField", "photo:BinaryField")), types.toString());
			c.insert("Measure").addValue("Weight", "1.5").execute();
			assertEquals(1.5, Double.parseDouble(c.select("Measure").getValue("Weight")));
			// Three columns are counted here, but only two after the table is recreated with
			// Weight alone, so one column beyond the expected fields is counted both times.
			assertEquals(3, ((List<String>) c.getSdbClient().listFields("Measure")).size());

			// a dropped table is forgotten, so expecting it again creates it
			c.getSdbClient().deleteTable("Measure");
			// Dropping the table also clears the connection's record of it, so the next
			// expectTable creates it again.
			assertEquals(SdbStatusCodes.TableStatus.NotExisting, c.getSdbClient().checkTableStatus("Measure"));
			c.expectTable("Measure").expectField("Weight");
			assertEquals(2, ((List<String>) c.getSdbClient().listFields("Measure")).size());
		}
		// dropping a database ends the other sessions on it when asked to
		try (var pg = new SdbClientPostgresImpl(HOST, PORT, USER, PASSWORD, "test")) {
			pg.createDatabase(DB + "_other");
			// A session stays open on the other database while it is deleted with true. The status
			// check afterwards shows the drop still happened.
			try (var session = DriverManager.getConnection("jdbc:postgresql://" + HOST + ":" + PORT + "/" + DB + "_other", USER, PASSWORD)) {
				pg.deleteDatabase(DB + "_other", true);
			}
			assertEquals(SdbStatusCodes.DatabaseStatus.NotExisting, pg.checkDatabaseStatus(DB + "_other"));
		}
	}

	@Test
	void postgresRecordUpdates() throws Exception {
		try (SdbClientConnection c = postgres()) {
			// Unit gets a constant default "pcs", which the metadata reports as unit:Constant.
			c.expectTable("Goods").expectField("Name").expectField("Price", RecordsetFieldType.MoneyField)
					.expectField("Unit", new RecordsetDefaultValue(RecordsetFieldType.StringField, RecordsetDefaultValueType.Constant, "pcs"));
			long id = c.insert("Goods").addValue("Name", "desk").executeAndGetId();
			List<String> defaults = new ArrayList<>();
			for (SdbFieldMetadata m : c.getSdbClient().listFieldMetadata("Goods"))
				defaults.add(m.getName() + ":" + m.getDefaultType());
			assertTrue(defaults.contains("unit:Constant"), defaults.toString());

			// the id key in any case, in a map the client may not change
			assertEquals(id, c.update("Goods", Map.<String, Object>of("goodsid", id, "Name", "chair")));
			// money keeps every digit, in Money's own text too, and empty text stores NULL
			c.update("Goods", id).addValues(Map.of("Price", new Money("99999999999999.99"))).execute();
			assertEquals("99999999999999.99", c.select("Goods").getValue("Price"));
			// Empty text makes the field read back as null.
			c.update("Goods", id).addValue("Price", "").execute();
			assertNull(c.select("Goods").getValue("Price"));

			try (RecordReader reader = c.getSdbClient().reader("Goods")) {
				// Only the renamed row remains, and the reader reports that it exists.
				assertEquals(List.of("chair:true"), reader.stream().map(r -> r.getValue("Name") + ":" + r.exists()).toList());
			}
		}
	}

	@Test
	void onSdbServerStandIn(@TempDir Path data) throws Exception {
		// Starts a second JVM with the same java command and classpath, running the single-file
		// server source with port 0 and the temp folder. The first output line names the port that
		// was actually bound.
		Process server = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"), "-cp",
				System.getProperty("java.class.path"), "stubs/sdb-server/SdbServer.java", "0", data.toString())
				.redirectErrorStream(true).start();
		try {
			BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
			String line = out.readLine();
			assertTrue(line != null && line.startsWith("SDB stand-in listening on port "), line);
			// Drains the child's remaining output on a separate thread, so a full pipe cannot
			// stall the server.
			new Thread(() -> {
				try { out.transferTo(Writer.nullWriter()); } catch (Exception ignored) { }
			}).start();
			// The port is the last space-separated word of that first line.
			int port = Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1));
			try (SdbClientConnection c = new SdbClientConnection(SdbManagementSystem.Sdb, "shop", "localhost", port, null, null)) {
				commonCalls(c);
			}
			sdbFieldListAndTransactions(port);
		} finally {
			// The child process is destroyed even when an assertion fails.
			server.destroy();
		}
	}

	@Test
	void sqlFileCache() throws Exception {
		try (SdbClientConnection c = postgres(); SdbClientConnection other = postgres()) {
			// cached files of one name from two base packages stay apart
			SdbClientConnection.setCacheSqlFiles(true);
			try {
				c.setBaseForSqlFiles(SdbClientConnectionTest.class);
				other.setBaseForSqlFiles(Recordset.class);
				// Both connections run a file of the same name, "which", from different packages.
				// Each must get its own file's result, so the cache cannot key on the file name
				// alone.
				assertEquals("client", c.executeQueryFile("which").getValue("pkg"));
				assertEquals("sdb", other.executeQueryFile("which").getValue("pkg"));
			} finally {
				SdbClientConnection.setCacheSqlFiles(false);
			}
		}
	}

	/** On an SDB server: a field list with a space after the comma, and transactions, which let one thread in at a time. */
	static void sdbFieldListAndTransactions(int port) throws Exception {
		// This connection is not closed by a try block. The thread created at the end closes it,
		// once the last transaction commits.
		SdbClientConnection c = new SdbClientConnection(SdbManagementSystem.Sdb, "shop", "localhost", port, null, null);
		c.expectTable("Note").expectField("Text").expectField("Tag");
		// a space after a comma names the same field when the row is inserted
		c.insertOrUpdate("Note", "Text, Tag", "first", "new").addValue("Tag", "done").execute();
		assertEquals("done", c.select("Note", "Text", "first").getValue("Tag"));

		// one closed without a commit, as its body failed, lets the next one start
		assertThrows(IllegalStateException.class, () -> {
			try (DatabaseTransaction tx = c.newTransaction()) {
				throw new IllegalStateException("body failed");
			}
		});
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> c.newTransaction().commit());

		// the open one goes on while another thread waits to start one
		DatabaseTransaction tx = c.newTransaction();
		Thread starting = waitingThread(() -> c.newTransaction().commit());
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> c.insert("Note").addValue("Text", "a").execute());
		tx.commit();
		starting.join();

		// ... and while another thread waits to close the connection
		DatabaseTransaction last = c.newTransaction();
		Thread closing = waitingThread(c::close);
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> c.insert("Note").addValue("Text", "b").execute());
		last.commit();
		closing.join(10000);
		assertFalse(closing.isAlive());
	}

	/** Starts the call on a thread of its own and returns once that thread waits. */
	static Thread waitingThread(Executable call) throws InterruptedException {
		// Any failure of the call is rethrown on that thread only, so it ends the thread and does
		// not fail the test itself. The daemon flag keeps a stuck thread from holding the JVM
		// open.
		Thread thread = new Thread(() -> {
			try {
				call.execute();
			} catch (Throwable ex) {
				throw new RuntimeException(ex);
			}
		});
		thread.setDaemon(true);
		thread.start();
		// Polls every 10 ms. It returns once the thread is in WAITING or has ended, so a call that
		// finishes at once also returns here.
		while (thread.isAlive() && thread.getState() != Thread.State.WAITING)
			Thread.sleep(10);
		return thread;
	}
}
