package palio.modules;

import palio.Current;
import palio.Instance;

/**
 * Values that a running object leaves for its caller, kept in the thread's context.
 */
public class Palio {

	public static Object getParam(String name) {
		Current current = Instance.getCurrent();
		return current != null ? current.getParams().get(name) : null;
	}

	public static void setParam(String name, Object value) {
		Instance.getCurrent().getParams().put(name, value);
	}
}
