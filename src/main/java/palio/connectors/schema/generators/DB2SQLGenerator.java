/*
 * Emits DB2 SQL statements into an SQLBatch for creating and altering tables, sequences, keys and
 * indexes, and reads an existing schema back from the SYSCAT catalog views. resolveDBType renders
 * column types as DB2 text, and resolvePalioType maps catalog type names back to column types.
 * Every alter operation except adding a unique key queues a reorg through sysproc.admin_cmd after
 * its statements. Unique keys exist only as unique indexes, both when they are created and when
 * they are dropped. scanDatabase fills in tables, then columns, then keys, then indexes, because
 * each step looks up tables and columns found by an earlier step.
 */
package palio.connectors.schema.generators;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import palio.PalioException;
import palio.connectors.SQLConnectable;
import palio.connectors.SQLConnector;
import palio.connectors.schema.ConstraintType;
import palio.connectors.schema.DatabaseSchema;
import palio.connectors.schema.MultiColumnConstraint;
import palio.connectors.schema.SQLBatch;
import palio.connectors.schema.Table;
import palio.connectors.schema.TableColumn;
import palio.connectors.schema.TableColumnDataType;

/**
 * Generator SQL dla bazy danych DB2
 */
public class DB2SQLGenerator extends AbstractSQLGenerator {
	
	private final boolean DB2TabLenExt;

	public DB2SQLGenerator(boolean DB2TabLenExt, boolean utf8DB) {
		super();
		this.DB2TabLenExt = DB2TabLenExt;
		this.utf8DB = utf8DB;
	}
	
	/**
	 * When true, createTable appends ccsid unicode to the end of every create table statement.
	 */
	private final boolean utf8DB;

	/**
	 * Appends the DB2 type text, followed by a " default" clause when a default is given; the
	 * value is appended as is, with no quoting. Defaults are ignored for blob, timestamp and clob
	 * columns.
	 */
	private void resolveDBType(StringBuilder buf, TableColumnDataType dataType,
			Object defaultValue) {
		switch (dataType.getDataType()) {
		case BINARY_VARIABLE:
			buf.append("blob(").append(dataType.getSize()).append(')');
			if (defaultValue != null) {
				buf.append(" default ").append(defaultValue);
			}
			break;
		case BINARY_LARGE:
			buf.append("blob");
			break;
		// Booleans are stored as one character, with a true default written as 'Y' and any other
		// non-null default written as 'N'.
		case BOOLEAN:
			buf.append("char(1)");
			if (defaultValue != null) {
				if (Boolean.TRUE.equals(defaultValue)) {
					buf.append(" default 'Y'");
				} else {
					buf.append(" default 'N'");
				}
			}
			break;
		case DATE:
			buf.append("timestamp");
			break;
		case NUMBER:
			// A size or scale of Integer.MAX_VALUE means unbounded, which gives a bare decimal;
			// size 19 with scale 0 gives decimal(19), and size 10 with scale 2 gives
			// decimal(10,2).
			if (dataType.getSize() == Integer.MAX_VALUE
					|| dataType.getScale() == Integer.MAX_VALUE) {
				buf.append("decimal");
			} else if (dataType.getScale() == 0) {
				buf.append("decimal(").append(dataType.getSize()).append(')');
			} else {
				buf.append("decimal(").append(dataType.getSize()).append(',')
						.append(dataType.getScale()).append(')');
			}
			if (defaultValue != null) {
				buf.append(" default ").append(defaultValue);
			}
			break;
		case TEXT_FIXED:
			buf.append("char(").append(dataType.getSize()).append(')');
			if (defaultValue != null) {
				buf.append(" default ").append(defaultValue);
			}
			break;
		case TEXT_LARGE:
			buf.append("clob");
			break;
		case TEXT_VARIABLE:
			buf.append("varchar(").append(dataType.getSize()).append(')');
			if (defaultValue != null) {
				buf.append(" default ").append(defaultValue);
			}
			break;
		}
	}

