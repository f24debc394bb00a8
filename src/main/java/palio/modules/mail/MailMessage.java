/*
 * Builds a MIME mail message step by step and sends it over SMTP. Body text and charset are held
 * in the tmp fields until either an attachment or embedded media forces a multipart, after which
 * every body part goes straight into that multipart. The HTML path scans img tags, downloads each
 * http or https image, attaches it with a Content-ID and points the tag at it with a cid:
 * reference. send() must come last, because closeMessage() sets the real content from whichever of
 * the two forms was used.
 */
package palio.modules.mail;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import palio.Instance;
import palio.Logger;
import palio.modules.Text;
import palio.resources.PResources;

public class MailMessage {

	private MimeMessage message;

	private Session session;

	/**
	 * Stays null for a plain text message; once created, setMessageContent adds parts to it
	 * instead of filling the tmp fields.
	 */
	private Multipart multipart;

	private String tmpMessageContent;

	private String tmpCharset;

	private String tmpType;

	/**
	 * Tells addAttachment and closeMessage whether the tmp fields hold body text that still has to
	 * be applied.
	 */
	private boolean isMessageContentSet = false;

	private Instance instance;

	public MailMessage(Instance instance, Session session) {
		this.instance = instance;
		this.session = session;
		message = new MimeMessage(session);
	}

	public void setFrom(String address) throws MessagingException {
		message.setFrom(new InternetAddress(address));
	}

	/**
	 * Parses the address first so that only the personal name is re-encoded in the given charset,
	 * and the address part is kept as parsed.
	 */
	public void setFrom(String address, String charset) throws MessagingException, UnsupportedEncodingException {
		InternetAddress tmpAddr = new InternetAddress(address);
		message.setFrom(new InternetAddress(tmpAddr.getAddress(), tmpAddr.getPersonal(), charset));
	}

	/**
	 * The type name is upper-cased and looked up as a public static field of
	 * Message.RecipientType, so "to" resolves to TO; a name with no such field becomes an
	 * IllegalArgumentException.
	 */
	public void addRecipient(String recipientType, String address) throws MessagingException {
		recipientType = recipientType.toUpperCase();
		try {
			message.addRecipient((Message.RecipientType) Message.RecipientType.class.getField(recipientType).get(Message.RecipientType.class), new InternetAddress(address));
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException(PResources.get("Module.Mail.Error.InvalidRecipientType"));
		} catch (NoSuchFieldException e) {
			throw new IllegalArgumentException(PResources.get("Module.Mail.Error.InvalidRecipientType"));
		}
	}

	/**
	 * Same lookup as addRecipient, but it replaces all recipients of that type with this single
	 * address.
	 */
	public void setRecipient(String recipientType, String address) throws MessagingException {
		recipientType = recipientType.toUpperCase();
		try {
			message.setRecipient((Message.RecipientType) Message.RecipientType.class.getField(recipientType).get(Message.RecipientType.class), new InternetAddress(address));
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException(PResources.get("Module.Mail.Error.InvalidRecipientType"));
		} catch (NoSuchFieldException e) {
			throw new IllegalArgumentException(PResources.get("Module.Mail.Error.InvalidRecipientType"));
		}
	}

	public void setSubject(String subject) throws MessagingException {
		message.setSubject(subject);
	}

	public void setSubject(String subject, String charset) throws MessagingException {
		message.setSubject(subject, charset);
	}

	public void setMessageContent(String message, String charset, String type) throws MessagingException {
		setMessageContent(message, charset, type, Boolean.FALSE);
	}

	/**
	 * Only an HTML type with embedMedia set takes the embedding path; every other call either adds
	 * a text part to an existing multipart or stores the text for later.
	 */
	public void setMessageContent(String message, String charset, String type, Boolean embedMedia) throws MessagingException {
		if ("html".equalsIgnoreCase(type) && embedMedia) {
			setMessageContentWithEmbeddedMedia(message, charset, "html");
			isMessageContentSet = true;
			return;
		}
		if (multipart != null) {
			MimeBodyPart messageBodyPart = new MimeBodyPart();
			// fill message
			messageBodyPart.setText(message, charset, type);
			multipart.addBodyPart(messageBodyPart);
		} else {
			tmpMessageContent = message;
			tmpCharset = charset;
			tmpType = type;
		}
		isMessageContentSet = true;
	}

