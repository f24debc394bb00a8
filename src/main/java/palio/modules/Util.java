package palio.modules;

import java.util.List;

/**
 * Helpers for the rows that modules give.
 */
public class Util {

	/**
	 * The first row holding the value, looking into nested rows too, or null.
	 */
	public static Object[] deepFind(List<Object[]> rows, String value) {
		for (Object[] row : rows) {
			if (contains(row, value)) {
				return row;
			}
		}
		return null;
	}

	private static boolean contains(Object[] row, String value) {
		for (Object cell : row) {
			if (value.equals(cell) || cell instanceof Object[] && contains((Object[])cell, value)) {
				return true;
			}
		}
		return false;
	}
}