	/**
	 * Maps a DB2 catalog type name, compared in lower case, to a column type, passing length and
	 * scale through unchanged; an unknown name yields null, which scanTableColumns turns into an
	 * exception.
	 */
	private TableColumnDataType resolvePalioType(String type, int length,
			int scale) {
		type = type.toLowerCase();
		// This is a prefix match, so any type name beginning with varchar is accepted, while every
		// other branch needs an exact name.
		if (type.startsWith("varchar")) {
			return TableColumnDataType.v(length);
		} else if (type.equals("decimal")) {
			return TableColumnDataType.n(length, scale);
		} else if (type.equals("character")) {
			return TableColumnDataType.c(length);
		} else if (type.equals("timestamp")) {
			// Both timestamp and date map to the same type, so a date column reads back as the
			// type that createTable writes as timestamp.
			return TableColumnDataType.d();
		} else if (type.equals("date")) {
			return TableColumnDataType.d();
		} else if (type.equals("clob")) {
			return TableColumnDataType.clob();
		} else if (type.equals("blob")) {
			return TableColumnDataType.blob();
		} else if (type.equals("raw")) {
			return TableColumnDataType.r(length);
		}
		return null;
	}

	/**
	 * Builds a single create table statement with primary, unique and foreign constraints written
	 * inline, then queues one create unique index statement for each primary or unique column and
	 * for each multi-column unique key.
	 */
	@Override
	public void createTable(SQLBatch sqls, Table table) {
		StringBuilder query = new StringBuilder(1024);
		// Collects the indexes while the columns are written, because they can only be queued
		// after the create table statement is in the batch.
		List<TableIndex> indexes = new LinkedList<TableIndex>();
		query.append("create table ").append(table.getName()).append(" (");
		for (TableColumn col : table.getColumns().values()) {
			query.append("\n\t").append(col.getName()).append(' ');
			resolveDBType(query, col.getDataType(), col.getDefaultValue());
			if (col.isNotNull()) {
				query.append(" not null");
			}
			if (col.getPrimaryKeyConstraintName() != null) {
				query.append(" constraint ").append(
						col.getPrimaryKeyConstraintName()).append(
						" primary key");
				indexes.add(new TableIndex(col.getPrimaryKeyConstraintName(),
						col.getName(), true));
			}
			if (col.getUniqueKeyConstraintName() != null) {
				query.append(" constraint ").append(
						col.getUniqueKeyConstraintName()).append(" unique");

				indexes.add(new TableIndex(col.getUniqueKeyConstraintName(),
						col.getName(), true));
			}
			if (col.getForeignKeyConstraintName() != null) {
				query.append(" constraint ").append(
						col.getForeignKeyConstraintName());
				query.append(" references ").append(
						col.getReferenceTarget().getSQL());
			}
			// Every column ends with a comma, and the setLength below removes the last one before
			// the closing parenthesis.
			query.append(',');
		}
		query.setLength(query.length() - 1);
		query.append("\n)");
		if (this.utf8DB) {
			query.append(" ccsid unicode");
		}
		sqls.add(query.toString());
		query.setLength(0);
		// MAKE INDEXES
		for (TableIndex index : indexes) {
			this.createUniqueIndex(sqls, index.name, table.getName(),
					index.columns);
		}
		// Multi-column unique keys never appear in the create table statement; they exist only as
		// unique indexes.
		for (MultiColumnConstraint key : table.getUniqueMultiKeys()) {
			this.createUniqueIndex(sqls, key.getConstraintName(), table.getName(),
					key.getColumnsSQL());
		}
	}

	
	@Override
	public void createSequence(SQLBatch sqls, String name) {
		// Sequences always start at 1, and no other options are set.
		sqls.add("create sequence " + name + " start with 1");
	}

	
	/**
	 * DB2 may leave a table in reorg-pending state after some alter table changes; running reorg
	 * table through admin_cmd makes the table usable for the statements that follow.
	 */
	private void reorgTable(SQLBatch sqls, String table) {
		sqls.add("call sysproc.admin_cmd('reorg table " + table + "')");
	}

	
	/**
	 * A unique key becomes a unique index alone, with no alter table statement and no reorg. A
	 * primary key also gets a unique index of the same name, which is queued before the alter
	 * statement is added.
	 */
	@Override
	public void alterTableAddKey(SQLBatch sqls, String table, ConstraintType constraintType, String constraintName,
			String columns, String additional) {
		if (constraintType == ConstraintType.UniqueKey) {
			this.createUniqueIndex(sqls, constraintName, table, columns);
		} else {
			StringBuilder query = new StringBuilder(256);
			query.append("alter table ").append(table)
					.append(" add constraint ").append(constraintName);
			switch (constraintType) {
			case PrimaryKey:
				query.append(constraintType.getValue()).append('(').append(columns).append(')');
				this.createUniqueIndex(sqls, constraintName, table, columns);
				break;
			case ForeingKey:
				// additional is appended as the reference target text after references.
				query.append(" foreign key(").append(columns).append(") references ").append(additional);
				break;
			}
			sqls.add(query.toString());
			this.reorgTable(sqls, table);
		}
	}

