package palio;

import java.io.File;
import java.nio.file.Files;

/**
 * Starts the server once per test run, as the start servlet does, from the shipped settings
 * (base/palio.properties) on the database that .ci/database prepares.
 */
public class TestServer {

	public static synchronized Instance start() throws Exception {
		if (PalioServer.getInstance("main") == null) {
			PalioServer.start();
		}
		return PalioServer.getInstance("main");
	}

	/**
	 * Starts the server and gives this thread a context of its instance.
	 */
	public static Instance enter() throws Exception {
		Instance instance = start();
		Instance.setCurrent(new Current(instance));
		return instance;
	}

	public static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}
}
