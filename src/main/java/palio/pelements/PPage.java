package palio.pelements;

/**
 * A Page of the server's data. Nothing in the server reads its members.
 */
public class PPage {
}
