package palio.pelements;

/**
 * A Page of the server's data. The slice reads none of its members.
 */
public class PPage {
}
