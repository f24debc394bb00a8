/*
 * Accepts each TCP connection on its own thread, reads the bytes the client has sent in its first
 * burst, and passes them as a byte array to a Palio object chosen by id or by code in the
 * listener's properties. After that object runs, a TCPAnswer parameter, if set, is written back to
 * the client. Any failure instead runs a configured error object with the message and exception
 * class name, and the socket is closed in every case.
 */
package palio.listeners;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Properties;

import palio.Current;
import palio.Instance;
import palio.Logger;
import palio.PalioException;
import palio.compiler.MethodCaller;
import palio.modules.Palio;

public class SimpleTCPListener extends TCPListener {
	private Long callbackObjectId;
	private Long errorObjectId;
	private String callbackObjectCode;
	private String errorObjectCode;

	public SimpleTCPListener(String name, Instance instance, Properties properties ) throws IOException {
		super(name, instance, properties);
		// An id property takes precedence: the matching code is read only when the id is absent,
		// so the code field stays null whenever an id was given.
		String object = properties.getProperty("callbackObjectId");
		if (object != null) {
			callbackObjectId = Long.valueOf(object);
		} else {
			callbackObjectCode = properties.getProperty("callbackObjectCode");
		}
		object = properties.getProperty("errorObjectId");
		if (object != null) {
			errorObjectId = Long.valueOf(object);
		} else {
			errorObjectCode = properties.getProperty("errorObjectCode");
		}

	}

	@Override
	protected void createConnection(final Socket socket) {
		new Thread("evvoTix - Simple TCP Listener") {

			@Override
			public void run() {
				try {
					// A client that sends nothing within the timeout (ms, 60 s unless set) is closed.
					socket.setSoTimeout(Integer.parseInt(properties.getProperty("timeout", "60000")));
					BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
					// Waits for the first bytes; a client that leaves without sending is closed.
					in.mark(1);
					if (in.read() == -1) {
						return;
					}
					in.reset();
					// The array holds only the bytes readable without blocking at this moment, so
					// with 5 bytes waiting the callback receives exactly 5 bytes, even if more
					// arrive later.
					final byte[] inBuf = new byte[in.available()];
					in.read(inBuf);

					if (callbackObjectId != null) {
						runObject(callbackObjectId, new Object[] { inBuf });
					} else {
						runObject(callbackObjectCode, new Object[] { inBuf });
					}

					// The reply is looked up as the TCPAnswer parameter after the callback has
					// run; null means nothing is written back.
					Object answer = Palio.getParam("TCPAnswer");
					if (answer != null) {
						final BufferedOutputStream out = new BufferedOutputStream(socket.getOutputStream());
						// A byte[] answer is sent unchanged; any other object is sent as its
						// toString encoded in the platform default charset.
						if (answer instanceof byte[])
							out.write((byte[]) answer);
						else
							out.write(answer.toString().getBytes());
						try {
							// Closing flushes the buffered reply; a failure here is ignored
							// because the socket is closed in finally anyway.
							out.close();
						} catch (Throwable t) {
						}
					}

				} catch (Throwable t) {
					// The error object receives the message, which may be null, and the class
					// name; a read timeout arrives here as SocketTimeoutException.
					try {
						if (errorObjectId != null) {
							runObject(errorObjectId, new Object[]{t.getMessage(), t.getClass().getName()});
						} else {
							runObject(errorObjectCode, new Object[]{t.getMessage(), t.getClass().getName()});
						}
					} catch (PalioException e) {
						Logger.getLogger(instance, "TCPListener_" + port).error("PalioException in error object " + errorObjectId + ": " + e.getMessage());
					}
				} finally {
					try {
						socket.close();
					} catch (Throwable t) {
					}
				}
			}
		}.start();
	}

	private void runObject(Long objectId, Object[] params) throws PalioException {
		// On a thread with no current context yet, one is created for this instance and try
		// handling is enabled before the object runs; a later error call on the same thread reuses
		// it.
		if (Instance.getCurrent()==null) {
			Instance.setCurrent(new Current(instance)); // no current context on this thread yet, create one
			MethodCaller.enableTryHandling();
		}
		
		instance.getObject(objectId).execute(params);
	}

	/**
	 * Same as the id variant, but looks the object up by its code.
	 */
	private void runObject(String objectCode, Object[] params) throws PalioException {
		if (Instance.getCurrent()==null) {
			Instance.setCurrent(new Current(instance)); // no current context on this thread yet, create one
			MethodCaller.enableTryHandling();
		}
		instance.getObject(objectCode).execute(params);
	}
}
