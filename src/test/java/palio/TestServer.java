package palio;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts the web application once per test run in Jetty on port 18080, as mvn jetty:run does:
 * its start servlet starts the instances of the shipped settings (base/palio.properties) on the
 * database that .ci/database prepares.
 */
public class TestServer {
	public static final String URL = "http://localhost:18080";
	private static Server jetty;

	public static synchronized Instance start() throws Exception {
		if (jetty == null) {
			jetty = new Server(18080);
			WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
			webapp.setParentLoaderPriority(true);
			jetty.setHandler(webapp);
			jetty.start();
		} else if (PalioServer.getInstance("main") == null) {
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

	/** settings of another instance on the same database, with the modules given */
	public static java.util.Properties settings(String modules) {
		java.util.Properties settings = new java.util.Properties();
		settings.setProperty("palio.url", "jdbc:postgresql://localhost:5432/palio");
		settings.setProperty("palio.user", "palio");
		settings.setProperty("palio.password", "palio");
		settings.setProperty("modules", modules);
		return settings;
	}

	public static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	public static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		in.close();
		return out.toByteArray();
	}

	/** the connection of a GET of a path of the server */
	public static HttpURLConnection get(String path) throws Exception {
		return (HttpURLConnection)new URL(URL + path).openConnection();
	}
}
