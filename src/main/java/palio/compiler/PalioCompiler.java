package palio.compiler;

import java.util.LinkedList;

import palio.PalioException;

/**
 * Runs compiled code: a list of parts, each a MethodCaller to call, a nested list, or text.
 */
public class PalioCompiler {

	/**
	 * The text the parts gave, in order, or null when they gave none.
	 */
	public static String execute(LinkedList code) throws PalioException {
		StringBuilder out = new StringBuilder();
		for (Object part : code) {
			Object result = part;
			if (part instanceof MethodCaller) {
				result = ((MethodCaller)part).call();
			} else if (part instanceof LinkedList) {
				result = execute((LinkedList)part);
			}
			if (result != null) {
				out.append(result);
			}
		}
		return out.length() == 0 ? null : out.toString();
	}
}
