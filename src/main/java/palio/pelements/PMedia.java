package palio.pelements;

/**
 * A Media of the server's data. The slice reads none of its members.
 */
public class PMedia {
}
