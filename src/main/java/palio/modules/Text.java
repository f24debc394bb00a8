package palio.modules;

/**
 * Text helpers for objects and modules.
 */
public class Text {

	/** the text with &amp;, &lt;, &gt; and quotes written as HTML entities */
	public static String toHTML(String text) {
		if (text == null) {
			return null;
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	/** every occurrence of from replaced by to */
	public static String replace(String text, String from, String to) {
		return text == null ? null : text.replace(from, to);
	}

	/** the index of the last occurrence, or -1 */
	public static Long lastIndexOf(String text, String part) {
		return (long)text.lastIndexOf(part);
	}

	public static String subString(String text, Long from, Long to) {
		return text.substring(from.intValue(), to.intValue());
	}

	public static String subString(String text, Long from) {
		return text.substring(from.intValue());
	}
}
