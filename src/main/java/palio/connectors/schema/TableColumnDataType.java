package palio.connectors.schema;

/**
 * The type of a column, independent of the database: its kind, size and scale.
 * Integer.MAX_VALUE is an unknown size or scale.
 */
public class TableColumnDataType {

	public enum DataType {
		BINARY_VARIABLE, BINARY_LARGE, BOOLEAN, DATE, NUMBER, TEXT_FIXED, TEXT_LARGE, TEXT_VARIABLE
	}

	private final DataType dataType;
	private final int size;
	private final int scale;

	private TableColumnDataType(DataType dataType, int size, int scale) {
		this.dataType = dataType;
		this.size = size;
		this.scale = scale;
	}

	public DataType getDataType() {
		return dataType;
	}

	public int getSize() {
		return size;
	}

	public int getScale() {
		return scale;
	}

	/** a number of size digits, none after the point */
	public static TableColumnDataType n(int size) {
		return new TableColumnDataType(DataType.NUMBER, size, 0);
	}

	public static TableColumnDataType n(int size, int scale) {
		return new TableColumnDataType(DataType.NUMBER, size, scale);
	}

	/** text of variable length, at most size */
	public static TableColumnDataType v(int size) {
		return new TableColumnDataType(DataType.TEXT_VARIABLE, size, 0);
	}

	/** text of fixed length */
	public static TableColumnDataType c(int size) {
		return new TableColumnDataType(DataType.TEXT_FIXED, size, 0);
	}

	/** date and time */
	public static TableColumnDataType d() {
		return new TableColumnDataType(DataType.DATE, Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	public static TableColumnDataType clob() {
		return new TableColumnDataType(DataType.TEXT_LARGE, Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	public static TableColumnDataType blob() {
		return new TableColumnDataType(DataType.BINARY_LARGE, Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	/** bytes of variable length, at most size */
	public static TableColumnDataType r(int size) {
		return new TableColumnDataType(DataType.BINARY_VARIABLE, size, 0);
	}
}
