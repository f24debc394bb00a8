package palio.pelements;

import java.util.LinkedList;

import palio.Current;
import palio.Instance;
import palio.ObjectExecutionContext;
import palio.PalioException;
import palio.compiler.PalioCompiler;
import palio.compiler.ParseResult;
import palio.compiler.parser.JavaPalioLanguage;

/**
 * A stored object of an instance: its id, its unique code and its code text, one Java fragment
 * compiled at the first run.
 */
public class PObject {
	private final Instance instance;
	private final Long id;
	private final String code;
	private final String text;
	private LinkedList compiled;

	public PObject(Instance instance, Long id, String code, String text) {
		this.instance = instance;
		this.id = id;
		this.code = code;
		this.text = text;
	}

	public Long getID() {
		return id;
	}

	public String getCode() {
		return code;
	}

	public String getText() {
		return text;
	}

	private synchronized LinkedList getCompiled() throws PalioException {
		if (compiled == null) {
			ParseResult parsed = new JavaPalioLanguage().parseExecutable(text != null ? text : "", 0, '\0');
			if (parsed == null) {
				throw new PalioException("Object " + code + ": unterminated string in its code");
			}
			compiled = (LinkedList)parsed.result;
		}
		return compiled;
	}

	/**
	 * Runs the object with its params on this thread's context (made for the run if the thread has
	 * none) and gives the text it produced, or null.
	 */
	public Object execute(Object[] params) throws PalioException {
		Current current = Instance.getCurrent();
		final boolean own = current == null;
		if (own) {
			current = new Current(instance);
			Instance.setCurrent(current);
		}
		current.pushObject(new ObjectExecutionContext(this, params));
		try {
			return PalioCompiler.execute(getCompiled());
		} finally {
			current.popObject();
			if (own) {
				Instance.setCurrent(null);
			}
		}
	}
}
