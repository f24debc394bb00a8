/*
 * Stand-in for the designer server framework's logger (outside code that cannot be had): the
 * framework logs through java.util.logging under the name given.
 */
package torn.omea.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class OmeaLogger {
	/** the loggers given, kept with what was set on them */
	private static final Map<String, Logger> loggers = new ConcurrentHashMap<String, Logger>();

	public static Logger getLogger(String name) {
		return loggers.computeIfAbsent(name, Logger::getLogger);
	}
}
