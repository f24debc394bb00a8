/*
 * Keeps a map from module name to module class, filled by registerModule. Instance first asks
 * getModuleName for the name a loaded class registered under; the lookup scans the entries and
 * compares class identity. It then calls createModule, which builds the module through its
 * (Instance, Properties) constructor.
 */
package palio;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import palio.modules.core.Module;

/**
 * Module classes by name. Each module class registers itself when it is loaded.
 */
public class ModuleManager {
	private static final Map<String, Class> modules = new ConcurrentHashMap<String, Class>();

	public static void registerModule(String name, Class moduleClass, int apiVersion) {
		modules.put(name, moduleClass);
	}

	/**
	 * The name the class registered under, or null.
	 */
	public static String getModuleName(Class moduleClass) {
		for (Map.Entry<String, Class> entry : modules.entrySet()) {
			if (entry.getValue() == moduleClass) {
				return entry.getKey();
			}
		}
		return null;
	}

	public static Module createModule(String name, Instance instance, Properties parameters) throws PalioException {
		Class moduleClass = modules.get(name);
		if (moduleClass == null) {
			throw new PalioException("No such module: " + name);
		}
		try {
			return (Module)moduleClass.getConstructor(Instance.class, Properties.class).newInstance(instance, parameters);
		} catch (java.lang.reflect.InvocationTargetException ex) {
			// A failure inside the constructor is unwrapped, so the caller gets the module's own
			// PalioException, or a new one wrapping the cause.
			throw PalioException.putException(ex.getCause());
		} catch (Exception ex) {
			throw new PalioException(ex);
		}
	}
}
