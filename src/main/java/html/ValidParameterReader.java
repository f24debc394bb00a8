package html;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads request parameters; an empty one counts as absent.
 */
public class ValidParameterReader {

	public static String getParameter(HttpServletRequest request, String name) {
		String value = request.getParameter(name);
		return value == null || value.length() == 0 ? null : value;
	}
}
