/*
 * Exercises connectors against the test database. Connector.getConnector picks the class from the
 * URL scheme, and each connector here is given its instance before init. A connector added with
 * saving on is stored in P_CONNECTORS and P_CONNECTORS_PROPS and is reloaded by the next server
 * start. The rows written use negative ids or test names and are removed afterwards.
 */
package palio.connectors;

import static org.junit.Assert.*;

import java.util.Properties;

import org.junit.After;
import org.junit.Test;

import palio.Instance;
import palio.PalioException;
import palio.PalioServer;
import palio.TestServer;

public class ConnectorTest {

	@After
	public void leave() {
		Instance.setCurrent(null);
	}

	private static Properties credentials() {
		Properties props = new Properties();
		props.setProperty("user", "palio");
		props.setProperty("password", "palio");
		return props;
	}

	@Test
	public void buildsTheConnectorOfTheUrl() throws Exception {
		Instance instance = TestServer.enter();
		Connector pg = Connector.getConnector(null, "pgtest", "jdbc:postgresql://localhost:5432/palio", credentials());
		assertTrue(pg instanceof PostgreSQLConnector);
		pg.setInstance(instance);
		pg.init();
		PalioConnectable pconn = pg.getAsPalioConnector();
		pconn.write("insert into P_OBJECTS (ID, CODE, CODE_TEXT) values (?, ?, ?)", new Object[] { -100L, "connector.test", "x" });
		Object[] row = pconn.readLine("select ID, CODE from P_OBJECTS where ID = ?", new Object[] { -100L }, null);
		assertEquals(-100L, row[0]);
		assertEquals("connector.test", row[1]);
		// write returns the number of rows changed, here 1 for the single test row.
		assertEquals(Integer.valueOf(1), pconn.write("delete from P_OBJECTS where ID = ?", new Object[] { -100L }));
		pg.close();

		Connector link = Connector.getConnector(null, "linktest", "link://palio", null);
		assertTrue(link instanceof LinkConnector);
		link.setInstance(instance);
		link.init();
		assertSame(instance.getConnector("palio"), link.getConnector());

		PostgreSQLConnector legacy = new PostgreSQLConnector("jdbc:postgresql://localhost:5432/palio", credentials());
		// This constructor takes no name. The init call with a name and flags comes first, then
		// setInstance and the plain init.
		legacy.init("legacytest", 0, true, false, false);
		assertEquals("legacytest", legacy.getName());
		legacy.setInstance(instance);
		legacy.init();
		assertEquals(1, legacy.read("select 1").size());
		legacy.close();

		try {
			Connector.getConnector(null, "x", "nosuch:url", null);
			fail();
		} catch (PalioException ex) {
			assertEquals("No Driver can service this URL: nosuch:url", ex.getMessage());
		}
	}

	@Test
	public void savedConnectorIsThereAfterARestart() throws Exception {
		Instance instance = TestServer.enter();
		PalioConnectable pconn = instance.getPalioConnector();
		Properties props = credentials();
		props.setProperty("scheduler", "true");
		Connector saved = Connector.getConnector(null, "savedtest", "jdbc:postgresql://localhost:5432/palio", props);
		saved.setInstance(instance);
		instance.addConnector("savedtest", saved, true);
		try {
			// The three property rows match the three props set: user, password and scheduler.
			assertEquals(3, pconn.read("select NAME from P_CONNECTORS_PROPS where P_CONN_NAME = ?", new Object[] { "savedtest" }).size());

			// Stopping and re-entering starts a fresh instance, which must read the connector back
			// from the database along with its scheduler flag.
			PalioServer.stop();
			instance = TestServer.enter();
			Connector loaded = instance.getConnector("savedtest");
			assertTrue(loaded instanceof PostgreSQLConnector);
			assertTrue(loaded.scheduler());
			assertNotNull(loaded.getAsPalioConnector().readLine("select 1", null, null));

			try {
				// Adding another connector under a name already in use fails and leaves the loaded
				// one in place.
				instance.addConnector("savedtest", Connector.getConnector(null, "savedtest", "link://palio", null), true);
				fail();
			} catch (PalioException ex) {
				assertSame(loaded, instance.getConnector("savedtest"));
			}
		} finally {
			// Cleanup runs even when an assertion fails. The props rows are deleted by a separate
			// statement, and the final check confirms the P_CONNECTORS row is gone.
			saved.delete(instance.getPalioConnector());
			instance.getPalioConnector().write("delete from P_CONNECTORS_PROPS where P_CONN_NAME = ?", new Object[] { "savedtest" });
		}
		assertNull(instance.getPalioConnector().readLine("select NAME from P_CONNECTORS where NAME = ?", new Object[] { "savedtest" }, null));
	}
}
