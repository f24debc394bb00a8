package palio.connectors.schema;

/**
 * Tables and sequences of a schema.
 */
public class DatabaseSchema {
}
