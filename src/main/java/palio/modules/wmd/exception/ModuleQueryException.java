package palio.modules.wmd.exception;

import palio.PalioException;

public class ModuleQueryException extends PalioException{

	/** Komunikat o błędzie */
	public static String MESSAGE = "Module Query Exception";
	
	/** Identyfikator serializacji */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Tworzy instancję wyjątku
	 */
	public ModuleQueryException()
	{
		super ( MESSAGE );
	}
	
	/**
	 * Tworzy instancję wyjątku
	 * @param e pierwotny wyjątek
	 */
	public ModuleQueryException( Exception e )
	{
		// Keeps the original exception as the cause, so its stack trace is not lost.
		super ( MESSAGE, e );
	}
}
