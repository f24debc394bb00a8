package palio.connectors.schema;

/**
 * Kinds of keys; the value is their SQL after "add constraint &lt;name&gt;".
 */
public enum ConstraintType {
	PrimaryKey(" primary key"), UniqueKey(" unique"), ForeingKey(" foreign key");

	private final String value;

	private ConstraintType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
