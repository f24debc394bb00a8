package palio.pelements;

/**
 * A Media of the server's data. Nothing in the server reads its members.
 */
public class PMedia {
}
