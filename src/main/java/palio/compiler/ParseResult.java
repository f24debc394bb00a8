package palio.compiler;

/**
 * What a language made of a piece of text, and the offset just after that piece.
 */
public class ParseResult {
	public Object result;
	public int end;

	public ParseResult(Object result, int end) {
		this.result = result;
		this.end = end;
	}
}
