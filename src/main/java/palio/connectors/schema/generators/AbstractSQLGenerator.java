/*
 * Base of per-database generators that turn schema changes into DDL text. The change methods take
 * an SQLBatch to add statements to, and the caller runs the batch later. scanDatabase goes the
 * other way, building a DatabaseSchema from the catalog. Subclasses supply the dialect; only
 * dropping a column is written here.
 */
package palio.connectors.schema.generators;

import palio.PalioException;
import palio.connectors.SQLConnector;
import palio.connectors.schema.ConstraintType;
import palio.connectors.schema.DatabaseSchema;
import palio.connectors.schema.SQLBatch;
import palio.connectors.schema.Table;
import palio.connectors.schema.TableColumnDataType;

/**
 * Writes the DDL of one database for the schema model, and reads a schema back from the
 * database's catalog.
 */
public abstract class AbstractSQLGenerator {

	/**
	 * An index a table needs after it is created.
	 */
	protected static class TableIndex {
		public final String name;
		/**
		 * The indexed columns as one SQL list, such as "A,B".
		 */
		public final String columns;
		public final boolean unique;

		public TableIndex(String name, String columns, boolean unique) {
			this.name = name;
			this.columns = columns;
			this.unique = unique;
		}
	}

	public abstract void createTable(SQLBatch sqls, Table table);

	public abstract void createSequence(SQLBatch sqls, String name);

	/**
	 * As the PostgreSQL generator reads them, columns is an SQL list such as "A,B", and additional
	 * is used only for ForeingKey, as the text after "references".
	 */
	public abstract void alterTableAddKey(SQLBatch sqls, String table, ConstraintType constraintType, String constraintName,
			String columns, String additional);

	public abstract void alterTableDropKey(SQLBatch sqls, String table, ConstraintType constraintType, String constraintName);

	public abstract void alterTableAddColumn(SQLBatch sqls, String table, String column, TableColumnDataType dataType,
			Object defaultValue, boolean notNull);

	public abstract void alterTableAlterColumn(SQLBatch sqls, String table, String column, TableColumnDataType dataType,
			Object defaultValue, boolean changeNotNull, boolean shouldBeNotNull);

	public abstract void alterTableSetNotNull(SQLBatch sqls, String table, String column, TableColumnDataType currentDataType,
			Object currentDefaultValue, boolean notNull);

	/**
	 * Shared by subclasses that do not override it; like the other change methods, it only adds
	 * the statement to the batch.
	 */
	public void alterTableDropColumn(SQLBatch sqls, String table, String column) {
		sqls.add("alter table " + table + " drop column " + column);
	}

	public abstract void dropSequence(SQLBatch sqls, String sequenceToDrop);

	public abstract void dropTable(SQLBatch sqls, String tableToDrop);

	/**
	 * The tables, columns, keys and sequences the database has, names upper-cased.
	 */
	public abstract DatabaseSchema scanDatabase(SQLConnector connector, SQLScannerFilter filter) throws PalioException;
}
