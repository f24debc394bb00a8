/*
 * Exception for an invalid destination, carrying only the fixed MESSAGE text, with no cause and no
 * details about the target.
 */
package palio.modules.wmd.exception;

import palio.PalioException;

public class InvalidDestinationException extends PalioException {

	/** Komunikat błędu */
	public static String MESSAGE = "Invalid Destination Exception";
	
	/** Identyfikator serializacji */
	private static final long serialVersionUID = 1L;
	
	public InvalidDestinationException()
	{
		super( MESSAGE );
	}

}