	/**
	 * Drops a primary key without using its name, a foreign key by name, and a unique key as an
	 * index; each case is followed by a reorg.
	 */
	@Override
	public void alterTableDropKey(SQLBatch sqls, String table, ConstraintType constraintType, String constraintName) {
		StringBuilder query = new StringBuilder(128);
		query.append("alter table ").append(table);
		switch (constraintType) {
		case PrimaryKey:
			query.append(" drop primary key");
			break;
		case ForeingKey:
			query.append(" drop foreign key ").append(constraintName);
			break;
		case UniqueKey:
			// alterTableAddKey made the unique key as a unique index alone, so the index is dropped.
			query.setLength(0);
			query.append("drop index ").append(constraintName);
			break;
		}
		sqls.add(query.toString());
		this.reorgTable(sqls, table);
	}

	@Override
	public void alterTableAddColumn(SQLBatch sqls, String table, String column, TableColumnDataType dataType,
			Object defaultValue, boolean notNull) {
		StringBuilder query = new StringBuilder(256);
		query.append("alter table ").append(table).append(" add ").append(
				column).append(' ');
		resolveDBType(query, dataType, defaultValue);
		if (notNull) {
			query.append(" not null");
		}
		sqls.add(query.toString());
		this.reorgTable(sqls, table);
	}

	/**
	 * Queues up to three statements, in this order: the type change without a default, a separate
	 * set default, and a nullability change. A reorg is queued even when dataType is null and
	 * changeNotNull is false.
	 */
	@Override
	public void alterTableAlterColumn(SQLBatch sqls, String table, String column, 
			TableColumnDataType dataType, Object defaultValue, 
			boolean changeNotNull, boolean shouldBeNotNull) {
		StringBuilder query = new StringBuilder(256);
		if (dataType != null) {
			query.append("alter table ").append(table)
					.append(" alter column ").append(column).append(
							" set data type ");
			resolveDBType(query, dataType, null);
			sqls.add(query.toString());
			// A default is not part of the type, so it is set by a statement of its own.
			query.setLength(0);
			// Renders the type again, this time with its default, and keeps only the part from "
			// default " onward; for example, a decimal(10) with default 5 gives "alter table T
			// alter column C set default 5". Types that take no default produce no second
			// statement.
			resolveDBType(query, dataType, defaultValue);
			int defaultAt = query.indexOf(" default ");
			if (defaultAt >= 0) {
				sqls.add("alter table " + table + " alter column " + column + " set" + query.substring(defaultAt));
			}
		}
		if (changeNotNull) {
			query.setLength(0);
			query.append("alter table ").append(table)
					.append(" alter column ").append(column);
			if (shouldBeNotNull) {
				query.append(" set not null");
			} else {
				query.append(" drop not null");
			}
			sqls.add(query.toString());
		}
		this.reorgTable(sqls, table);
	}

