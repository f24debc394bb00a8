package palio.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;

/**
 * The server's settings: the base directory (system property palio.baseDir, "base" by default)
 * and the settings file palio.properties in it.
 */
public class PalioConfig {
	public static final String SETTINGS_FILE = "palio.properties";

	private static Properties settings;

	public static String getBaseDir() {
		return System.getProperty("palio.baseDir", "base");
	}

	/**
	 * Read once, at the first call.
	 */
	public static synchronized Properties getSettings() throws IOException {
		if (settings == null) {
			Properties loaded = new Properties();
			InputStream in = new FileInputStream(new File(getBaseDir(), SETTINGS_FILE));
			try {
				loaded.load(in);
			} finally {
				in.close();
			}
			settings = loaded;
		}
		return settings;
	}

	public static String getCharset() {
		try {
			return getSettings().getProperty("charset", "UTF-8");
		} catch (IOException ex) {
			return "UTF-8";
		}
	}

	/**
	 * The class path for javac: the JVM's, and that of the class loaders the server runs in (the
	 * web application's, under a servlet container).
	 */
	public static String getClasspath() {
		StringBuilder path = new StringBuilder(System.getProperty("java.class.path"));
		for (ClassLoader loader = PalioConfig.class.getClassLoader(); loader != null; loader = loader.getParent()) {
			if (loader instanceof URLClassLoader) {
				for (URL url : ((URLClassLoader)loader).getURLs()) {
					if ("file".equals(url.getProtocol())) {
						try {
							path.append(File.pathSeparator).append(new File(url.toURI()).getPath());
						} catch (java.net.URISyntaxException ignore) {
							// not a path
						}
					}
				}
			}
		}
		return path.toString();
	}
}
