/*
 * SMS module that registers itself under the name "sms", brings its database schema up to date and
 * builds a provider API object from configuration. send stores a message and its recipients in one
 * transaction, hands them to the provider, then writes back the error code and each recipient's
 * provider id and status in a second transaction. The other send overloads turn their recipient
 * arguments into a list and fill in a null subject. Test mode is enabled only while both the
 * configured flag and the runtime flag are true.
 */
package palio.modules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import palio.Instance;
import palio.Logger;
import palio.ModuleManager;
import palio.PalioException;
import palio.connectors.SQLPalioConnector;
import palio.modules.core.Module;
import palio.modules.sms.SmsScriptFactory;
import palio.modules.sms.SmsServiceApi;
import palio.modules.sms.SmsServiceUnavailableException;
import palio.modules.sms.dao.SmsDAO;
import palio.modules.sms.model.Message;
import palio.modules.sms.model.MessageRecipient;

public class Sms
  extends Module
{
  public static final String PARAM_SERVICE_API_IMPL_CLASS = "serviceApiImplClass";
  public static final String PARAM_USERNAME = "username";
  public static final String PARAM_PASSWORD = "password";
  public static final String PARAM_CONNECTOR_NAME = "connectorName";
  public static final String PARAM_TEST_NAME = "test";

  static
  {
    // Runs when the class is loaded, so the module is registered before any instance is built.
    ModuleManager.registerModule("sms", Sms.class, 3);
  }

  private final SmsServiceApi serviceApi;
  private final SmsDAO smsDao;
  /**
   * Switched at runtime by setTestMode, while testModePossible keeps the configured value.
   */
  private boolean testMode;
  private boolean testModePossible;

  public Sms(Instance instance, Properties parameters)
    throws PalioException
  {
    super(instance, parameters);

    // Autoupdate database
    Logger.info(instance, "Autoupdate sms database...");
    // The cast requires the instance's connector to be an SQLPalioConnector.
    SQLPalioConnector connector = (SQLPalioConnector) instance.getPalioConnector();
    connector.createOrUpdateDatabaseForModule(false, "sms", getVersion(), new SmsScriptFactory());
    Logger.info(instance, "Autoupdate sms database... Done.");
    // Only the exact string "true" enables test mode; null, "TRUE" or a missing parameter leave it
    // off.
    testMode = testModePossible = "true".equals(getConfigParam(PARAM_TEST_NAME));

    // Create service api instance
    String paramValue = getConfigParam(PARAM_SERVICE_API_IMPL_CLASS);
    smsDao = new SmsDAO(instance, getConfigParam(PARAM_CONNECTOR_NAME));
    try {
      // Any failure to load or build the class, including a missing class name, is wrapped in a
      // PalioException.
      Class clazz = Class.forName(paramValue);
      // getConstructor finds only a public constructor taking (Instance, String, String).
      serviceApi = (SmsServiceApi)clazz
        .getConstructor(Instance.class, String.class, String.class)
        .newInstance(instance, getConfigParam(PARAM_USERNAME), getConfigParam(PARAM_PASSWORD));
    }
    catch (NoSuchMethodException ex) {
      throw new PalioException("Sms service API implementation class must have constructor with arguments: instance, username, password");
    }
    catch (Exception ex) {
      throw new PalioException(ex);
    }
  }

  @Override
  public String getVersion()
  {
    // Passed to the schema update in the constructor.
    return "1.1.1";
  }


  public void send(List<String> recipientPhoneNumbers, String subject, String content, String sender, Date deliveryDate, String type)
    throws PalioException
  {
    Sql sql = (Sql) instance.getModule("sql");
    Message message = new Message();
    List<MessageRecipient> messageRecipients = new ArrayList<>();
    
    // Insert the message to the database
    try {
      // Adding the DAO's connector puts the message insert and all recipient inserts into one
      // transaction.
      sql.transactionStart();
      sql.transactionAdd(smsDao.getConnectorName());
      message.setSender(sender);
      message.setSubject(subject);
      message.setContent(content);
      message.setCreateDate(new Date());
      message.setDeliveryDate(deliveryDate);
      // A non-null type must match a Message.Type constant name exactly; otherwise valueOf throws
      // IllegalArgumentException before anything is inserted.
      message.setType(type == null ? Message.Type.SIMPLE : Message.Type.valueOf(type));
      smsDao.addMessage(message);
      for (String recipientPhoneNumber : recipientPhoneNumbers) {
        MessageRecipient messageRecipient = new MessageRecipient();
        // Relies on addMessage having set the generated id on message.
        messageRecipient.setMessageId(message.getId());
        messageRecipient.setPhoneNumber(recipientPhoneNumber);
        smsDao.addMessageRecipient(messageRecipient);
        messageRecipients.add(messageRecipient);
      }
      // Committed before the provider call, so the records stay stored even if sending fails.
      sql.commit();
    }
    catch (PalioException ex) {
      sql.rollback();
      throw ex;
    }
    finally {
      sql.transactionStop();
    }

    // Send message
    try {
      // The update below reads provider id and status from these same recipient objects.
      serviceApi.send(message, messageRecipients);
    }
    catch (SmsServiceUnavailableException ex) {
      // An unavailable service is recorded as the message's error code rather than rethrown; other
      // exceptions propagate without the update step.
      message.setErrorCode(ex.getErrorCode().getValue());
    }

    // Update the message in the database
    try {
      sql.transactionStart();
      sql.transactionAdd(smsDao.getConnectorName());
      // The error code is written only when the provider call failed.
      if (message.getErrorCode() != null) {
        smsDao.setMessageErrorCode(message.getId(), message.getErrorCode());
      }
      for (MessageRecipient messageRecipient : messageRecipients) {
        smsDao.setMessageRecipientSendingData(
          messageRecipient.getId(),
          messageRecipient.getProviderId(),
          messageRecipient.getStatus() != null ? messageRecipient.getStatus().name() : null);
      }
      sql.commit();
    }
    catch (PalioException ex) {
      sql.rollback();
      throw ex;
    }
    finally {
      sql.transactionStop();
    }
  }

  public void send(Object[] recipientPhoneNumbers, String subject, String content, String sender, Date deliveryDate, String type)
    throws PalioException
  {
    List<String> recipientPhoneNumbersList = new ArrayList<>(recipientPhoneNumbers.length);
    for (Object recipientPhoneNumber : recipientPhoneNumbers) {
      // Each element is converted with toString, so a null element throws NullPointerException.
      recipientPhoneNumbersList.add(recipientPhoneNumber.toString());
    }
    send(recipientPhoneNumbersList, subject, content, sender, deliveryDate, type);
  }

  public void send(String recipientPhoneNumber, String subject, String content, String sender, Date deliveryDate, String type)
    throws PalioException
  {
    send(Collections.singletonList(recipientPhoneNumber), subject, content, sender, deliveryDate, type);
  }

  public void send(List<String> recipientPhoneNumbers, String content, String sender, Date deliveryDate, String type)
    throws PalioException
  {
    // These shorter overloads pass a null subject to the full versions.
    send(recipientPhoneNumbers, null, content, sender, deliveryDate, type);
  }

  public void send(Object[] recipientPhoneNumbers, String content, String sender, Date deliveryDate, String type)
    throws PalioException
  {
    send(recipientPhoneNumbers, null, content, sender, deliveryDate, type);
  }

  public void send(String recipientPhoneNumber, String content, String sender, Date deliveryDate, String type)
    throws PalioException
  {
    send(recipientPhoneNumber, null, content, sender, deliveryDate, type);
  }

  public boolean isTestModeEnabled()
  {
    // setTestMode alone cannot enable test mode unless the configuration allowed it.
    return testMode && testModePossible;
  }

  public void setTestMode(Boolean test)
  {
    // A null argument throws NullPointerException when unboxed.
    testMode = test;
  }
}
