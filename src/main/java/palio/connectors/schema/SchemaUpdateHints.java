package palio.connectors.schema;

/**
 * Hints for updating a schema from an older version. The modules here give none.
 */
public class SchemaUpdateHints {
}