	/**
	 * Only nullability changes; the current type and default are not used.
	 */
	@Override
	public void alterTableSetNotNull(SQLBatch sqls, String table, String column,
			TableColumnDataType currentDataType,
			Object currentDefaultValue, boolean notNull) {
		sqls.add("alter table " + table + " alter column " + column
				+ (notNull ? " set not null" : " drop not null"));
		this.reorgTable(sqls, table);
	}

	/**
	 * The base class builds the drop statement, and a reorg follows it.
	 */
	@Override
	public void alterTableDropColumn(SQLBatch sqls, String table, String column) {
		super.alterTableDropColumn(sqls, table, column);
		this.reorgTable(sqls, table);
	}

	@SuppressWarnings("javadoc")
	private void createUniqueIndex(SQLBatch sqls, String name, String tableName,
			String columns) {
		sqls.add("create unique index " + name + " on " + tableName + "("
				+ columns + ")");
	}

	@Override
	public void dropSequence(SQLBatch sqls, String sequenceToDrop) {
		sqls.add("drop sequence " + sequenceToDrop);
	}

	@Override
	public void dropTable(SQLBatch sqls, String tableToDrop) {
		sqls.add("drop table " + tableToDrop);
	}

	private static final String SELECT_TABLES = "select TABNAME from SYSCAT.TABLES where TYPE='T' AND OWNERTYPE='U'";
	/**
	 * scanTableColumns reads this row by position: 0 column, 1 table, 2 type name, 3 length, 4
	 * scale, 7 the NULLS flag and 8 the default; positions 5 and 6 repeat LENGTH and are not read.
	 */
	private static final String SELECT_COLUMNS = "SELECT COLNAME, TABNAME,TYPENAME,LENGTH,SCALE,LENGTH,LENGTH,NULLS,DEFAULT from SYSCAT.COLUMNS";
	private static final String SELECT_PRIMARY_KEYS = "select CONSTNAME, TABNAME from SYSCAT.TABCONST where TYPE='P'";
	private static final String SELECT_UNIQUE_KEYS = "select CONSTNAME, TABNAME from SYSCAT.TABCONST where TYPE='U'";
	private static final String SELECT_FOREIGN_KEYS = "select CONSTNAME, TABNAME, REFKEYNAME, DELETERULE from SYSCAT.REFERENCES";
	private static final String SELECT_COLUMNS_FOR_CONSTRAINT = "select COLNAME, TABNAME from SYSCAT.KEYCOLUSE where CONSTNAME = ?";
	/**
	 * In DB2, UNIQUERULE is D for an index that allows duplicates, and U or P for unique and
	 * primary indexes.
	 */
	private static final String SELECT_INDEXES = "select INDNAME, TABNAME, UNIQUERULE from SYSCAT.INDEXES";
	private static final String SELECT_COLUMNS_FOR_INDEX = "select COLNAME from SYSCAT.INDEXCOLUSE where INDNAME = ?";
	private static final String SELECT_SEQUENCES = "select SEQNAME from SYSCAT.SEQUENCES";

	/**
	 * Adds each catalog column to its table in target, skipping rows for tables that the table
	 * scan did not keep.
	 */
	private void scanTableColumns(final SQLConnector connector,
			final DatabaseSchema target) throws PalioException {
		connector.fastRead(new SQLConnectable.QueryReader() {
			// Turns a non-numeric length or scale into Integer.MAX_VALUE, which resolveDBType
			// later writes as a bare decimal.
			private int size(Object value) {
				return value instanceof Number ? ((Number) value).intValue()
						: Integer.MAX_VALUE;
			}

			public void read(Object[] row) throws PalioException {
				// Column and table names are upper-cased before the lookup, so target is expected
				// to be keyed in upper case.
				String columnName = ((String) row[0]).toUpperCase();
				String tableName = ((String) row[1]).toUpperCase();
				Table table = target.getTables().get(tableName);
				if (table == null) {
					return;
				}
				TableColumnDataType palioType = resolvePalioType((String) row[2],
						size(row[3]), size(row[4]));
				if (palioType == null) {
					throw new PalioException(
							"Live updated failed. Unrecognized column type of "
									+ table.getName() + "." + columnName + ": "
									+ row[2]);
				} else {
					// NULLS is Y for a nullable column, so the flag passed here is true only when
					// the column does not accept nulls; the default is kept as the catalog text.
					table.addColumn(columnName, palioType,
							!"Y".equals(row[7]), row[8]);
				}
			}
		}, SELECT_COLUMNS);
	}

