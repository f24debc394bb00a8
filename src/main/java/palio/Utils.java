package palio;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Shared helpers.
 */
public class Utils {
	private static final String CHECKSUM = "&_CheckSum=";

	public static final DateFormat timeStampFormat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	public static final DateFormat timeStampFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Appends to the URL in buf the checksum of its query (from queryOffset on), keyed by the
	 * instance's secret, and gives the URL.
	 */
	public static String HTTPaddCheckSum(String sid, StringBuilder buf, int queryOffset) {
		String sum = checkSum(sid, buf.substring(queryOffset));
		buf.append(CHECKSUM).append(sum);
		return buf.toString();
	}

	/**
	 * Accepts a query that HTTPaddCheckSum signed with the instance's secret and that was not
	 * changed since.
	 */
	public static void HTTPverifyCheckSum(Instance instance, String queryString) throws PalioException {
		int at = queryString != null ? queryString.lastIndexOf(CHECKSUM) : -1;
		if (at < 0) {
			throw new PalioException("No checksum in the query");
		}
		if (!checkSum(instance.getSID(), queryString.substring(0, at)).equals(queryString.substring(at + CHECKSUM.length()))) {
			throw new PalioException("Wrong checksum of the query");
		}
	}

	private static String checkSum(String sid, String query) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(sid.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			StringBuilder hex = new StringBuilder();
			for (byte b : mac.doFinal(query.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (GeneralSecurityException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
