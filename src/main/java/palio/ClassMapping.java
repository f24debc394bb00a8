package palio;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The Java classes of the type names objects use.
 */
public class ClassMapping {
	private static final Map<String, Class<?>> classes = new HashMap<String, Class<?>>();

	static {
		for (Class<?> c : new Class<?>[] { Long.class, String.class, Date.class, Boolean.class, Double.class, BigDecimal.class, Object.class, byte[].class }) {
			classes.put(c.getSimpleName(), c);
		}
	}

	/**
	 * The class of the name, or null if it is not a known type name.
	 */
	public static Class<?> palioToJavaClass(String name) {
		return classes.get(name);
	}
}
