/*
 * Tests the Sms module: its send overloads, how recipients, statuses and errors are stored in
 * sms_message and sms_message_recipient, the test-mode switch, and the service-class check at
 * creation. Each test object gets its own sender from nanoTime, and recipients() filters by it, so
 * rows written by other runs are never counted. The sms() helper creates a separate module with a
 * given username and service class through ModuleManager, while the other tests use the instance's
 * configured module.
 */
package palio.modules;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.TestServer;
import palio.config.PalioConfig;
import palio.connectors.PalioConnectable;

public class SmsTest {
	private final String sender = "t" + System.nanoTime();

	@After
	public void leave() {
		Instance.setCurrent(null);
	}

	private static Sms sms(Instance instance, String username, String serviceClass) throws Exception {
		Properties params = new Properties();
		params.setProperty("serviceApiImplClass", serviceClass);
		params.setProperty("username", username);
		params.setProperty("password", "p");
		return (Sms)ModuleManager.createModule("sms", instance, params);
	}

	/**
	 * One row per recipient in insertion order: phone number, provider id, status, message type
	 * and message error code.
	 */
	private List<Object[]> recipients(PalioConnectable palio) throws Exception {
		return palio.read("select r.phone_number, r.provider_id, r.status, m.type, m.error_code from sms_message m join sms_message_recipient r"
				+ " on r.message_id = m.id where m.sender = ? order by r.id", new Object[] { sender });
	}

	@Test
	public void sendsToOneToAListAndToAnArray() throws Exception {
		Instance instance = TestServer.enter();
		Sms sms = (Sms)instance.getModule("sms");
		sms.send("+48600100200", "hello one", sender, new Date(), null);
		sms.send(Arrays.asList("600100201", "not a number"), "subject", "hello list", sender, null, "FLASH");
		sms.send(new Object[] { 600100202L }, "hello array", sender, null, "SIMPLE");

		List<Object[]> rows = recipients(instance.getPalioConnector());
		// Three messages give four recipients, because the list send has two entries.
		assertEquals(4, rows.size());
		assertEquals(3, instance.getPalioConnector().read("select id from sms_message where sender = ?", new Object[] { sender }).size());
		assertEquals("+48600100200", rows.get(0)[0]);
		assertEquals("QUEUED", rows.get(0)[2]);
		// A null type is stored as SIMPLE.
		assertEquals("SIMPLE", rows.get(0)[3]);
		assertEquals("FLASH", rows.get(1)[3]);
		// An unparseable number is still stored as a recipient, but as REJECTED with no provider
		// id.
		assertNull(rows.get(2)[1]);
		assertEquals("REJECTED", rows.get(2)[2]);
		assertEquals("600100202", rows.get(3)[0]);
		String outbox = TestServer.read(new File(PalioConfig.getBaseDir(), "sms/evvotix.outbox"));
		// Rejected recipient 2 is skipped. Every other recipient has a tab-separated outbox line
		// with provider id, phone and sender.
		for (int i : new int[] { 0, 1, 3 }) {
			assertTrue(outbox.contains(rows.get(i)[1] + "\t" + rows.get(i)[0] + "\t" + sender));
		}
	}

	@Test
	public void anUnavailableProviderLeavesTheErrorCode() throws Exception {
		Instance instance = TestServer.enter();
		// Puts a directory at sms/blocked.outbox, so the send for user blocked cannot reach its
		// provider. The recipient then gets error code 1 on the message and no status.
		new File(PalioConfig.getBaseDir(), "sms/blocked.outbox").mkdirs();
		sms(instance, "blocked", "smsgateway.OutboxSmsService").send("600100203", "lost", sender, null, null);
		List<Object[]> rows = recipients(instance.getPalioConnector());
		assertEquals(1, rows.size());
		assertEquals(1L, rows.get(0)[4]);
		assertNull(rows.get(0)[2]);
	}

	@Test
	public void anUnknownTypeFailsAndLeavesNoRows() throws Exception {
		Instance instance = TestServer.enter();
		// An unknown type is refused before anything is written, as the count of zero below shows.
		try {
			((Sms)instance.getModule("sms")).send("600100204", "typed", sender, null, "LOUD");
			fail();
		} catch (IllegalArgumentException expected) {
		}
		assertEquals(0, instance.getPalioConnector().read("select id from sms_message where sender = ?", new Object[] { sender }).size());
	}

	@Test
	public void testModeNeedsTheParameterAndTheSwitch() throws Exception {
		Instance instance = TestServer.enter();
		Sms configured = (Sms)instance.getModule("sms");
		configured.setTestMode(true);
		assertTrue(configured.isTestModeEnabled());
		configured.setTestMode(false);
		assertFalse(configured.isTestModeEnabled());
		// This module is built without the parameters of the configured one, so setTestMode(true)
		// does not turn test mode on.
		Sms plain = sms(instance, "x", "smsgateway.OutboxSmsService");
		plain.setTestMode(true);
		assertFalse(plain.isTestModeEnabled());
	}

	@Test
	public void aServiceClassWithoutTheConstructorFailsTheStart() throws Exception {
		Instance instance = TestServer.enter();
		try {
			// java.lang.Object has no (instance, username, password) constructor, so creating the
			// module fails.
			sms(instance, "x", "java.lang.Object");
			fail();
		} catch (PalioException ex) {
			assertEquals("Sms service API implementation class must have constructor with arguments: instance, username, password", ex.getMessage());
		}
	}
}
