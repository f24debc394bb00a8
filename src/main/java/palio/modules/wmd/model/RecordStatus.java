/*
 * Entities persist the ordinal, so keep constant order matching each id.
 */
package palio.modules.wmd.model;

/**
 * Status logiczny katalogu / pliku
 */
public enum RecordStatus
{
	NORMAL(0L), HIDDEN(1L), INCOMPLETE(2L), DELETED(3L);

	public final Long id;

	RecordStatus(Long id)
	{
		this.id = id;
	}
}
