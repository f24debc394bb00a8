package palio.connectors;

/**
 * A connector to an SQL database.
 */
public interface SQLConnector extends SQLConnectable {
}
