package palio;

import palio.pelements.PObject;

/**
 * The stored object running on the current thread, with its params.
 */
public class ObjectExecutionContext {
	private final PObject object;
	private final Object[] params;

	public ObjectExecutionContext(PObject object, Object[] params) {
		this.object = object;
		this.params = params;
	}

	public PObject getObject() {
		return object;
	}

	public String getCode() {
		return object.getCode();
	}

	public Long getID() {
		return object.getID();
	}

	public Object[] getParams() {
		return params;
	}
}
