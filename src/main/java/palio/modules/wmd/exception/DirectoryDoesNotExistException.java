package palio.modules.wmd.exception;

import palio.PalioException;

/**
 * Carries the id of the directory that was not found.
 */
public class DirectoryDoesNotExistException extends PalioException {

	/** Komunikat błędu */
	public static String MESSAGE = "Directory Does Not Exist Exception. Directory {0}.";

	/** Identyfikator serialziacji */
	private static final long serialVersionUID = 1L;
	
	/** Identyfikator nieistniejącego katalogu */
	private Long dirId;
	
	/**
	 * Tworzy instancję wyjątku
	 * @param dirId identyfikator  katalogu
	 */
	public DirectoryDoesNotExistException( Long dirId )
	{
		// A null dirId throws NullPointerException here, before the exception exists.
		super ( MESSAGE.replace("{0}", dirId.toString()) );
		this.dirId = dirId;
	}
	
	/**
	 * Getter zwraca identyfikator katalogu
	 * @return identyfikator katalogu
	 */
	public Long getDirId()
	{
		return this.dirId;
	}

}
