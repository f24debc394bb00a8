package palio.pelements;

/**
 * A TreeType of the server's data. Nothing in the server reads its members.
 */
public class PTreeType {
}
