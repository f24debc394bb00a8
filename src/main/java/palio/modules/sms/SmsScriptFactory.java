/*
 * Describes the sms module's two tables, each with its own id sequence, for an automatic schema
 * script builder. sms_message holds the text, its dates, its type and the provider's error code.
 * sms_message_recipient holds one phone number per row, tied to a message by a foreign key on
 * message_id. The table, sequence and column names must match those SmsDAO uses in its inserts and
 * updates.
 */
package palio.modules.sms;

import palio.connectors.schema.AutomaticScriptFactory;
import palio.connectors.schema.DatabaseSchema;
import palio.connectors.schema.SchemaUpdateHints;
import palio.connectors.schema.Table;
import palio.connectors.schema.TableColumnDataType;

/**
 * Tables of the sms module: the messages and their recipients.
 */
public class SmsScriptFactory extends AutomaticScriptFactory {

	/**
	 * Returns empty hints whatever version the update starts from.
	 */
	@Override
	protected SchemaUpdateHints createUpdateHints(int fromVersion) {
		return new SchemaUpdateHints();
	}

	@Override
	protected DatabaseSchema createSchema(boolean utf8DB, int toVersion) {
		DatabaseSchema schema = new DatabaseSchema();
		Table message = schema.createTable("sms_message");
		schema.createSequence("sms_message_s");
		message.addPrimaryColumn("id", TableColumnDataType.n(19), "sms_message_pkey");
		message.addColumn("sender", TableColumnDataType.v(50), false, null);
		message.addColumn("subject", TableColumnDataType.v(250), false, null);
		message.addColumn("content", TableColumnDataType.clob(), false, null);
		message.addColumn("create_date", TableColumnDataType.d(), true, null);
		message.addColumn("delivery_date", TableColumnDataType.d(), false, null);
		message.addColumn("type", TableColumnDataType.v(20), true, null);
		message.addColumn("error_code", TableColumnDataType.n(10), false, null);

		Table recipient = schema.createTable("sms_message_recipient");
		schema.createSequence("sms_message_recipient_s");
		recipient.addPrimaryColumn("id", TableColumnDataType.n(19), "sms_message_recipient_pkey");
		recipient.addForeignColumn("message_id", TableColumnDataType.n(19), "sms_message_recipient_fk", "sms_message", "id", true, false);
		recipient.addColumn("phone_number", TableColumnDataType.v(50), true, null);
		recipient.addColumn("provider_id", TableColumnDataType.v(100), false, null);
		recipient.addColumn("status", TableColumnDataType.v(20), false, null);
		// Called once both tables are defined, because the recipient's foreign column refers to
		// sms_message by name.
		schema.updateReferences();
		return schema;
	}
}
