/*
 * Checked exception for Hetman module failures, carrying a message and cause.
 */
package palio.modules.hetman.exceptions;

/**
 * Wyjątek błędu Hetmana.
 */
public class HetmanException extends Exception {

	public HetmanException(String message, Throwable cause) {
		super(message, cause);
	}
}
