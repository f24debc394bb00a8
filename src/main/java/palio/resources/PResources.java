package palio.resources;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Texts of the server's messages, from the bundle palio/resources/messages.
 */
public class PResources {
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("palio.resources.messages");

	/**
	 * The text of the key with the arguments put in its {0}, {1}... places.
	 */
	public static String get(String key, Object... args) {
		String text = BUNDLE.getString(key);
		return args.length == 0 ? text : MessageFormat.format(text, args);
	}
}
