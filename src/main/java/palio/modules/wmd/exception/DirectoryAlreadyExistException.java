package palio.modules.wmd.exception;

import palio.PalioException;

/**
 * Thrown when a directory name is already taken; MESSAGE is read at construction, so reassigning
 * it changes later messages.
 */
public class DirectoryAlreadyExistException extends PalioException {

	/** Komunikat błędu */
	public static String MESSAGE = "Directory Already Exist Exception. Directory name '{0}'.";

	/** Identyfikator serializacji */
	private static final long serialVersionUID = 1L;

	/** Nazwa istniejącego katalogu */
	private String name;
	
	/**
	 * Tworzy instancję wyjątku
	 * @param name nazwa istniejącego katalogu
	 */
	public DirectoryAlreadyExistException( String name )
	{
		// A null name throws NullPointerException here.
		super ( MESSAGE.replace("{0}", name) );
		this.name = name; 
	}
	
	/**
	 * Getter zwraca nazwe katalogu
	 * @return nazwa katalogu
	 */
	public String getName()
	{
		return this.name;
	}

}
