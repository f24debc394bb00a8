/*
 * Stand-in for the SMS provider's gateway (a server that cannot be had here). It does the
 * provider's part on this machine: each recipient's message is written as one line to the outbox
 * file <base dir>/sms/<username>.outbox and gets a provider id and the status QUEUED, or REJECTED
 * for a number that is not a phone number. Without a username, or when the outbox cannot be
 * written, it cannot take messages and answers unavailable with an error code.
 */
package smsgateway;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import palio.Instance;
import palio.config.PalioConfig;
import palio.modules.sms.SmsServiceApi;
import palio.modules.sms.SmsServiceUnavailableException;
import palio.modules.sms.SmsServiceUnavailableException.ErrorCode;
import palio.modules.sms.model.Message;
import palio.modules.sms.model.MessageRecipient;

public class OutboxSmsService implements SmsServiceApi {
	private final String username;

	public OutboxSmsService(Instance instance, String username, String password) {
		this.username = username;
	}

	public synchronized void send(Message message, List<MessageRecipient> recipients) throws SmsServiceUnavailableException {
		if (username == null || username.isEmpty()) {
			throw new SmsServiceUnavailableException(ErrorCode.AUTHENTICATION_FAILED, "No account");
		}
		File outbox = new File(new File(PalioConfig.getBaseDir(), "sms"), username + ".outbox");
		outbox.getParentFile().mkdirs();
		try (Writer out = new OutputStreamWriter(new FileOutputStream(outbox, true), StandardCharsets.UTF_8)) {
			for (MessageRecipient recipient : recipients) {
				if (!recipient.getPhoneNumber().matches("\\+?[0-9]{3,15}")) {
					recipient.setStatus(MessageRecipient.Status.REJECTED);
					continue;
				}
				recipient.setProviderId(UUID.randomUUID().toString());
				recipient.setStatus(MessageRecipient.Status.QUEUED);
				out.write(recipient.getProviderId() + "\t" + recipient.getPhoneNumber() + "\t" + message.getSender() + "\t"
						+ message.getType() + "\t" + message.getContent().replace('\n', ' ') + "\n");
			}
		} catch (IOException ex) {
			throw new SmsServiceUnavailableException(ErrorCode.SERVICE_UNAVAILABLE, ex.getMessage());
		}
	}
}
