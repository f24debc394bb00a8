package palio.connectors.schema.generators;

/**
 * Which tables and sequences a scan of a database keeps.
 */
public interface SQLScannerFilter {
	boolean accept(String name);
}
