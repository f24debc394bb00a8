package palio.compiler.parser;

import java.util.LinkedList;

import palio.PalioException;
import palio.compiler.ParseResult;

/**
 * Base of the languages that turn an object's text into runnable code. The base knows no
 * constructs of its own: parseExecutable gives null, so a language's scanner keeps the text as it
 * is.
 */
public class PalioLanguage {
	/**
	 * The result of a construct that was used up while parsing and runs nothing.
	 */
	public static final Object PREPROCESSOR = new Object();

	public ParseResult parseExecutable(String exp, int start, char escapeChar) throws PalioException {
		return null;
	}

	public ParseResult parseGetter(String exp, int start) throws PalioException {
		return null;
	}

	/**
	 * Wraps what a construct made into runnable code: a list of one part.
	 */
	protected ParseResult createGenericExecutable(ParseResult parsed) throws PalioException {
		if (parsed == null) {
			return null;
		}
		LinkedList code = new LinkedList();
		code.add(parsed.result);
		return new ParseResult(code, parsed.end);
	}
}
