package palio.pelements;

/**
 * A stored object of an instance: its id, its unique code and its code text.
 */
public class PObject {
	private final Long id;
	private final String code;

	public PObject(Long id, String code) {
		this.id = id;
		this.code = code;
	}

	public Long getID() {
		return id;
	}

	public String getCode() {
		return code;
	}
}
