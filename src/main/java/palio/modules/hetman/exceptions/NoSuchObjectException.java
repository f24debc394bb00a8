package palio.modules.hetman.exceptions;

/**
 * The instance has no stored object of the code.
 */
public class NoSuchObjectException extends HetmanException {
	private final String objectCode;

	public NoSuchObjectException(String objectCode) {
		super("No such object: " + objectCode, null);
		this.objectCode = objectCode;
	}

	public String getObjectCode() {
		return objectCode;
	}
}
