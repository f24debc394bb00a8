/*
 * Stand-in for the designer server framework (outside code that cannot be had): a notice waiting
 * to be delivered; confirming it delivers it to the context's listeners.
 */
package torn.omea.framework.transaction;

import torn.omea.framework.server.ServerContext;

public class TransactionNoticeDeliverConfirmation {
	private final ServerContext context;
	private final TransactionNotice notice;

	public TransactionNoticeDeliverConfirmation(ServerContext context, TransactionNotice notice) {
		this.context = context;
		this.notice = notice;
	}

	public TransactionNotice getNotice() {
		return notice;
	}

	public void confirmNoticeDelivered() {
		context.deliver(notice);
	}
}
