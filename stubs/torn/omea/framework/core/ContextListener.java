/*
 * Stand-in for the designer server framework (outside code that cannot be had): a listener of a
 * server context, told of each notice delivered in it.
 */
package torn.omea.framework.core;

import torn.omea.framework.transaction.TransactionNotice;

public interface ContextListener {

	void transactionCommited(TransactionNotice notice);

	void contextOpened();

	void contextClosed();
}
