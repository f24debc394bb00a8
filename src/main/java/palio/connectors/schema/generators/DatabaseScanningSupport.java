/*
 * Fills a DatabaseSchema from catalog queries that a generator passes in. Tables must be scanned
 * first, because the key scans look up each row's table in the target and skip rows whose table is
 * missing, including tables the filter left out. For each key row, further queries for its columns
 * run from inside the outer read. Single-column keys are set on the column, and wider ones become
 * MultiColumnConstraint entries on the table.
 */
package palio.connectors.schema.generators;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import palio.PalioException;
import palio.connectors.SQLConnectable;
import palio.connectors.SQLConnector;
import palio.connectors.schema.DatabaseSchema;
import palio.connectors.schema.MultiColumnConstraint;
import palio.connectors.schema.Table;
import palio.connectors.schema.TableColumn;

/**
 * Reads a schema from catalog queries. Names are upper-cased; rows of tables the target does not
 * hold are passed over. Key queries give (constraint name, table name, ...) and the column
 * queries take the constraint name and give (column name, table name).
 */
public class DatabaseScanningSupport {

	/** tables: (table name) */
	public static void scanTables(SQLConnector connector, DatabaseSchema target, String tablesSql, SQLScannerFilter filter)
			throws PalioException {
		// createTable gets the upper-cased name, so the schema's map keys are upper case.
		scanNames(connector, tablesSql, filter, target::createTable);
	}

	/** sequences: (sequence name) */
	public static void scanSequences(SQLConnector connector, DatabaseSchema target, String sequencesSql, SQLScannerFilter filter)
			throws PalioException {
		scanNames(connector, sequencesSql, filter, target::createSequence);
	}

	private static void scanNames(SQLConnector connector, String sql, final SQLScannerFilter filter, final Consumer<String> create)
			throws PalioException {
		connector.fastRead(new SQLConnectable.QueryReader() {
			public void read(Object[] row) {
				// The name is upper-cased before the filter sees it, so a filter must compare
				// against upper-case names; a null filter keeps every name.
				String name = ((String)row[0]).toUpperCase();
				if (filter == null || filter.accept(name)) {
					create.accept(name);
				}
			}
		}, sql);
	}

	public static void scanPrimaryKeys(SQLConnector connector, DatabaseSchema target, String keysSql, String columnsOfConstraintSql)
			throws PalioException {
		scanKeys(connector, target, keysSql, columnsOfConstraintSql, true);
	}

	public static void scanUniqueKeys(SQLConnector connector, DatabaseSchema target, String keysSql, String columnsOfConstraintSql)
			throws PalioException {
		scanKeys(connector, target, keysSql, columnsOfConstraintSql, false);
	}

	private static void scanKeys(final SQLConnector connector, final DatabaseSchema target, String keysSql, final String columnsSql,
			final boolean primary) throws PalioException {
		connector.fastRead(new SQLConnectable.QueryReader() {
			public void read(Object[] row) throws PalioException {
				String constraint = ((String)row[0]).toUpperCase();
				// Upper-cased to match the keys that scanTables stored.
				Table table = target.getTables().get(((String)row[1]).toUpperCase());
				if (table == null) {
					return;
				}
				List<String> columns = columnsOf(connector, columnsSql, constraint, table.getName());
				// A one-column key is marked on that column, where createTable writes it inline;
				// any other column count becomes a table-level key.
				if (columns.size() == 1) {
					TableColumn column = table.getColumns().get(columns.get(0));
					if (primary) {
						column.setPrimaryKeyConstraintName(constraint);
					} else {
						column.setUniqueKeyConstraintName(constraint);
					}
				} else if (primary) {
					table.setPrimaryMultiKey(new MultiColumnConstraint(constraint, columns));
				} else {
					table.getUniqueMultiKeys().add(new MultiColumnConstraint(constraint, columns));
				}
			}
		}, keysSql);
	}

	/**
	 * Foreign keys: (constraint name, table name, name of the referred key, delete rule); a
	 * delete rule equal to cascadeRule makes the reference delete in cascade.
	 */
	public static void scanForeignKeys(final SQLConnector connector, final DatabaseSchema target, String fkSql, final String columnsSql,
			final String refColumnsSql, final String cascadeRule) throws PalioException {
		connector.fastRead(new SQLConnectable.QueryReader() {
			public void read(Object[] row) throws PalioException {
				String constraint = ((String)row[0]).toUpperCase();
				Table table = target.getTables().get(((String)row[1]).toUpperCase());
				if (table == null) {
					return;
				}
				final List<String> columns = columnsOf(connector, columnsSql, constraint, table.getName());
				final List<String[]> referred = new ArrayList<String[]>();
				// Bound to row[2], the name of the referred key; each row of this query gives
				// (column, table), so index 1 below is the referred table and index 0 its column.
				connector.fastRead(new SQLConnectable.QueryReader() {
					public void read(Object[] ref) {
						referred.add(new String[] { ((String)ref[0]).toUpperCase(), ((String)ref[1]).toUpperCase() });
					}
				}, refColumnsSql, row[2]);
				// Only a single column referring to a single column is recorded, and other foreign
				// keys are passed over. If cascadeRule is "CASCADE" and row[3] is "CASCADE", the
				// reference deletes in cascade.
				if (columns.size() == 1 && referred.size() == 1) {
					table.getColumns().get(columns.get(0)).setForeignKey(constraint, referred.get(0)[1], referred.get(0)[0],
							cascadeRule.equals(row[3]));
				}
			}
		}, fkSql);
	}

	private static List<String> columnsOf(SQLConnector connector, String columnsSql, String constraint, final String tableName)
			throws PalioException {
		final List<String> columns = new ArrayList<String>();
		// The upper-cased constraint name is bound as the query's only parameter.
		connector.fastRead(new SQLConnectable.QueryReader() {
			public void read(Object[] row) {
				// A query that returns only the column name keeps every row. One that also returns
				// a table name keeps only rows of this table, ignoring case, so rows of other
				// tables that share the constraint name are dropped.
				if (row.length < 2 || tableName.equalsIgnoreCase((String)row[1])) {
					columns.add(((String)row[0]).toUpperCase());
				}
			}
		}, columnsSql, constraint);
		return columns;
	}
}
