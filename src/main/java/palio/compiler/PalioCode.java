package palio.compiler;

import palio.PalioException;

/**
 * A piece of compiled code run for each row a connector reads.
 */
public interface PalioCode {
	void execute() throws PalioException;
}
