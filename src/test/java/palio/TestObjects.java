package palio;

/**
 * Stored objects that the tests put in P_OBJECTS and take away.
 */
public class TestObjects {

	public static void put(Instance instance, long id, String code, String text) throws Exception {
		remove(instance, code);
		instance.getPalioConnector().write("insert into P_OBJECTS (ID, CODE, CODE_TEXT) values (?, ?, ?)", new Object[] { id, code, text });
	}

	public static void remove(Instance instance, String code) throws Exception {
		instance.getPalioConnector().write("delete from P_OBJECTS where CODE = ?", new Object[] { code });
	}
}