	@SuppressWarnings("unchecked")
	private void setMessageContentWithEmbeddedMedia(String message, String charset, String type) throws MessagingException {
		String upperCaseMessage = message.toUpperCase();
		Map<String, String> media = new HashMap<String, String>();
		int mediaIndex = 0;
		// index jumps to the closing '>' of each tag, so the next search starts after the current
		// tag; a tag with no '>' ends the scan.
		for (int index = 0; index < message.length();) {
			index = upperCaseMessage.indexOf("<IMG", index);
			if (index == -1)
				break;
			int imgSrcStartIndex = upperCaseMessage.indexOf("SRC=", index);
			// kombinujemy, czy '"' i ''' s¹ OK w url'ach ?
			int imgSrcEndIndex;
			int imgEndIndex = upperCaseMessage.indexOf(">", index);
			// niedomkniety znacznik - brak dalszych obrazkow do przetworzenia
			if (imgEndIndex == -1)
				break;
			index = imgEndIndex;
			if (imgSrcStartIndex != -1 && imgSrcStartIndex < imgEndIndex) {
				imgSrcEndIndex = upperCaseMessage.indexOf(" ", imgSrcStartIndex);
				int imgSrcTagEndIndex = upperCaseMessage.indexOf(">", imgSrcStartIndex);
				if (imgSrcEndIndex == -1 || imgSrcTagEndIndex < imgSrcEndIndex) {
					imgSrcEndIndex = imgSrcTagEndIndex;
				}
				if (imgSrcEndIndex != -1) {
					String url = message.substring(imgSrcStartIndex + 4, imgSrcEndIndex);

					// Quotes are stripped from the key, so a repeated URL maps to one name only;
					// the later mapping overwrites the earlier one and the counter skips a number.
					media.put(url.replaceAll("[\"']", ""), "media" + mediaIndex++);
				}

			}
		}
		if (!media.isEmpty()) {
			// A "related" multipart lets the HTML part refer to its image parts by Content-ID.
			if (multipart == null)
				multipart = new MimeMultipart("related");
			LinkedList<MimeBodyPart> bodyParts = new LinkedList<MimeBodyPart>();
			for (String keyUrl : media.keySet()) {
				// "&amp;" is decoded only for fetching. The text replacement uses the key exactly
				// as it appears in the HTML.
				String fixedKeyUrl = Text.replace(keyUrl, "&amp;", "&");
				try {
					URL mediaUrl = new URL(fixedKeyUrl);
					String protocol = mediaUrl.getProtocol();
					// Only http and https are fetched; any other protocol goes to the IOException
					// handler below, which logs it and leaves that URL unchanged in the HTML.
					if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
						throw new MalformedURLException("Unsupported protocol: " + protocol);
					}
					URLConnection conn = mediaUrl.openConnection();
					MimeBodyPart messageBodyPart = new MimeBodyPart();
					DataSource data;
					try (InputStream in = conn.getInputStream()) {
						data = new ByteArrayDataSource(in, conn.getContentType());
					}

					messageBodyPart.setDataHandler(new DataHandler(data));
					messageBodyPart.setHeader("Content-ID", "<" + media.get(keyUrl) + ">");
					bodyParts.add(messageBodyPart);
					message = Text.replace(message, keyUrl, "cid:" + media.get(keyUrl));
				} catch (IOException e) {
					Logger.error(instance, "mail", PResources.get("Module.Mail.Error.FailedToEmbedMedia") + ": " + keyUrl, e, true);
				}
			}
			// addbody
			setMessageContent(message, charset, type, Boolean.FALSE);
			if (!bodyParts.isEmpty())
				for (MimeBodyPart mimeBodyPart : bodyParts) {
					multipart.addBodyPart(mimeBodyPart);
				}
		} else {
			setMessageContent(message, charset, type, Boolean.FALSE);
		}
	}

	public void addAttachment(byte[] content, String fileName, String mimeType) throws MessagingException {
		// A null content is silently ignored.
		if (content != null) {
			// When the first attachment arrives, the multipart is created and any stored body text
			// is moved into it as a part before the attachment.
			if (multipart == null) {
				multipart = new MimeMultipart();
				if (isMessageContentSet)
					setMessageContent(tmpMessageContent, tmpCharset, tmpType);
			}

			MimeBodyPart messageBodyPart = new MimeBodyPart();
			DataSource source = new ByteArrayDataSource(content, mimeType);
			messageBodyPart.setDataHandler(new DataHandler(source));
			messageBodyPart.setFileName(fileName);
			multipart.addBodyPart(messageBodyPart);
		}
	}

	/**
	 * Uses the multipart if one was built, otherwise the stored text; saveChanges then updates the
	 * headers to match the content.
	 */
	private void closeMessage() throws MessagingException {
		if (multipart != null) {
			message.setContent(multipart);
		} else if (isMessageContentSet) {
			message.setText(tmpMessageContent, tmpCharset, tmpType);
		}
		message.saveChanges();
	}

	/**
	 * Connects to the host from the session's mail.smtp.host property and always closes the
	 * transport, even when sending fails.
	 */
	public void send(String username, String password) throws MessagingException {
		closeMessage();
		message.setSentDate(new Date());
		Transport transport = session.getTransport("smtp");

		transport.connect(session.getProperty("mail.smtp.host"), username, password);
		try {
			transport.sendMessage(message, message.getAllRecipients());
		} finally {
			transport.close();
		}
	}
}
