/*
 * Stand-in for the designer server framework's logger (outside code that cannot be had): the
 * framework logs through java.util.logging under the name given.
 */
package torn.omea.utils;

import java.util.logging.Logger;

public class OmeaLogger {

	public static Logger getLogger(String name) {
		return Logger.getLogger(name);
	}
}
