/*
 * Tests the simple TCP listener end to end. A client connects, sends bytes and reads until the
 * server closes, while the listener runs a callback object whose TCPAnswer parameter becomes the
 * reply. Most tests use the test server's own listener on 7070, which runs the object coded
 * tcp.callback. Two tests start a second listener on 7071 from Properties and close it in a
 * finally block. The callback and error objects are stored through TestObjects and removed after
 * each test, together with the tcpError parameter.
 */
package palio.listeners;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

import palio.Instance;
import palio.TestObjects;
import palio.TestServer;
import palio.modules.Palio;

public class SimpleTCPListenerTest {
	/**
	 * Kept in a field so leave() can remove objects from the instance the test entered.
	 */
	private Instance instance;

	@After
	public void leave() throws Exception {
		for (String code : new String[] { "tcp.callback", "tcp.error", "tcptest.error" }) {
			TestObjects.remove(instance, code);
		}
		Palio.setParam("tcpError", null);
		Instance.setCurrent(null);
	}

	/**
	 * Sends the request without shutting down output and reads until end of stream. So the
	 * listener must answer and close without waiting for the client to end its input, and this
	 * returns only after the server has closed the socket.
	 */
	static String exchange(int port, String request) throws Exception {
		Socket socket = new Socket("localhost", port);
		try {
			socket.getOutputStream().write(request.getBytes("UTF-8"));
			socket.getOutputStream().flush();
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) != -1) {
				answer.write(b);
			}
			return answer.toString("UTF-8");
		} finally {
			socket.close();
		}
	}

	/**
	 * An error object that writes its first two parameters, joined by "|", into the CODE_TEXT of
	 * tcp.callback's row. The asserts show they are the exception message and class name.
	 */
	private static final String ERROR_OBJECT = "Object[] p = Instance.getCurrent().getObjectExecutionContext().getParams();"
			+ "instance.getPalioConnector().write(\"update P_OBJECTS set CODE_TEXT = ? where CODE = 'tcp.callback'\", new Object[] { p[0] + \"|\" + p[1] });";

	@Test
	public void answersEachConnectionWithWhatTheCallbackLeft() throws Exception {
		instance = TestServer.enter();
		// The request reaches the callback as a byte[] in parameter 0. A String TCPAnswer is sent
		// as text ("first" gives "got first"), and a byte[] one as its bytes ("bytes" gives "ok").
		TestObjects.put(instance, -401, "tcp.callback",
				"byte[] in = (byte[])Instance.getCurrent().getObjectExecutionContext().getParams()[0];"
				+ "String s = new String(in);"
				+ "if (s.equals(\"bytes\")) Palio.setParam(\"TCPAnswer\", new byte[] { 'o', 'k' }); else Palio.setParam(\"TCPAnswer\", \"got \" + s);");
		assertEquals("got first", exchange(7070, "first"));
		assertEquals("got second", exchange(7070, "second"));
		assertEquals("ok", exchange(7070, "bytes"));
	}

	@Test
	public void aConnectionThatSendsNothingIsClosed() throws Exception {
		instance = TestServer.enter();
		// A client that closes its output at once must see the server close too. The 5 s read
		// timeout turns a hang into a failure instead of a blocked test.
		Socket left = new Socket("localhost", 7070);
		left.shutdownOutput();
		left.setSoTimeout(5000);
		assertEquals(-1, left.getInputStream().read());
		left.close();

		Properties props = new Properties();
		props.setProperty("port", "7071");
		props.setProperty("callbackObjectCode", "tcp.callback");
		props.setProperty("errorObjectCode", "tcp.error");
		props.setProperty("timeout", "500");
		SimpleTCPListener listener = new SimpleTCPListener("quiet", instance, props);
		try {
			// This client neither sends nor closes its output, so only the listener's timeout
			// setting can close the connection. The 5 s socket timeout bounds the wait.
			Socket quiet = new Socket("localhost", 7071);
			quiet.setSoTimeout(5000);
			assertEquals(-1, quiet.getInputStream().read());
			quiet.close();
		} finally {
			listener.close();
		}
	}

	@Test
	public void aThrowingCallbackRunsTheErrorObjectByCodeAndById() throws Exception {
		instance = TestServer.enter();
		// The callback throws and sets no TCPAnswer, so the reply below is empty and the error
		// object found by code tcp.error runs.
		TestObjects.put(instance, -401, "tcp.callback", "if (instance != null) throw new IllegalArgumentException(\"bad input\");");
		TestObjects.put(instance, -402, "tcp.error", ERROR_OBJECT);
		assertEquals("", exchange(7070, "x"));
		Object[] row = instance.getPalioConnector().readLine("select CODE_TEXT from P_OBJECTS where CODE = 'tcp.callback'", null, null);
		assertEquals("bad input|java.lang.IllegalArgumentException", row[0]);

		// tcp.error is removed and the new error object has a different code. A record in row -401
		// therefore shows that both objects were found by their ids from the properties.
		TestObjects.put(instance, -401, "tcp.callback", "if (instance != null) throw new IllegalStateException(\"by id\");");
		TestObjects.remove(instance, "tcp.error");
		TestObjects.put(instance, -403, "tcptest.error", ERROR_OBJECT);
		Properties props = new Properties();
		props.setProperty("port", "7071");
		props.setProperty("callbackObjectId", "-401");
		props.setProperty("errorObjectId", "-403");
		SimpleTCPListener listener = new SimpleTCPListener("byid", instance, props);
		try {
			exchange(7071, "y");
		} finally {
			listener.close();
		}
		// The error object updates the row with code tcp.callback, which is object -401.
		row = instance.getPalioConnector().readLine("select CODE_TEXT from P_OBJECTS where ID = -401", null, null);
		assertEquals("by id|java.lang.IllegalStateException", row[0]);
	}
}
