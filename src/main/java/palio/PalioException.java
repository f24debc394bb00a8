package palio;

/**
 * General checked exception of the server.
 */
public class PalioException extends Exception {

	public PalioException(String message) {
		super(message);
	}

	public PalioException(Throwable cause) {
		super(cause);
	}

	public PalioException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Returns the given exception itself when it already is a PalioException, otherwise wraps it.
	 */
	public static PalioException putException(Throwable ex) {
		return ex instanceof PalioException ? (PalioException)ex : new PalioException(ex);
	}
}
