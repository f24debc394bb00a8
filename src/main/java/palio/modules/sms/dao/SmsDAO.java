/*
 * Writes sms messages and their recipients through the SQL connector of an instance, looking the
 * connector up by name on every call. New rows take their ids from the sms_message_s and
 * sms_message_recipient_s sequences, and the DAO sets those ids back on the model objects. A
 * message must therefore be added before its recipients can carry its id. Later updates record the
 * provider's error code for a message, or a recipient's provider id and status.
 */
package palio.modules.sms.dao;

import palio.Instance;
import palio.PalioException;
import palio.connectors.Connector;
import palio.connectors.SQLPalioConnector;
import palio.modules.sms.model.Message;
import palio.modules.sms.model.MessageRecipient;

/**
 * Stores messages and recipients on the named connector, the palio connector by default.
 */
public class SmsDAO {
	private final Instance instance;
	private final String connectorName;

	public SmsDAO(Instance instance, String connectorName) {
		this.instance = instance;
		this.connectorName = connectorName != null ? connectorName : Instance.PALIO_CONNECTOR;
	}

	public String getConnectorName() {
		return connectorName;
	}

	/**
	 * A missing name fails with a PalioException naming the connector. The cast needs the
	 * connector to wrap an SQLPalioConnector; any other kind fails with ClassCastException.
	 */
	private SQLPalioConnector connector() throws PalioException {
		Connector connector = instance.getConnector(connectorName);
		if (connector == null) {
			throw new PalioException("No such connector: " + connectorName);
		}
		return (SQLPalioConnector)connector.getConnector();
	}

	/** stores the message under a new id, which it sets */
	public void addMessage(Message message) throws PalioException {
		SQLPalioConnector c = connector();
		message.setId(c.getSequence("sms_message_s"));
		// The message needs a type, because its enum name is what gets stored. error_code is not
		// written here; setMessageErrorCode fills it in later.
		c.write("insert into sms_message (id, sender, subject, content, create_date, delivery_date, type) values (?, ?, ?, ?, ?, ?, ?)",
				new Object[] { message.getId(), message.getSender(), message.getSubject(), message.getContent(), message.getCreateDate(),
						message.getDeliveryDate(), message.getType().name() });
	}

	/** stores the recipient under a new id, which it sets */
	public void addMessageRecipient(MessageRecipient recipient) throws PalioException {
		SQLPalioConnector c = connector();
		recipient.setId(c.getSequence("sms_message_recipient_s"));
		// provider_id and status are not written here; setMessageRecipientSendingData fills them
		// in after the provider answers.
		c.write("insert into sms_message_recipient (id, message_id, phone_number) values (?, ?, ?)",
				new Object[] { recipient.getId(), recipient.getMessageId(), recipient.getPhoneNumber() });
	}

	public void setMessageErrorCode(Long messageId, Integer errorCode) throws PalioException {
		connector().write("update sms_message set error_code = ? where id = ?", new Object[] { errorCode, messageId });
	}

	public void setMessageRecipientSendingData(Long recipientId, String providerId, String statusName) throws PalioException {
		connector().write("update sms_message_recipient set provider_id = ?, status = ? where id = ?",
				new Object[] { providerId, statusName, recipientId });
	}
}
