package palio.pelements;

/**
 * A Role of the server's data. Nothing in the server reads its members.
 */
public class PRole {
}
