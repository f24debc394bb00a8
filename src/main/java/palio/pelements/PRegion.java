package palio.pelements;

/**
 * A Region of the server's data. Nothing in the server reads its members.
 */
public class PRegion {
}
