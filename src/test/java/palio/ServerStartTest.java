/*
 * Checks instance start-up. The shipped settings give a running main instance with a PostgreSQL
 * palio connector and the sql module. An unloadable module class is logged and skipped while the
 * other modules start. A bad palio URL fails the start with the driver's message.
 */
package palio;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Properties;

import org.junit.Test;

import palio.connectors.PostgreSQLConnector;
import palio.modules.Sql;

public class ServerStartTest {

	@Test
	public void startsTheInstanceOfTheSettings() throws Exception {
		Instance instance = TestServer.start();
		assertEquals(InstanceLifeCycleState.RUNNING, instance.getState());
		assertTrue(instance.getConnector("palio") instanceof PostgreSQLConnector);
		assertTrue(instance.getModule("sql") instanceof Sql);
	}

	@Test
	public void aBadModuleClassIsLoggedAndTheRestStarts() throws Exception {
		// Modules are listed comma-separated, and the first name cannot be loaded.
		Instance instance = new Instance("badmodule", TestServer.settings("no.such.ModuleClass, palio.modules.Sql"));
		instance.start();
		try {
			assertTrue(instance.getModule("sql") instanceof Sql);
			String log = TestServer.read(new File(Logger.getLogsDirectory(), "badmodule/evvotix.error.log"));
			assertTrue(log.contains("Module no.such.ModuleClass not started"));
			try {
				// Asking for a module the instance lacks is an error, not null.
				instance.getModule("wmd");
				fail();
			} catch (PalioException expected) {
			}
		} finally {
			instance.stop();
		}
	}

	@Test
	public void aBadPalioConnectorFailsTheStartWithItsMessage() throws Exception {
		Properties settings = new Properties();
		settings.setProperty("palio.url", "nosuch://here");
		try {
			new Instance("badurl", settings).start();
			fail();
		} catch (PalioException ex) {
			assertEquals("No Driver can service this URL: nosuch://here", ex.getMessage());
		}
	}
}
