package palio.modules.sms;

import java.util.List;

import palio.PalioException;
import palio.modules.sms.model.Message;
import palio.modules.sms.model.MessageRecipient;

/**
 * The API of an SMS provider. An implementation has a public constructor (Instance, username,
 * password) and sets each recipient's provider id and status.
 */
public interface SmsServiceApi {

	void send(Message message, List<MessageRecipient> recipients) throws SmsServiceUnavailableException, PalioException;
}
