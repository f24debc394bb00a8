package palio.modules.wmd;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import palio.Current;
import palio.Instance;
import palio.TestServer;
import palio.modules.WMD;
import palio.modules.wmd.model.RecordStatus;
import palio.pelements.PSession;

public class WMDUploadTest {
	private final long user = System.nanoTime() % 1000000000L;
	private Instance instance;
	private WMD wmd;
	private Long home;
	private String url;

	@Before
	public void session() throws Exception {
		instance = TestServer.enter();
		wmd = (WMD)instance.getModule("wmd");
		home = wmd.createHomeDirectory(user);
		instance.getPalioConnector().write("insert into P_SESSIONS (ID, SESSION_KEY, USER_ID) values (?, ?, ?)", new Object[] { user, "key" + user, user });
		Current page = new Current(instance, "html");
		page.setQuery("http", "localhost:18080");
		page.setSession(instance.getSession(user, "key" + user));
		Instance.setCurrent(page);
		url = wmd.getUploadURL();
		Instance.setCurrent(new Current(instance));
	}

	@After
	public void leave() throws Exception {
		instance.getPalioConnector().write("delete from P_SESSIONS where ID = ?", new Object[] { user });
		Instance.setCurrent(null);
	}

	private static String post(String url, String contentType, byte[] body, Map<String, String> headers) throws Exception {
		HttpURLConnection http = (HttpURLConnection)new URL(url).openConnection();
		http.setRequestMethod("POST");
		http.setDoOutput(true);
		http.setRequestProperty("Content-Type", contentType);
		for (Map.Entry<String, String> header : headers.entrySet()) {
			http.setRequestProperty(header.getKey(), header.getValue());
		}
		http.getOutputStream().write(body);
		return new String(TestServer.read(http.getInputStream()), "UTF-8");
	}

	private String multipart(String url, String fileName, byte[] content, boolean withDir) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		String part = "--XyZ\r\nContent-Disposition: form-data; name=\"";
		body.write((part + "_length\"\r\n\r\n" + content.length + "\r\n").getBytes());
		if (withDir) {
			body.write((part + "_dir\"\r\n\r\n" + home + "\r\n").getBytes());
		}
		body.write((part + "file\"; filename=\"" + fileName + "\"\r\nContent-Type: text/plain\r\n\r\n").getBytes());
		body.write(content);
		body.write("\r\n--XyZ--\r\n".getBytes());
		return post(url, "multipart/form-data; boundary=XyZ", body.toByteArray(), Map.of());
	}

	private void assertStored(String answer, String name, byte[] content) throws Exception {
		Object[] file = wmd.getFile(Long.valueOf(answer), true);
		assertEquals(name, file[1]);
		assertEquals(user, file[2]);
		assertEquals(RecordStatus.NORMAL, file[7]);
		assertEquals(home, file[9]);
		assertArrayEquals(content, (byte[])file[10]);
	}

	@Test
	public void multipartUploadStoresTheFile() throws Exception {
		byte[] content = "first file\u0000\u00ff".getBytes("ISO-8859-1");
		assertStored(multipart(url, "up.txt", content, true), "up.txt", content);
		assertStored(multipart(url, "up.txt", "again".getBytes(), true), "up_(1).txt", "again".getBytes());
	}

	@Test
	public void rawBodyUploadStoresTheFile() throws Exception {
		byte[] content = new byte[700 * 1024];
		new java.util.Random(1).nextBytes(content);
		String answer = post(url, "application/octet-stream", content,
				Map.of("_length", "" + content.length, "_fileName", "raw.bin", "_mimeType", "application/x-raw", "_dir", "" + home));
		assertStored(answer, "raw.bin", content);
		assertEquals("application/x-raw", wmd.getFile(Long.valueOf(answer), false)[8]);
	}

	@Test
	public void refusalsAnswerTheirCodes() throws Exception {
		byte[] x = "x".getBytes();
		assertEquals("-2", multipart(TestServer.URL + "/wmd?_Instance=main&_SessionID=" + user, "a.txt", x, true));
		assertEquals("-3", multipart(url.replace("_Instance=main", "_Instance=none"), "a.txt", x, true));
		assertEquals("-4", multipart(url.replace("_SessionKey=key" + user, "_SessionKey=bad"), "a.txt", x, true));
		assertEquals("-5", multipart(url + "0", "a.txt", x, true));
		assertEquals("-7", multipart(url, "a.txt", x, false));
		assertEquals("-1", post(url, "application/octet-stream", "four".getBytes(),
				Map.of("_length", "10", "_fileName", "short.bin", "_mimeType", "application/x-raw", "_dir", "" + home)));
		for (Object[] file : (List<Object[]>)wmd.listFiles(home, false)) {
			assertFalse("short.bin".equals(file[1]) && RecordStatus.NORMAL.equals(file[7]));
		}
		instance.getPalioConnector().write("update P_SESSIONS set EXPIRES = ? where ID = ?", new Object[] { new java.util.Date(0), user });
		assertEquals("-4", multipart(url, "a.txt", x, true));
	}
}
