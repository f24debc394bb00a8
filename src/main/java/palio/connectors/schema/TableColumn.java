/*
 * Describes one column: its portable type, nullability and default, and the names of the keys it
 * forms alone, each null when absent. A foreign key also carries a ReferenceTarget, which
 * setForeignKey sets together with the constraint name. Generators write a constraint clause for
 * each name that is not null.
 */
package palio.connectors.schema;

/**
 * A column of a table, with the keys it is part of alone.
 */
public class TableColumn {

	/**
	 * What a foreign key column refers to.
	 */
	public static class ReferenceTarget {
		private final String table;
		private final String column;
		private final boolean deleteCascade;

		ReferenceTarget(String table, String column, boolean deleteCascade) {
			this.table = table;
			this.column = column;
			this.deleteCascade = deleteCascade;
		}

		public String getTable() {
			return table;
		}

		public String getColumn() {
			return column;
		}

		/** the SQL after "references" */
		public String getSQL() {
			// For table ORDERS and column ID with cascade on, this gives "ORDERS(ID) on delete
			// cascade".
			return table + "(" + column + ")" + (deleteCascade ? " on delete cascade" : "");
		}
	}

	private final String name;
	private final TableColumnDataType dataType;
	private final boolean notNull;
	/**
	 * The PostgreSQL generator writes this after "default" exactly as it stands, so a text default
	 * must already carry its quotes.
	 */
	private final Object defaultValue;
	private String primaryKeyConstraintName;
	private String uniqueKeyConstraintName;
	private String foreignKeyConstraintName;
	private ReferenceTarget referenceTarget;
	private String indexName;

	TableColumn(String name, TableColumnDataType dataType, boolean notNull, Object defaultValue) {
		this.name = name;
		this.dataType = dataType;
		this.notNull = notNull;
		this.defaultValue = defaultValue;
	}

	public String getName() {
		return name;
	}

	public TableColumnDataType getDataType() {
		return dataType;
	}

	public boolean isNotNull() {
		return notNull;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	public String getPrimaryKeyConstraintName() {
		return primaryKeyConstraintName;
	}

	public void setPrimaryKeyConstraintName(String primaryKeyConstraintName) {
		this.primaryKeyConstraintName = primaryKeyConstraintName;
	}

	public String getUniqueKeyConstraintName() {
		return uniqueKeyConstraintName;
	}

	public void setUniqueKeyConstraintName(String uniqueKeyConstraintName) {
		this.uniqueKeyConstraintName = uniqueKeyConstraintName;
	}

	public String getForeignKeyConstraintName() {
		return foreignKeyConstraintName;
	}

	public ReferenceTarget getReferenceTarget() {
		return referenceTarget;
	}

	/**
	 * The constraint name and the target are set only here and together, so a column with a
	 * foreign key name always has a target to write after "references".
	 */
	public void setForeignKey(String constraintName, String refTable, String refColumn, boolean deleteCascade) {
		this.foreignKeyConstraintName = constraintName;
		this.referenceTarget = new ReferenceTarget(refTable, refColumn, deleteCascade);
	}

	public void setIndexName(String indexName) {
		this.indexName = indexName;
	}
}
