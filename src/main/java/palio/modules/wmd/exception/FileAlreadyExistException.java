package palio.modules.wmd.exception;

import palio.PalioException;

/**
 * Carries both the clashing file name and the directory id.
 */
public class FileAlreadyExistException extends PalioException {

	/** Komunikat błędu */
	public static String MESSAGE = "File Aready Exist Exception. File '{0}' in dir {1}.";

	/** Identyfikator serialziacji */
	private static final long serialVersionUID = 1L;

	/** Nazwa pliku */
	private String name;
	
	/** ID katalogu, w którym znajduje się plik */
	private Long dirId;
	
	/**
	 * Tworzy instancję wyjątku
	 * @param name nazwa pliku
	 * @param dirId identyfikator katalogu zawierającego plik
	 */
	public FileAlreadyExistException( String name, Long dirId )
	{
		// Both arguments must be non-null. Replacement is literal and in order, so a name "a{1}"
		// with dirId 5 reads "File 'a5' in dir 5."
		super ( MESSAGE.replace("{0}", name).replace("{1}", dirId.toString()) );
		this.name = name;
		this.dirId = dirId;
	}
	
	/**
	 * Getter zwraca nazwę pliku
	 * @return nazwa pliku
	 */
	public String getName()
	{
		return this.name;
	}
	
	/**
	 * Getter zwraca identyfikator katalogu na serwerze
	 * @return identyfikator katalogu na serwerze
	 */
	public Long getDirId()
	{
		return this.dirId;
	}
	
}
