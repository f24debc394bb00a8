/*
 * Checks the logger against the started test server: where global, instance and session lines land
 * under base/logs, that the designer and omea loggers still write after a garbage collection, and
 * how the HTML error style lays out a stack trace. Tests may set this thread's current context, so
 * leave clears it to keep later tests from inheriting it.
 */
package palio;

import static org.junit.Assert.*;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.sql.SQLException;

import org.junit.After;
import org.junit.Test;

import palio.pelements.PSession;

public class LoggerTest {

	@After
	public void leave() {
		Instance.setCurrent(null);
	}

	@Test
	public void writesGlobalInstanceAndSessionLogs() throws Exception {
		Instance instance = TestServer.start();
		File logs = Logger.getLogsDirectory();
		assertEquals(new File("base", "logs"), logs);

		Logger.info(null, "globaltest", "global line", false);
		assertTrue(TestServer.read(new File(logs, "globaltest.log")).contains("global line"));

		Logger.info(instance, "instancetest", "instance line", false);
		assertTrue(TestServer.read(new File(logs, "main/instancetest.log")).contains("instance line"));

		Current current = new Current(instance);
		current.setSession(new PSession(42L, "k", 7L, "palio"));
		Instance.setCurrent(current);
		Logger.info(instance, "sessiontest", "session line", true);
		Logger.info(instance, "sessiontest", "second line", true);
		// Session lines go to sessions/<connector>/s<id>_u<user>.log inside the instance folder,
		// each line prefixed with Session and the session id.
		String session = TestServer.read(new File(logs, "main/sessions/palio/s42_u7.log"));
		assertTrue(session, session.contains("Session 42 | session line") && session.contains("Session 42 | second line"));
		// a session's log holds no file open between its lines
		for (File fd : new File("/proc/self/fd").listFiles()) {
			// Walks this process's open descriptors through Linux /proc; a descriptor closed
			// between listing and reading is skipped.
			try {
				assertFalse(Files.readSymbolicLink(fd.toPath()).endsWith("s42_u7.log"));
			} catch (NoSuchFileException gone) {
			}
		}
	}

	@Test
	public void designerLoggersOutliveACollection() throws Exception {
		TestServer.start();
		// Collects garbage before logging, so a logger held only weakly would be lost and its
		// lines would be missing from designer0.log.
		System.gc();
		Logger.getDesignerLogger().info("designer line");
		torn.omea.utils.OmeaLogger.getLogger("torn.omea").info("omea line");
		String log = TestServer.read(new File(Logger.getLogsDirectory(), "designer0.log"));
		assertTrue(log, log.contains("designer line") && log.contains("omea line"));
	}

	@Test
	public void htmlStyleWritesTheStackTraceAsLines() throws Exception {
		StringWriter out = new StringWriter();
		ErrorFormatter.HTML_STYLE.writeError(new PrintWriter(out, true), "broken", new IllegalStateException("why"));
		String html = out.toString();
		assertTrue(html.contains("ERROR - "));
		assertTrue(html.contains(" : broken</b><br/>"));
		assertTrue(html.contains("java.lang.IllegalStateException: why<br/>\tat palio.LoggerTest"));

		out = new StringWriter();
		ErrorFormatter.HTML_STYLE.writeError(new PrintWriter(out, true), "sql", new SQLException("bad sql"));
		// An SQLException's own text is added in parentheses after the message.
		assertTrue(out.toString().contains(" (java.sql.SQLException: bad sql)"));
	}
}
