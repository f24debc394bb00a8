package palio.connectors.schema;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Tables and sequences of a schema, in the order they were declared.
 */
public class DatabaseSchema {
	private final Map<String, Table> tables = new LinkedHashMap<String, Table>();
	private final List<String> sequences = new ArrayList<String>();

	public Map<String, Table> getTables() {
		return tables;
	}

	public List<String> getSequences() {
		return sequences;
	}

	public Table createTable(String name) {
		Table table = new Table(name);
		tables.put(name, table);
		return table;
	}

	public void createSequence(String name) {
		sequences.add(name);
	}

	/**
	 * Checks, once all tables are declared, that each foreign column refers to a declared column.
	 */
	public void updateReferences() {
		for (Table table : tables.values()) {
			for (TableColumn column : table.getColumns().values()) {
				TableColumn.ReferenceTarget target = column.getReferenceTarget();
				if (target != null && (!tables.containsKey(target.getTable())
						|| !tables.get(target.getTable()).getColumns().containsKey(target.getColumn()))) {
					throw new IllegalStateException(table.getName() + "." + column.getName() + " refers to unknown " + target.getSQL());
				}
			}
		}
	}
}
