package palio.modules.mail;

import static org.junit.Assert.*;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import palio.Instance;
import palio.TestObjects;
import palio.TestServer;
import palio.modules.WMD;

public class MailMessageTest {
	private GreenMail smtp;
	private Instance instance;

	@Before
	public void smtp() throws Exception {
		smtp = new GreenMail(new ServerSetup(3025, "127.0.0.1", "smtp"));
		smtp.start();
		instance = TestServer.enter();
	}

	@After
	public void leave() throws Exception {
		smtp.stop();
		// Runs after both tests, although only the first one stores this object.
		TestObjects.remove(instance, "mailtest.send");
		Instance.setCurrent(null);
	}

	private static Session session() {
		Properties props = new Properties();
		props.setProperty("mail.smtp.host", "127.0.0.1");
		props.setProperty("mail.smtp.port", "3025");
		return Session.getInstance(props);
	}

	@Test
	public void aStoredObjectSendsATextMessage() throws Exception {
		// The recipient types are given as "to" and "Cc", and both are accepted.
		TestObjects.put(instance, -701, "mailtest.send", "Properties p = new Properties();"
				+ "p.setProperty(\"mail.smtp.host\", \"127.0.0.1\"); p.setProperty(\"mail.smtp.port\", \"3025\");"
				+ "palio.modules.mail.MailMessage m = new palio.modules.mail.MailMessage(instance, javax.mail.Session.getInstance(p));"
				+ "try { m.setFrom(\"office@example.test\"); m.addRecipient(\"to\", \"anna@example.test\"); m.addRecipient(\"Cc\", \"jan@example.test\");"
				+ " m.setSubject(\"Report\"); m.setMessageContent(\"Text of the report\", \"UTF-8\", \"plain\"); m.send(null, null); }"
				+ " catch (javax.mail.MessagingException e) { throw new PalioException(e); }");
		// The script returns nothing, so execute answers null.
		assertNull(instance.getObject("mailtest.send").execute(null));
		// GreenMail keeps one received message per recipient, so the TO and CC addresses give two.
		assertTrue(smtp.waitForIncomingEmail(5000, 2));
		MimeMessage received = smtp.getReceivedMessages()[0];
		assertEquals("Report", received.getSubject());
		assertEquals("office@example.test", received.getFrom()[0].toString());
		assertEquals("anna@example.test", received.getRecipients(Message.RecipientType.TO)[0].toString());
		assertEquals("jan@example.test", received.getRecipients(Message.RecipientType.CC)[0].toString());
		assertEquals("Text of the report", ((String)received.getContent()).trim());

		try {
			new MailMessage(instance, session()).addRecipient("nobody", "x@example.test");
			fail();
		} catch (IllegalArgumentException ex) {
			assertEquals("Invalid recipient type", ex.getMessage());
		}
	}

	@Test
	public void htmlEmbedsTheImagesItCanFetchAndAttachmentsFollow() throws Exception {
		WMD wmd = (WMD)instance.getModule("wmd");
		wmd.createResourcesDirectory();
		String image = TestServer.URL + wmd.getDirectoryIconURL();
		// A media path the server does not serve, so this image cannot be fetched.
		String missing = TestServer.URL + "/media/main/0/-1";
		MailMessage mail = new MailMessage(instance, session());
		mail.setFrom("office@example.test");
		mail.setRecipient("TO", "anna@example.test");
		mail.setSubject("Picture");
		// Boolean.TRUE asks for embedding. The fetchable image becomes cid:media0, while the
		// missing one keeps its URL, whether the tag is written img src or IMG SRC.
		mail.setMessageContent("<p><img src=\"" + image + "\"> and <IMG SRC='" + missing + "'></p>", "UTF-8", "html", Boolean.TRUE);
		mail.addAttachment("a,b;1,2".getBytes(), "data.csv", "text/csv");
		mail.send(null, null);

		assertTrue(smtp.waitForIncomingEmail(5000, 1));
		MimeMultipart parts = (MimeMultipart)smtp.getReceivedMessages()[0].getContent();
		// Three parts in order: the HTML, the single embedded image, and then the attachment.
		assertEquals(3, parts.getCount());
		String html = (String)parts.getBodyPart(0).getContent();
		assertTrue(html, html.contains("<img src=\"cid:media0\">"));
		assertTrue(html, html.contains("SRC='" + missing + "'"));
		MimeBodyPart embedded = (MimeBodyPart)parts.getBodyPart(1);
		assertEquals("<media0>", embedded.getContentID());
		// The embedded part holds the same bytes that the icon URL serves.
		assertArrayEquals(TestServer.read(new java.net.URL(image).openStream()), TestServer.read(embedded.getInputStream()));
		MimeBodyPart attachment = (MimeBodyPart)parts.getBodyPart(2);
		assertEquals("data.csv", attachment.getFileName());
		assertTrue(attachment.getContentType().startsWith("text/csv"));
		assertArrayEquals("a,b;1,2".getBytes(), TestServer.read(attachment.getInputStream()));
	}
}
