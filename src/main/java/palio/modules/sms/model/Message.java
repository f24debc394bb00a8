/*
 * Plain bean for one sms_message row. SmsDAO sets the id from a sequence on insert and writes the
 * type by its enum name, so renaming a Type constant would break the match with rows already
 * stored.
 */
package palio.modules.sms.model;

import java.util.Date;

/**
 * A text message: a row of sms_message.
 */
public class Message {

	/**
	 * Stored by constant name in the type column and read back by that name.
	 */
	public enum Type {
		SIMPLE, FLASH
	}

	/**
	 * Null until SmsDAO.addMessage assigns it from the sms_message_s sequence.
	 */
	private Long id;
	private String sender;
	private String subject;
	private String content;
	private Date createDate;
	private Date deliveryDate;
	private Type type;
	private Integer errorCode;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	/** the provider's error code when it could not take the message, or null */
	public Integer getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(Integer errorCode) {
		this.errorCode = errorCode;
	}
}
