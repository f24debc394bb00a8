package palio.pelements;

/**
 * A MimeType of the server's data. Nothing in the server reads its members.
 */
public class PMimeType {
}
