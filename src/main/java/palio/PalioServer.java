package palio;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import palio.config.PalioConfig;
import palio.modules.Page;

/**
 * The server: the start servlet (load-on-startup in web.xml) reads the settings file and starts
 * each instance it names in "instances". Mapped at /media/*, it serves media URLs.
 */
public class PalioServer extends HttpServlet {
	private static final Map<String, Instance> instances = new ConcurrentHashMap<String, Instance>();
	private static String contextPath = "/";

	public void init() throws ServletException {
		Logger.setContext(getServletContext());
		contextPath = getServletContext().getContextPath() + "/";
		try {
			start();
		} catch (IOException ex) {
			throw new ServletException("Cannot read settings " + PalioConfig.getBaseDir() + "/" + PalioConfig.SETTINGS_FILE, ex);
		}
	}

	/**
	 * Serves the media URLs of Page.mediaURL.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Page.serveMedia(request, response);
	}

	public void destroy() {
		stop();
	}

	/**
	 * Starts every instance of the settings; one that fails is logged and left out.
	 */
	public static void start() throws IOException {
		Properties settings = PalioConfig.getSettings();
		Logger.getLogsDirectory().mkdirs();
		Logger.startExternalLoggers();
		Page.loadMedia();
		for (String name : settings.getProperty("instances", "").split(",")) {
			name = name.trim();
			if (name.length() == 0) {
				continue;
			}
			Properties instanceSettings = new Properties();
			for (String key : settings.stringPropertyNames()) {
				if (key.startsWith(name + ".")) {
					instanceSettings.setProperty(key.substring(name.length() + 1), settings.getProperty(key));
				}
			}
			Instance instance = new Instance(name, instanceSettings);
			try {
				instance.start();
				instances.put(name, instance);
			} catch (Throwable ex) {
				Logger.fatal("Instance " + name + " not started", ex);
				instance.stop();
			}
		}
	}

	public static void stop() {
		for (Instance instance : instances.values()) {
			instance.stop();
		}
		instances.clear();
	}

	public static Instance getInstance(String name) {
		return instances.get(name);
	}

	public static String getContextPath() {
		return contextPath;
	}

	public static String getSpecificationVersion() {
		String version = PalioServer.class.getPackage().getSpecificationVersion();
		return version != null ? version : "1.0";
	}

	/**
	 * Calls the target's method every interval in the instance's context.
	 */
	public static void registerMethod(Object target, String methodName, Instance instance, int interval) {
		new GroupThread(methodName + " " + target, interval, interval).registerMethod(target, methodName, instance);
	}
}
