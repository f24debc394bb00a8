package palio.modules.sms.model;

/**
 * A recipient of a message: a row of sms_message_recipient, with what the provider answered.
 */
public class MessageRecipient {

	/** what the provider did with the message for this recipient */
	public enum Status {
		QUEUED, REJECTED
	}

	private Long id;
	private Long messageId;
	private String phoneNumber;
	private String providerId;
	private Status status;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getMessageId() {
		return messageId;
	}

	public void setMessageId(Long messageId) {
		this.messageId = messageId;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getProviderId() {
		return providerId;
	}

	public void setProviderId(String providerId) {
		this.providerId = providerId;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}
}
