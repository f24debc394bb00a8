package palio.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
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
}
