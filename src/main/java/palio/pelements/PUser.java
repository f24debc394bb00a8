package palio.pelements;

/**
 * A User of the server's data. Nothing in the server reads its members.
 */
public class PUser {
}
