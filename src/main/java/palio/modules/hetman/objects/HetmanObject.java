package palio.modules.hetman.objects;

import palio.Instance;
import palio.PalioException;
import palio.modules.hetman.exceptions.HetmanException;
import palio.modules.hetman.exceptions.NoSuchObjectException;
import palio.pelements.PObject;

/**
 * A stored object of a process: the one of the code given, or of the process's default code.
 */
public abstract class HetmanObject {
	private final palio.modules.hetman.Process process;
	private final String palioObjectCode;

	public HetmanObject(palio.modules.hetman.Process process, String palioObjectCode) {
		this.process = process;
		this.palioObjectCode = palioObjectCode;
	}

	public palio.modules.hetman.Process getProcess() {
		return process;
	}

	protected abstract String getDefaultPalioObjectCode();

	public String getPalioObjectCode() {
		return palioObjectCode != null ? palioObjectCode : getDefaultPalioObjectCode();
	}

	/**
	 * Runs the object of the current instance with the process instance id and the arguments as
	 * its params.
	 */
	public void execute(Object instanceId, Object... args) throws PalioException, HetmanException {
		PObject object = Instance.getCurrent().getInstance().getObject(getPalioObjectCode());
		if (object == null) {
			throw new NoSuchObjectException(getPalioObjectCode());
		}
		Object[] params = new Object[args.length + 1];
		params[0] = instanceId;
		System.arraycopy(args, 0, params, 1, args.length);
		object.execute(params);
	}
}
