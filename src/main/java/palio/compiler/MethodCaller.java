package palio.compiler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import palio.ErrorFormatter;
import palio.Logger;
import palio.PalioException;

/**
 * A compiled piece of code: a method called on its target. An error of the call is logged and
 * becomes the HTML error text of the result, unless the thread enabled try handling: then it goes
 * up to the caller (listeners and the scheduler catch it themselves).
 */
public class MethodCaller {
	private static final ThreadLocal<Boolean> tryHandling = new ThreadLocal<Boolean>();

	private final Object target;
	private final Method method;
	private final Object[] args;
	private final int sourceOffset;

	public MethodCaller(Object target, Method method, Object[] args, int sourceOffset) {
		this.target = target;
		this.method = method;
		this.args = args;
		this.sourceOffset = sourceOffset;
	}

	public static void enableTryHandling() {
		tryHandling.set(Boolean.TRUE);
	}

	public Object call() throws PalioException {
		try {
			return method.invoke(target, args);
		} catch (IllegalAccessException ex) {
			throw new PalioException(ex);
		} catch (InvocationTargetException ex) {
			Throwable cause = ex.getCause();
			if (Boolean.TRUE.equals(tryHandling.get())) {
				if (cause instanceof PalioException) {
					throw (PalioException)cause;
				}
				if (cause instanceof RuntimeException) {
					throw (RuntimeException)cause;
				}
				if (cause instanceof Error) {
					throw (Error)cause;
				}
				throw new PalioException(cause);
			}
			String message = "Error in code at offset " + sourceOffset;
			Logger.error(message, cause);
			StringWriter text = new StringWriter();
			try {
				ErrorFormatter.HTML_STYLE.writeError(new PrintWriter(text), message, cause);
			} catch (java.io.IOException ignore) {
				// not from a StringWriter
			}
			return text.toString();
		}
	}
}
