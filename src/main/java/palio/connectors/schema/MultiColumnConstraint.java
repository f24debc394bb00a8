package palio.connectors.schema;

import java.util.ArrayList;
import java.util.List;

/**
 * A key over several columns.
 */
public class MultiColumnConstraint {
	private final String constraintName;
	private final List<String> columns;

	public MultiColumnConstraint(String constraintName, List<String> columns) {
		this.constraintName = constraintName;
		this.columns = new ArrayList<String>(columns);
	}

	public String getConstraintName() {
		return constraintName;
	}

	public List<String> getColumns() {
		return columns;
	}

	/** the columns as SQL lists them: "a,b" */
	public String getColumnsSQL() {
		return String.join(",", columns);
	}

	/**
	 * True when both keys are over the same columns, whatever their order and case.
	 */
	public boolean isCompatibleWith(MultiColumnConstraint other) {
		if (columns.size() != other.columns.size()) {
			return false;
		}
		for (String column : columns) {
			boolean found = false;
			for (String otherColumn : other.columns) {
				found |= column.equalsIgnoreCase(otherColumn);
			}
			if (!found) {
				return false;
			}
		}
		return true;
	}
}
