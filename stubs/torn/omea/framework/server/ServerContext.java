/*
 * Stand-in for the designer server framework (outside code that cannot be had): a server context
 * keeps its listeners and gives each external notice a new transaction id.
 */
package torn.omea.framework.server;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.framework.transaction.TransactionNoticeDeliverConfirmation;

public class ServerContext {
	private final List<ContextListener> listeners = new CopyOnWriteArrayList<ContextListener>();
	private final AtomicLong transactions = new AtomicLong();

	public void addContextListener(ContextListener listener) {
		listeners.add(listener);
		listener.contextOpened();
	}

	/**
	 * A notice of objects created, changed and deleted outside the context, delivered when it is
	 * confirmed.
	 */
	public TransactionNoticeDeliverConfirmation createExternalTransactionNotice(Set<?> created, Set<?> changed, Set<?> deleted) {
		TransactionNotice notice = new TransactionNotice(transactions.incrementAndGet(), created, changed, deleted);
		return new TransactionNoticeDeliverConfirmation(this, notice);
	}

	public void deliver(TransactionNotice notice) {
		for (ContextListener listener : listeners) {
			listener.transactionCommited(notice);
		}
	}
}
