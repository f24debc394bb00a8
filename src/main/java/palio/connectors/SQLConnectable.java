package palio.connectors;

import palio.PalioException;

/**
 * A source of SQL rows.
 */
public interface SQLConnectable {

	/**
	 * Takes the rows of a query one at a time.
	 */
	public interface QueryReader {
		void read(Object[] row) throws PalioException;
	}

	int fastRead(QueryReader reader, String selectQuery, Object... params) throws PalioException;
}
