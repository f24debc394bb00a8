/*
 * Holds one table of the schema model: its columns keyed by name in declaration order, plus keys
 * that span several columns. Columns come in through addColumn or its two variants, which also
 * mark the new column's own primary or foreign key. Generators then read the columns and keys back
 * to write DDL.
 */
package palio.connectors.schema;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A table: its columns in the order they were declared, and its keys over several columns.
 */
public class Table {
	private final String name;
	/**
	 * Keyed by column name; a second column of the same name replaces the first but keeps its
	 * position.
	 */
	private final Map<String, TableColumn> columns = new LinkedHashMap<String, TableColumn>();
	private final List<MultiColumnConstraint> uniqueMultiKeys = new ArrayList<MultiColumnConstraint>();
	/**
	 * Null unless the primary key spans several columns; a single-column primary key is kept on
	 * the column itself.
	 */
	private MultiColumnConstraint primaryMultiKey;

	/**
	 * Package-private, so tables come from DatabaseSchema.createTable, which also registers them
	 * by name.
	 */
	Table(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Map<String, TableColumn> getColumns() {
		return columns;
	}

	public List<MultiColumnConstraint> getUniqueMultiKeys() {
		return uniqueMultiKeys;
	}

	public MultiColumnConstraint getPrimaryMultiKey() {
		return primaryMultiKey;
	}

	public void setPrimaryMultiKey(MultiColumnConstraint primaryMultiKey) {
		this.primaryMultiKey = primaryMultiKey;
	}

	public Table addColumn(String columnName, TableColumnDataType dataType, boolean notNull, Object defaultValue) {
		columns.put(columnName, new TableColumn(columnName, dataType, notNull, defaultValue));
		return this;
	}

	/** a not null column that is the table's primary key */
	public Table addPrimaryColumn(String columnName, TableColumnDataType dataType, String pkConstraintName) {
		addColumn(columnName, dataType, true, null);
		columns.get(columnName).setPrimaryKeyConstraintName(pkConstraintName);
		return this;
	}

	/** a column referring to refTable.refColumn */
	public Table addForeignColumn(String columnName, TableColumnDataType dataType, String fkConstraintName, String refTable,
			String refColumn, boolean notNull, boolean deleteCascade) {
		addColumn(columnName, dataType, notNull, null);
		columns.get(columnName).setForeignKey(fkConstraintName, refTable, refColumn, deleteCascade);
		return this;
	}
}
