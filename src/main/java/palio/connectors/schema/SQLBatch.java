/*
 * Keeps SQL statements in the order added and runs them in that order, each through the
 * connector's write with no parameters; a statement that throws stops the rest.
 */
package palio.connectors.schema;

import java.util.ArrayList;
import java.util.List;

import palio.PalioException;
import palio.connectors.SQLPalioConnector;

/**
 * SQL statements to run in order.
 */
public class SQLBatch {
	private final List<String> statements = new ArrayList<String>();

	public void add(String sql) {
		statements.add(sql);
	}

	public List<String> getStatements() {
		return statements;
	}

	public void execute(SQLPalioConnector connector) throws PalioException {
		for (String sql : statements) {
			connector.write(sql, null);
		}
	}
}
