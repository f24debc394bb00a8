package palio.modules;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import palio.Instance;
import palio.Logger;
import palio.PalioException;
import palio.PalioServer;
import palio.config.PalioConfig;
import palio.connectors.Connector;
import palio.connectors.SQLPalioConnector;

/**
 * URLs of pages and media. A media URL names a row of a table that holds content; the server
 * serves it at &lt;context&gt;media/&lt;instance&gt;/&lt;media&gt;/&lt;id&gt;, where media is the
 * index of the table and columns that mediaURL was given. Each new one is also a line of the
 * file MEDIA_FILE in the base directory, read back at the server's start, so that the URLs given
 * out answer after a restart.
 */
public class Page {
	public static final String MEDIA_FILE = "media.list";
	private static final List<List<String>> media = new CopyOnWriteArrayList<List<String>>();

	/**
	 * Reads the media of MEDIA_FILE, in place of those held.
	 */
	public static void loadMedia() throws IOException {
		File file = new File(PalioConfig.getBaseDir(), MEDIA_FILE);
		synchronized (media) {
			media.clear();
			if (file.exists()) {
				for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
					media.add(List.of(line.split("\t")));
				}
			}
		}
	}

	public static String mediaURL(String connectorName, String table, String idColumn, String nameColumn, String mimeColumn,
			String dateColumn, String sizeColumn, String contentColumn, Object id) {
		List<String> descriptor = List.of(connectorName, table, idColumn, nameColumn, mimeColumn, dateColumn, sizeColumn, contentColumn);
		int index;
		synchronized (media) {
			index = media.indexOf(descriptor);
			if (index < 0) {
				try {
					Files.write(new File(PalioConfig.getBaseDir(), MEDIA_FILE).toPath(), (String.join("\t", descriptor) + "\n")
							.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
				} catch (IOException ex) {
					Logger.error("Media " + descriptor + " not kept: its URLs answer until a restart", ex);
				}
				media.add(descriptor);
				index = media.size() - 1;
			}
		}
		return PalioServer.getContextPath() + "media/" + Instance.getCurrent().getInstance().getName() + "/" + index + "/" + id;
	}

	/**
	 * Appends "protocol://host" and the context path (or "/") to buf; a secure instance uses https
	 * and the instance's host wins over the one asked for. A path, if given, follows.
	 */
	public static void _hostURL(StringBuilder buf, String queryProtocol, String queryHost, boolean runSecure, String runHost, String path,
			boolean includeUrlContext) {
		buf.append(runSecure ? "https" : queryProtocol != null ? queryProtocol : "http").append("://")
				.append(runHost != null ? runHost : queryHost).append(includeUrlContext ? PalioServer.getContextPath() : "/");
		if (path != null) {
			buf.append(path);
		}
	}

	/**
	 * Serves the content of a media URL with its name, MIME type and date.
	 */
	public static void serveMedia(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String[] parts = request.getPathInfo() != null ? request.getPathInfo().split("/") : new String[0];
		Instance instance = parts.length == 4 ? PalioServer.getInstance(parts[1]) : null;
		int index = parts.length == 4 && parts[2].matches("\\d{1,9}") ? Integer.parseInt(parts[2]) : -1;
		if (instance == null || index < 0 || index >= media.size() || !parts[3].matches("-?\\d{1,19}")) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		List<String> d = media.get(index);
		try {
			Connector connector = instance.getConnector(d.get(0));
			Object[] row = connector == null ? null : ((SQLPalioConnector)connector.getConnector()).readLine("select " + d.get(7) + ", "
					+ d.get(3) + ", " + d.get(4) + ", " + d.get(5) + " from " + d.get(1) + " where " + d.get(2) + " = ?",
					new Object[] { Long.valueOf(parts[3]) });
			if (row == null) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			byte[] content = row[0] != null ? (byte[])row[0] : new byte[0];
			response.setContentType(row[2] != null ? (String)row[2] : "application/octet-stream");
			response.setHeader("Content-Disposition", "inline; filename=\"" + String.valueOf(row[1]).replace("\"", "") + "\"");
			if (row[3] instanceof Date) {
				response.setDateHeader("Last-Modified", ((Date)row[3]).getTime());
			}
			response.setContentLength(content.length);
			response.getOutputStream().write(content);
		} catch (PalioException ex) {
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
		}
	}
}
