package palio.pelements;

/**
 * A TreeType of the server's data. The slice reads none of its members.
 */
public class PTreeType {
}
