/*
 * Stand-in for the designer server framework (outside code that cannot be had): what one
 * transaction changed, created and deleted.
 */
package torn.omea.framework.transaction;

import java.util.Collections;
import java.util.Set;

public class TransactionNotice {
	private final Object transactionId;
	private final Set<?> created;
	private final Set<?> changed;
	private final Set<?> deleted;

	public TransactionNotice(Object transactionId, Set<?> created, Set<?> changed, Set<?> deleted) {
		this.transactionId = transactionId;
		this.created = created != null ? created : Collections.emptySet();
		this.changed = changed != null ? changed : Collections.emptySet();
		this.deleted = deleted != null ? deleted : Collections.emptySet();
	}

	public Object getTransactionId() {
		return transactionId;
	}

	public Set<?> getCreatedObjects() {
		return created;
	}

	public Set<?> getChangedObjects() {
		return changed;
	}

	public Set<?> getDeletedObjects() {
		return deleted;
	}
}