	/**
	 * Order matters here: columns need the tables, the key scans need the columns, and the index
	 * pass below checks keys that were already recorded, so that an index backing a key is not
	 * added a second time.
	 */
	public DatabaseSchema scanDatabase(final SQLConnector connector,
			SQLScannerFilter filter) throws PalioException {
		final DatabaseSchema target = new DatabaseSchema();
		DatabaseScanningSupport.scanTables(connector, target,
				SELECT_TABLES, filter);
		scanTableColumns(connector, target);
		DatabaseScanningSupport.scanPrimaryKeys(connector, target,
				SELECT_PRIMARY_KEYS,
				SELECT_COLUMNS_FOR_CONSTRAINT);
		DatabaseScanningSupport.scanUniqueKeys(connector, target,
				SELECT_UNIQUE_KEYS,
				SELECT_COLUMNS_FOR_CONSTRAINT);
		DatabaseScanningSupport.scanForeignKeys(connector, target,
				SELECT_FOREIGN_KEYS,
				SELECT_COLUMNS_FOR_CONSTRAINT,
				SELECT_COLUMNS_FOR_CONSTRAINT, "C");

		// For each index on a known table, reads its columns with a nested query and records it
		// either on a single column or as a multi-column unique key.
		connector.fastRead(new SQLConnectable.QueryReader() {
			public void read(Object[] row) throws PalioException {
				final String indexName = ((String) row[0]).toUpperCase();
				String tableName = ((String) row[1]).toUpperCase();
				Table table = target.getTables().get(tableName);
				if (table == null) {
					return;
				}
				final List<String> columns = new ArrayList<String>(3);
				boolean unique = !"D".equalsIgnoreCase((String) row[2]);
				connector.fastRead(new SQLConnectable.QueryReader() {
					public void read(Object[] row) throws PalioException {
						columns.add(((String) row[0]).toUpperCase());
					}
				}, SELECT_COLUMNS_FOR_INDEX, indexName);
				// An index with no listed columns is skipped.
				if (columns.isEmpty()) {
					return;
				}
				if (columns.size() == 1) {
					TableColumn column = table.getColumns().get(
							columns.get(0));
					column.setIndexName(indexName);
					// A unique single-column index becomes the column's unique key only when the
					// column has no primary or unique key yet, so the index behind a primary key
					// does not also turn into a unique key.
					if (unique
							&& column.getPrimaryKeyConstraintName() == null
							&& column.getUniqueKeyConstraintName() == null) {
						column.setUniqueKeyConstraintName(indexName);
					}
				} else {
					// Non-unique multi-column indexes are not recorded. A unique one is added only
					// when no existing unique or primary multi-column key is compatible with it,
					// which avoids duplicating keys that the constraint scans already found.
					if (unique) {
						MultiColumnConstraint uniqueKeyExtractedFromIndex = new MultiColumnConstraint(indexName, columns);
						boolean foundCompatible = false;
						for (MultiColumnConstraint realUniqueKey: table.getUniqueMultiKeys()) {
							if (realUniqueKey.isCompatibleWith(uniqueKeyExtractedFromIndex)) {
								foundCompatible = true;
							}
						}
						if (table.getPrimaryMultiKey() != null && table.getPrimaryMultiKey().isCompatibleWith(uniqueKeyExtractedFromIndex)) {
							foundCompatible = true;
						}
						if (!foundCompatible) {
							table.getUniqueMultiKeys().add(uniqueKeyExtractedFromIndex);
						}
					}
				}
			}
		}, SELECT_INDEXES);

		// Sequences are read last; they depend on nothing else, and the same filter is applied to
		// them.
		DatabaseScanningSupport.scanSequences(connector, target,
				SELECT_SEQUENCES, filter);

		return target;
	}
}
