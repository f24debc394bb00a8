package palio;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Shared helpers.
 */
public class Utils {

	public static final DateFormat timeStampFormat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	public static final DateFormat timeStampFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
}
