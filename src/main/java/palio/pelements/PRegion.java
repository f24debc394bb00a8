package palio.pelements;

/**
 * A Region of the server's data. The slice reads none of its members.
 */
public class PRegion {
}
