package palio.pelements;

/**
 * A Priv of the server's data. Nothing in the server reads its members.
 */
public class PPriv {
}
