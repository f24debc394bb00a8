package palio.services.designer;

import torn.omea.framework.core.std.SimplePool;

/**
 * The pools of the designer's metadata.
 */
public class PalioMetaData {
	private static final SimplePool TASKS = new SimplePool("tasks");

	public static SimplePool tasks() {
		return TASKS;
	}
}
