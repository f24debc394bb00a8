/*
 * Checks that the hetman process objects run the stored object that matches their kind, and what
 * happens when none is stored. Each stored test script writes its own code and the parameters it
 * received into the param "ran", so one assert shows both which object ran and what it got. A
 * Process built from a name and a code prefix looks for prefix.view, prefix.error or prefix.break,
 * unless a code is given. A missing object ends in a HetmanException caused by
 * NoSuchObjectException, and it also leaves a FATAL line in a log named after the process.
 */
package palio.modules.hetman.objects;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.After;
import org.junit.Test;

import palio.Instance;
import palio.Logger;
import palio.TestObjects;
import palio.TestServer;
import palio.modules.Palio;
import palio.modules.hetman.Process;
import palio.modules.hetman.exceptions.HetmanException;
import palio.modules.hetman.exceptions.NoSuchObjectException;

public class ProcessObjectsTest {
	private static final String[] CODES = { "hetmantest.view", "hetmantest.error", "hetmantest.break", "hetmantest.custom" };
	private Instance instance;

	@After
	public void leave() throws Exception {
		// Runs after both tests, although only the first one stores these objects.
		for (String code : CODES) {
			TestObjects.remove(instance, code);
		}
		Instance.setCurrent(null);
	}

	@Test
	public void runTheObjectOfTheirCode() throws Exception {
		instance = TestServer.enter();
		for (int i = 0; i < CODES.length; ++i) {
			// Ids run from -801 to -804, one per code. The third parameter is printed only when
			// one is passed, since view objects receive two strings.
			TestObjects.put(instance, -801 - i, CODES[i], "Object[] p = Instance.getCurrent().getObjectExecutionContext().getParams();"
					+ "Palio.setParam(\"ran\", Instance.getCurrent().getObjectExecutionContext().getCode() + \":\" + p[0] + \"|\" + p[1] + (p.length > 2 ? \"|\" + p[2] : \"\"));");
		}
		Process process = new Process("orders", "hetmantest");
		new ProcessView(process, null).execute(7L, "info", "problem");
		assertEquals("hetmantest.view:7|info|problem", Palio.getParam("ran"));
		// The error reaches the script as the exception's toString.
		new ProcessError(process, null).execute(8L, new IllegalStateException("bad"));
		assertEquals("hetmantest.error:8|java.lang.IllegalStateException: bad", Palio.getParam("ran"));
		new ProcessBreak(process, null).execute(9L, "stop");
		assertEquals("hetmantest.break:9|stop", Palio.getParam("ran"));
		// A given code replaces the code built from the prefix.
		new ProcessView(process, "hetmantest.custom").execute(10L, "i", "e");
		assertEquals("hetmantest.custom:10|i|e", Palio.getParam("ran"));
	}

	@Test
	public void aMissingObjectIsLoggedAsFatalAndThrown() throws Exception {
		instance = TestServer.enter();
		Process process = new Process("hetmantestmissing", "hetmantest.none");
		HetmanObject[] objects = { new ProcessView(process, null), new ProcessError(process, null), new ProcessBreak(process, null) };
		String[] messages = { "No view object hetmantest.none.view", "No error object hetmantest.none.error", "No break object hetmantest.none.break" };
		for (int i = 0; i < objects.length; ++i) {
			try {
				if (objects[i] instanceof ProcessView) {
					((ProcessView)objects[i]).execute(1L, "i", "e");
				} else if (objects[i] instanceof ProcessError) {
					((ProcessError)objects[i]).execute(1L, new RuntimeException());
				} else {
					((ProcessBreak)objects[i]).execute(1L, "b");
				}
				fail();
			} catch (HetmanException ex) {
				assertEquals(messages[i], ex.getMessage());
				assertTrue(ex.getCause() instanceof NoSuchObjectException);
			}
			// The log path is main/ plus the process name, which is the first constructor
			// argument.
			String log = TestServer.read(new File(Logger.getLogsDirectory(), "main/hetmantestmissing.log"));
			assertTrue(log, log.contains("FATAL main.hetmantestmissing - " + messages[i]));
		}
	}
}
