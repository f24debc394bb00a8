package palio.compiler;

/**
 * Scanning helpers of the languages.
 */
public class PalioCompilerUtils {

	/**
	 * The index of the quote that closes the string literal opened at quoteIndex, or -1 when the
	 * text ends first. A backslash escapes the character after it.
	 */
	public static int endOfString(String exp, int quoteIndex) {
		final char quote = exp.charAt(quoteIndex);
		for (int i = quoteIndex + 1; i < exp.length(); ++i) {
			char c = exp.charAt(i);
			if (c == '\\') {
				++i;
			} else if (c == quote) {
				return i;
			}
		}
		return -1;
	}
}
