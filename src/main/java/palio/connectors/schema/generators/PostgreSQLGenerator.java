/*
 * Turns the portable schema model into PostgreSQL DDL. resolveDBType maps each TableColumnDataType
 * to a column type with an optional default, and createTable, alterTableAddColumn and
 * alterTableAlterColumn build on it. Every change method here only adds text to the batch.
 * scanDatabase reads just table and sequence names from information_schema for the connection's
 * current schema, without columns or keys.
 */
package palio.connectors.schema.generators;

import palio.PalioException;
import palio.connectors.SQLConnector;
import palio.connectors.schema.ConstraintType;
import palio.connectors.schema.DatabaseSchema;
import palio.connectors.schema.MultiColumnConstraint;
import palio.connectors.schema.SQLBatch;
import palio.connectors.schema.Table;
import palio.connectors.schema.TableColumn;
import palio.connectors.schema.TableColumnDataType;

/**
 * SQL generator for PostgreSQL.
 */
public class PostgreSQLGenerator extends AbstractSQLGenerator {

	/**
	 * Binary data is bytea; whole numbers up to 19 digits are bigint. Defaults are SQL literals.
	 */
	private void resolveDBType(StringBuilder buf, TableColumnDataType dataType, Object defaultValue) {
		switch (dataType.getDataType()) {
			case BINARY_VARIABLE:
			case BINARY_LARGE:
				buf.append("bytea");
				break;
			// Booleans become char(1) holding 'Y' or 'N'; only the local defaultValue is
			// rewritten, so the caller's object is left as it was.
			case BOOLEAN:
				buf.append("char(1)");
				if (defaultValue != null) {
					defaultValue = Boolean.TRUE.equals(defaultValue) ? "'Y'" : "'N'";
				}
				break;
			case DATE:
				buf.append("timestamp");
				break;
			case NUMBER:
				// An unknown size or scale gives plain numeric, and whole numbers of up to 19
				// digits are written as bigint. For example, n(10) gives bigint, n(10,2) gives
				// numeric(10,2) and n(25) gives numeric(25,0).
				if (dataType.getSize() == Integer.MAX_VALUE || dataType.getScale() == Integer.MAX_VALUE) {
					buf.append("numeric");
				} else if (dataType.getScale() == 0 && dataType.getSize() <= 19) {
					buf.append("bigint");
				} else {
					buf.append("numeric(").append(dataType.getSize()).append(',').append(dataType.getScale()).append(')');
				}
				break;
			case TEXT_FIXED:
				buf.append("char(").append(dataType.getSize()).append(')');
				break;
			case TEXT_LARGE:
				buf.append("text");
				break;
			case TEXT_VARIABLE:
				buf.append("varchar(").append(dataType.getSize()).append(')');
				break;
		}
		// The default is appended by its string form. For example, a v(10) column with the default
		// "'x'" yields "varchar(10) default 'x'".
		if (defaultValue != null) {
			buf.append(" default ").append(defaultValue);
		}
	}

	@Override
	public void createTable(SQLBatch sqls, Table table) {
		StringBuilder query = new StringBuilder(1024);
		query.append("create table ").append(table.getName()).append(" (");
		// Each column becomes a line such as "ID bigint not null constraint PK_T primary key,",
		// with its single-column keys inline.
		for (TableColumn col : table.getColumns().values()) {
			query.append("\n\t").append(col.getName()).append(' ');
			resolveDBType(query, col.getDataType(), col.getDefaultValue());
			if (col.isNotNull()) {
				query.append(" not null");
			}
			if (col.getPrimaryKeyConstraintName() != null) {
				query.append(" constraint ").append(col.getPrimaryKeyConstraintName()).append(" primary key");
			}
			if (col.getUniqueKeyConstraintName() != null) {
				query.append(" constraint ").append(col.getUniqueKeyConstraintName()).append(" unique");
			}
			if (col.getForeignKeyConstraintName() != null) {
				query.append(" constraint ").append(col.getForeignKeyConstraintName())
						.append(" references ").append(col.getReferenceTarget().getSQL());
			}
			query.append(',');
		}
		// Keys over several columns follow the columns as table constraints, for example
		// "constraint PK_T primary key (A,B),".
		if (table.getPrimaryMultiKey() != null) {
			query.append("\n\tconstraint ").append(table.getPrimaryMultiKey().getConstraintName())
					.append(" primary key (").append(table.getPrimaryMultiKey().getColumnsSQL()).append("),");
		}
		for (MultiColumnConstraint key : table.getUniqueMultiKeys()) {
			query.append("\n\tconstraint ").append(key.getConstraintName()).append(" unique (").append(key.getColumnsSQL()).append("),");
		}
		// Every column and key line ends with a comma, so cutting the last character removes the
		// trailing one before the closing parenthesis.
		query.setLength(query.length() - 1);
		query.append("\n)");
		sqls.add(query.toString());
	}

