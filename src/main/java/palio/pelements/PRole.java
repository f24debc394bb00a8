package palio.pelements;

/**
 * A Role of the server's data. The slice reads none of its members.
 */
public class PRole {
}
