package palio.pelements;

/**
 * A MimeType of the server's data. The slice reads none of its members.
 */
public class PMimeType {
}