	@Override
	public void createSequence(SQLBatch sqls, String name) {
		// Sequences start at 1 and use PostgreSQL's default increment of 1.
		sqls.add("create sequence " + name + " start with 1");
	}

	@Override
	public void alterTableAddKey(SQLBatch sqls, String table, ConstraintType constraintType, String constraintName, String columns,
			String additional) {
		// For table T, PrimaryKey, PK_T and "A,B", this gives "alter table T add constraint PK_T
		// primary key (A,B)". For ForeingKey, additional (such as "U(ID)") follows "references";
		// for other types it is ignored.
		sqls.add("alter table " + table + " add constraint " + constraintName + constraintType.getValue() + " (" + columns + ")"
				+ (constraintType == ConstraintType.ForeingKey ? " references " + additional : ""));
	}

	@Override
	public void alterTableDropKey(SQLBatch sqls, String table, ConstraintType constraintType, String constraintName) {
		// PostgreSQL drops a constraint of any kind by name, so constraintType is not needed here.
		sqls.add("alter table " + table + " drop constraint " + constraintName);
	}

	@Override
	public void alterTableAddColumn(SQLBatch sqls, String table, String column, TableColumnDataType dataType, Object defaultValue,
			boolean notNull) {
		StringBuilder query = new StringBuilder(256).append("alter table ").append(table).append(" add column ").append(column).append(' ');
		resolveDBType(query, dataType, defaultValue);
		if (notNull) {
			query.append(" not null");
		}
		sqls.add(query.toString());
	}

	@Override
	public void alterTableAlterColumn(SQLBatch sqls, String table, String column, TableColumnDataType dataType, Object defaultValue,
			boolean changeNotNull, boolean shouldBeNotNull) {
		if (dataType != null) {
			StringBuilder query = new StringBuilder(256).append("alter table ").append(table).append(" alter column ").append(column)
					.append(" type ");
			// The default is left out here because "alter column ... type" takes no default
			// clause; the next statement sets or drops it.
			resolveDBType(query, dataType, null);
			sqls.add(query.toString());
			// A type change always rewrites the default too: a null defaultValue drops any
			// existing default.
			sqls.add("alter table " + table + " alter column " + column
					+ (defaultValue != null ? " set default " + defaultValue : " drop default"));
		}
		// Also runs when dataType is null, so nullability can change on its own.
		if (changeNotNull) {
			alterTableSetNotNull(sqls, table, column, dataType, defaultValue, shouldBeNotNull);
		}
	}

	@Override
	public void alterTableSetNotNull(SQLBatch sqls, String table, String column, TableColumnDataType currentDataType,
			Object currentDefaultValue, boolean notNull) {
		// Only the flag matters here; PostgreSQL does not need the current type or default.
		sqls.add("alter table " + table + " alter column " + column + (notNull ? " set not null" : " drop not null"));
	}

	@Override
	public void dropSequence(SQLBatch sqls, String sequenceToDrop) {
		sqls.add("drop sequence " + sequenceToDrop);
	}

	@Override
	public void dropTable(SQLBatch sqls, String tableToDrop) {
		sqls.add("drop table " + tableToDrop);
	}

	/**
	 * The tables and sequences of the connection's current schema.
	 */
	@Override
	public DatabaseSchema scanDatabase(SQLConnector connector, SQLScannerFilter filter) throws PalioException {
		DatabaseSchema target = new DatabaseSchema();
		// Only base tables are read, so views are left out.
		DatabaseScanningSupport.scanTables(connector, target,
				"select table_name from information_schema.tables where table_schema = current_schema() and table_type = 'BASE TABLE'", filter);
		DatabaseScanningSupport.scanSequences(connector, target,
				"select sequence_name from information_schema.sequences where sequence_schema = current_schema()", filter);
		return target;
	}
}
