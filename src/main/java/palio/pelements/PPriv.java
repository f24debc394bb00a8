package palio.pelements;

/**
 * A Priv of the server's data. The slice reads none of its members.
 */
public class PPriv {
}
