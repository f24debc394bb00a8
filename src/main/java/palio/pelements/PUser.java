package palio.pelements;

/**
 * A User of the server's data. The slice reads none of its members.
 */
public class PUser {
}
