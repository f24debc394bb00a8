package palio;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.SimpleFormatter;

import javax.servlet.ServletContext;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.LogManager;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;

import palio.config.PalioConfig;
import palio.pelements.PSession;
import palio.resources.PResources;

import torn.omea.utils.OmeaLogger;

/**
 * Central utility for logging. 
 * Low level logging API is provided by Log4j wrapper.
 * 
 */
public class Logger {

	/** servlet context */
	private static ServletContext context;

	/** default pattern for log file entries */
	private static String defaultPattern="%d{yyyy-MM-dd HH:mm:ss} %-5p %c - %m%n";

	/** default base dir for logs */
	private static File logsDirectory;

	/** log file appender */
	private static String logFileAppender="'.'yyyy-MM-dd";

	/** default log level */
	private static org.apache.log4j.Level defaultLevel=org.apache.log4j.Level.INFO;

	public static final String EVVOTIX_LOGGER_NAME="evvotix";
	public static final String EVVOTIX_WARN_LOGGER_NAME="evvotix.warn";
	public static final String EVVOTIX_ERROR_LOGGER_NAME="evvotix.error";
	public static final String EVVOTIX_FATAL_LOGGER_NAME="evvotix.fatal";
	

	/**
	 * The pattern is prefixed with a quoted dot, so "yyyy-MM-dd-HH" becomes "'.'yyyy-MM-dd-HH" and
	 * rolled files get a dot plus the hour stamp. Only loggers set up after this call use it.
	 */
	public static void setLogFileAppender(String logFileAppender) {
		Logger.logFileAppender = "'.'"+logFileAppender;
	}

	/** logger config */
	private final Properties loggersConfig;

	/**
	 * Format logger message with instance informations.
	 * 
	 * @param current current execution context
	 * @param message message to format
	 * @return formatted message
	 */
	private static String format(Current current, String message) {
		// Parts are added only when non-null, in the order session, page, object. Without a
		// Current the message is returned unchanged. With one, message must not be null, since its
		// length sizes the buffer.
		if(current != null) {
			Long sessionID = null, pageID = null, objectID = null;
			String objectCode = null;
			StringBuilder buf = new StringBuilder(message.length() + 512);
			PSession s = current.getSession();
			if(s != null) {
				sessionID = s.getID();
			}
			pageID = current.getPageID();
			ObjectExecutionContext ctx = current.getObjectExecutionContext();
			// The code and ID are read only when the context holds an object.
			if(ctx != null && ctx.getObject() != null) {
				objectCode = ctx.getCode();
				objectID = ctx.getID();
			}
			if(sessionID != null) {
				buf.append("Session ").append(sessionID).append(" | ");
			}
			
			if (pageID != null) {
				buf.append("Page: ")
				.append(pageID).append(" | ");
			}
			if(objectID != null) {
				buf.append("Object: ").append(objectID).append(" (").append(objectCode).append(") -- ");
			}
			buf.append(message);
			return buf.toString();
		}
		
		return message;
	}
	
	/**
	 * Logs trace message. Name of logger is made of:
	 * <ul>
	 * <li>module instance name
	 * <li>service session names
	 * <li>log name
	 * </ul>
	 * 
	 * @param instance module instance 
	 * @param name logger name to use
	 * @param message message to log
	 * @param t exception
	 * @param splitSessions true to log message to custom session logger
	 **/
	public static void trace(Instance instance, String name, String message, Throwable t, Boolean splitSessions) {
		// splitSessions is unboxed and must not be null. Unlike info, warn, error and fatal, the
		// message goes to one logger only: the session logger when splitting applies, otherwise
		// the shared one.
		final Current current = Instance.getCurrent();
		getLogger(instance, current, name, splitSessions).trace(format(current, message), t);
	}

	/**
	 * Trace a message with default evvoTix logger
	 * @param instance
	 * @param name
	 * @param message
	 * @param t
	 */
	public static void trace(Instance instance, String name, String message, Throwable t) {
		trace(instance, EVVOTIX_LOGGER_NAME, message, t, false);
	}

	/**
	 * Trace a message with default evvoTix logger
	 * @param instance
	 * @param message
	 * @param t
	 */
	public static void trace(Instance instance, String message, Throwable t) {
		trace(instance, EVVOTIX_LOGGER_NAME, message, t, false);
	}

	/**
	 *Trace a message with default evvoTix logger
	 * 
	 * @param message
	 * @param t
	 */
	public static void trace(String message, Throwable t) {
		trace(null, EVVOTIX_LOGGER_NAME, message, t, false);
	}

	/**
	 * Trace a message with default evvotix logger
	 * @param message 
	 */
	public static void trace(String message) {
		trace(null, EVVOTIX_LOGGER_NAME, message, null, false);
	}

	/**
	 * Trace a message with default evvotix logger
	 * @param instance
	 * @param message
	 */
	public static void trace(Instance instance, String message) {
		trace(instance, EVVOTIX_LOGGER_NAME, message, null, false);
	}

	/** 
	 * Log debug message with given name.
	 * 
	 * @param instance module instance
	 * @param name logger name
	 * @param message message to log
	 * @param t 
	 * @param splitSessions true to log message to custom session logger, default is false
	 */
	public static void debug(Instance instance,String name, String message, Throwable t, Boolean splitSessions) {
		final Current current = Instance.getCurrent();
		// As in trace, splitSessions must not be null and the message goes to a single logger.
		getLogger(instance, current, name, splitSessions).debug(format(current, message), t);
	}

	/** 
	 * Log debug message with default evvotix logger.
	 * 
	 * @param instance module instance
	 * @param name logger name
	 * @param message message to log
	 * @param t 
	 */
	public static void debug(Instance instance,String name, String message, Throwable t) {
		debug(instance, EVVOTIX_LOGGER_NAME, message, t, false);
	}
	
	/**
	 * Log debug message.
	 * 
	 * @param instance module instance
	 * @param message message to log
	 * @param t 
	 */
	public static void debug(Instance instance, String message, Throwable t) {
		debug(instance, EVVOTIX_LOGGER_NAME, message, t, false);
	}

	/**
	 * Log debug message.
	 * 
	 * @param instance module instance
	 * @param message message to log
	 */
	public static void debug(Instance instance, String message) {
		debug(instance, EVVOTIX_LOGGER_NAME, message, null, false);
	}

	/**
	 * Log debug message.
	 * 
	 */
	public static void debug(String message) {
		debug(null, EVVOTIX_LOGGER_NAME, message, null, false);
	}
	
	/**
	 * Log debug message.
	 * 
	 * @param message message to log
	 * @param t 
	 */
	public static void debug(String message, Throwable t) {
		debug(null, EVVOTIX_LOGGER_NAME, message, t, false);
	}
	

	/**
	 * Log informative message.
	 * 
	 * @param instance module instance
	 * @param name logger name
	 * @param splitSessions true to log message to custom session logger, default is false
	 * @param message message to log
	 */
	public static void info(Instance instance, String name, String message, Boolean splitSessions) {
		final Current current = Instance.getCurrent();
		PSession s = null;
		final String formatMessage = format(current, message);
		if(current != null) {
			s = Instance.getCurrent().getSession();
		}
		// With splitting and a session, the message is written twice: once to the shared logger
		// and once to the per-session one. Without a session both calls would reach the same
		// logger, so the first is skipped.
		if(splitSessions && s != null) {
			getLogger(instance, current, name, false).info(formatMessage, null);
		}
		getLogger(instance, current, name, splitSessions).info(formatMessage, null);
	}

	
	/**
	 * Log informative message
	 * @param instance
	 * @param name
	 * @param message
	 */
	public static void info(Instance instance, String name, String message) {
		Logger.info(instance, name, message, false);
	}

	/**
	 * Log informative message with default logger
	 * 
	 * @param instance module instance
	 * @param message message to log
	 */
	public static void info(Instance instance, String message) {
		Logger.info(instance, EVVOTIX_LOGGER_NAME, message, false);
	}
	

	/**
	 * Log informative message with default logger
	 * 
	 * @param message message to log
	 */
	public static void info(String message) {
		Logger.info(null, EVVOTIX_LOGGER_NAME, message, false);
	}
	
	/**
	 * Log warn message.
	 * 
	 * @param instance module instance
	 * @param name logger name
	 * @param message message to log
	 * @param splitSessions true to log message to custom session logger, default is false
	 * @param t 
	 */
	public static void warn(Instance instance, String name, String message, Throwable t, Boolean splitSessions) {
		final Current current = Instance.getCurrent();
		PSession s = null;
		final String formatMessage = format(current, message);
		if(current != null) {
			s = Instance.getCurrent().getSession();
		}
		// Same double write as in info.
		if(splitSessions && s != null) {
			getLogger(instance, current, name, false).warn(formatMessage, t);
		}
		getLogger(instance, current, name, splitSessions).warn(formatMessage, t);
	}

	/**
	 * Log warn message with default evvotix logger.
	 * 
	 * @param instance module instance
	 * @param name logger name
	 * @param message message to log
	 * @param t 
	 */
	public static void warn(Instance instance, String name, String message, Throwable t) {
		Logger.warn(instance, EVVOTIX_LOGGER_NAME, message, t, false);
	}
	
	/**
	 * Log warn message with default evvotix warn logger
	 * 
	 * @param instance module instance
	 * @param message message to log
	 * @param t 
	 */
	public static void warn(Instance instance, String message, Throwable t) {
		Logger.warn(instance,EVVOTIX_WARN_LOGGER_NAME, message, t, false);
	}
	
	/**
	 * Log warn message with default evvotix warn logger
	 * 
	 * @param instance module instance
	 * @param message message to log
	 */
	public static void warn(Instance instance, String message) {
		Logger.warn(instance,EVVOTIX_WARN_LOGGER_NAME, message, null, false);
	}
	
	/**
	 * Log warn message with default evvotix warn logger
	 * 
	 * @param message message to log
	 */
	public static void warn(String message) {
		Logger.warn(null,EVVOTIX_WARN_LOGGER_NAME, message, null, false);
	}
	
	/**
	 * Log warn message with default evvotix warn logger
	 * 
	 * @param message message to log
	 * @param t exception
	 */
	public static void warn(String message, Throwable t) {
		// Delegates to the three-argument form, so the message goes to the warn logger.
		Logger.warn(null, message, t);
	}
	
	/** 
	 * Log error message.
	 * 
	 * @param instance module instance
	 * @param name logger name
	 * @param message message to log
	 * @param splitSessions true to log message to custom session logger, default is false
	 * @param t 
	 */
	public static void error(Instance instance, String name, String message, Throwable t, Boolean splitSessions) {
		final Current current = Instance.getCurrent();
		PSession s = null;
		final String formatMessage = format(current, message);
		if(current != null) {
			s = Instance.getCurrent().getSession();
		}
		// Same double write as in info.
		if(splitSessions && s != null) {
			getLogger(instance, current, name, false).error(formatMessage, t);
		}
		getLogger(instance, current, name, splitSessions).error(formatMessage, t);
	}


	/** 
	 * Log error message with default evvotix logger.
	 * 
	 * @param instance module instance
	 * @param name logger name
	 * @param message message to log
	 * @param t 
	 */
	public static void error(Instance instance, String name, String message, Throwable t) {
		Logger.error(instance, EVVOTIX_LOGGER_NAME, message, t, false);
	}


	/**
	 * Log error message with default evvotix error logger
	 * 
	 * @param instance module instance
	 * @param message message to log
	 * @param t 
	 */
	public static void error(Instance instance, String message, Throwable t) {
		Logger.error(instance,EVVOTIX_ERROR_LOGGER_NAME, message, t, false);
	}

	/**
	 * Log error message with default evvotix error logger
	 * @param instance
	 * @param message
	 * @param splitSessions
	 */
	public static void error(Instance instance, String message, Boolean splitSessions) {
		Logger.error(instance,EVVOTIX_ERROR_LOGGER_NAME, message, null, splitSessions);
	}

	/**
	 * Log error message with default evvotix error logger
	 * @param instance
	 * @param message
	 */
	public static void error(Instance instance, String message) {
		Logger.error(instance,EVVOTIX_ERROR_LOGGER_NAME, message, null, false);
	}
	
	/**
	 * Log error message with default evvotix error logger
	 * @param message
	 */
	public static void error(String message) {
		Logger.error(null,EVVOTIX_ERROR_LOGGER_NAME, message, null, false);
	}

	/**
	 * Log error message with default evvotix error logger
	 * @param message
	 * @param t
	 */
	public static void error(String message, Throwable t) {
		Logger.error(null,EVVOTIX_ERROR_LOGGER_NAME, message, t, false);
	}

	
	/** 
	 * Log fatal message.
	 * 
	 * @param instance module instance
	 * @param name logger name
	 * @param message message to log
	 * @param t 
	 * @param splitSessions true to log message to custom session logger, default is false
	 */
	public static void fatal(Instance instance, String name, String message, Throwable t, Boolean splitSessions) {
		final Current current = Instance.getCurrent();
		PSession s = null;
		final String formatMessage = format(current, message);
		if(current != null) {
			s = Instance.getCurrent().getSession();
		}
		// Same double write as in info.
		if(splitSessions && s != null) {
			getLogger(instance, current, name, false).fatal(formatMessage, t);
		}
		getLogger(instance, current, name, splitSessions).fatal(formatMessage, t);
	}
	

	/**
	 * Log fatal message with default evvotix fatal logger
	 * 
	 * @param instance module instance
	 * @param message message to log
	 * @param t 
	 */
	public static void fatal(Instance instance, String message, Throwable t) {
		Logger.fatal(instance, EVVOTIX_FATAL_LOGGER_NAME, message, t, false);
	}

	/**
	 * Log fatal message with default evvotix fatal logger
	 * 
	 * @param instance module instance
	 * @param message message to log
	 * @param splitSessions true to log message to custom session logger
	 */
	public static void fatal(Instance instance, String message, Boolean splitSessions) {
		Logger.fatal(instance, EVVOTIX_FATAL_LOGGER_NAME, message, null, splitSessions);
	}

	/**
	 * Log fatal message with default evvotix fatal logger
	 * 
	 * @param instance module instance
	 * @param message message to log
	 */
	public static void fatal(Instance instance, String message) {
		Logger.fatal(instance, EVVOTIX_FATAL_LOGGER_NAME, message, null, false);
	}
	
	/**
	 * Log fatal message with default evvotix fatal logger
	 * 
	 * @param message message to log
	 */
	public static void fatal(String message) {
		Logger.fatal(null, EVVOTIX_FATAL_LOGGER_NAME, message, null, false);
	}
	
	/**
	 * Log fatal message with default evvotix fatal logger
	 * 
	 * @param message message to log
	 * @param t 
	 */
	public static void fatal(String message, Throwable t) {
		Logger.fatal(null, EVVOTIX_FATAL_LOGGER_NAME, message, t, false);
	}
	
	/**
	 * Log informative message.
	 * 
	 * @param message 
	 * @deprecated 
	 */
	@Deprecated
	public static void log(String message)
	{
		Logger.info(message);
	}

	/**
	 * Log error. ALIAS METHOD
	 * 
	 * @param message
	 * @deprecated
	 */
	@Deprecated
	public static void logError(String message)
	{
		error(message);
	}

	/**
	 * Logs error message with exception.
	 * 
	 * @param message 
	 * @param ex 
	 * @deprecated
	 */
	@Deprecated
	public static void log(String message,Throwable ex)
	{
		Logger.error(message, ex);
	}


	/**
	 * Gets logger by name for the current execution context.
	 * 
	 * @param name logger name
	 * @return logger
	 */
	public static org.apache.log4j.Logger getLogger(String name) {
		// Passes no instance, so the instance of the current context is used, or the global logger
		// when there is none.
		return getLogger(null, Instance.getCurrent(), name, false);
	}
	
	/**
	 * Gets logger by name for the current execution context.
	 * 
	 * @param instance module instance
	 * @param name logger name
	 * @param checkSession true to log to custom session log
	 * @return logger
	 */
	public static org.apache.log4j.Logger getLogger(Instance instance, String name, boolean checkSession) {
		return getLogger(instance, Instance.getCurrent(), name, checkSession);
	}
	
	/**
	 * Gets logger by name. If no instance is given, the instance of the current
	 * execution context is used; without any instance a global logger is returned.
	 * 
	 * @param instance module instance
	 * @param current current execution context
	 * @param name logger name
	 * @param checkSession true to log to custom session log
	 * @return logger
	 */
	public static synchronized org.apache.log4j.Logger getLogger(Instance instance, Current current, String name, boolean checkSession) {

		try {
			if(instance == null) {
				instance = current == null ? null : current.getInstance();
			}
			
			// log to empty instance
			if(instance == null) {
				// Without any instance, loggers live under "global." and write to
				// <logs>/<name>.log, e.g. "global.evvotix" writes to logs/evvotix.log.
				org.apache.log4j.Logger logger=LogManager.getLogger("global."+name);
				// getAllAppenders lists only appenders attached to this logger itself, so setup
				// runs once per logger name, and a logger given its own appender elsewhere is left
				// as is. Later changes to the default pattern, level, roller or logs directory do
				// not reach loggers already set up.
				if (!logger.getAllAppenders().hasMoreElements()) {
					// add the default appender..
					getLogsDirectory().mkdirs();
					StringBuilder buf=new StringBuilder(256);
					buf.append(getLogsDirectory().getPath()).append(File.separator).append(name).append(".log");
					setupLogger(logger, buf.toString(), null, null, null, true);
				}
				return logger;
			}
			
			PSession session = null; 

			if(current == null) { 
				// can use existing logger
				org.apache.log4j.Logger logger=instance.getLogger(name);
				if(logger != null) {
					return logger;
				}
			} else {
				session = current.getSession();
				// split logs per session
				if(checkSession && session != null) {
					// The session name replaces the logger name, e.g. session 42 with user 7 gives
					// "s42_u7", so each session and user pair gets its own logger and file.
					StringBuilder buf = new StringBuilder(32);
					buf.append("s").append(session.getID());
					Long userID = session.getUserID();
					if(userID != null) {
						buf.append("_").append("u").append(userID);
					}
					name=buf.toString();
				}
			}

			// Names follow "<instance name>.<name>", making these loggers children of the
			// instance-named logger in the log4j hierarchy.
			org.apache.log4j.Logger logger=org.apache.log4j.Logger.getLogger(instance.getName()+"."+name);
			if (!logger.getAllAppenders().hasMoreElements()) {
				// add the default appender..
				StringBuilder pathBuf = new StringBuilder(256);
				pathBuf.append(getLogsDirectory().getPath()).append(File.separator).append(instance.getName());
				// The test is on the session alone, not on checkSession: any logger first set up
				// while a session is present gets its file under
				// <logs>/<instance>/sessions[/<connector>].
				if(session != null ) {
					pathBuf.append(File.separator).append("sessions");
					String cName=session.getConnectorName();
					if(cName != null) {
						pathBuf.append(File.separator).append(cName);
					}
					new File(pathBuf.toString()).mkdirs();
					pathBuf.append(File.separator).append(name).append(".log");
					// FileWriter truncates an existing file, and this appender does not roll. Each line
					// then opens the file for its own write, so no session keeps a file open.
					FileWriter w=new FileWriter(pathBuf.toString());
					w.close();
					setupLogger(logger, new AppendingWriter(pathBuf.toString()), null, null, true);
				} else {
					// Only the logger named "sqlConnector" rolls hourly; all others use the shared
					// roller pattern.
					String roller=name.equals("sqlConnector") ? "'.'yyyy-MM-dd-HH" : null;
					new File(pathBuf.toString()).mkdirs();
					pathBuf.append(File.separator).append(name).append(".log");
					setupLogger(logger, pathBuf.toString(), null,roller, null, true);
				}
			}
			return logger;
		} catch(IOException ex) {
			String msg=PResources.get("Palio.Error.CannotCreateLogFile");
			System.out.println(msg);
			ex.printStackTrace();
			context.log(msg,ex);
		}

		return org.apache.log4j.Logger.getRootLogger();
	}

	/**
	 * Gets logger by name for the current execution context.
	 * 
	 * @param instance module instance
	 * @param name logger name
	 * @return logger
	 */
	public static org.apache.log4j.Logger getLogger(Instance instance, String name) {
		return getLogger(instance, name, false);
	}

	/**
	 * Creates or returns the logger "<instanceName>.<name>". The file lives in base, or in
	 * <logs>/<instanceName> when base is null. It is named after the instance with no extension,
	 * so all loggers of one instance share one path, each through its own appender.
	 */
	public static synchronized org.apache.log4j.Logger createLogger(String instanceName, String name, String base, String level, String rollerPattern, String userPattern, boolean additivity) {

		try {
			org.apache.log4j.Logger logger=org.apache.log4j.Logger.getLogger(instanceName+"."+name);
			if (!logger.getAllAppenders().hasMoreElements()) {
				// add the default appender..
				StringBuilder pathBuf = new StringBuilder(256);
				if(base == null) {
					pathBuf.append(getLogsDirectory().getPath()).append(File.separator).append(instanceName);
				} else {
					pathBuf.append(base);
				}
				new File(pathBuf.toString()).mkdirs();
				pathBuf.append(File.separator).append(instanceName);
				setupLogger(logger, pathBuf.toString(), level, rollerPattern, userPattern, additivity);
			}
			// This line shows only when the logger's level allows debug.
			logger.debug("Logger "+instanceName+"."+name+" [OK]");
			return logger;
		} catch(IOException ex) {
			String msg=PResources.get("Palio.Error.CannotCreateLogFile");
			System.out.println(msg);
			ex.printStackTrace();
			context.log(msg,ex);
		}

		return org.apache.log4j.Logger.getRootLogger();
	}
	
	/**
	 * Set logger
	 * 
	 * @param logger 
	 * @param w 
	 * @param level 
	 * @param pattern 
	 * @throws IOException
	 */
	private static void setupLogger(org.apache.log4j.Logger logger, Writer w,String level, String pattern, boolean additivity) throws IOException {
		
		// writer appender
		logger.setAdditivity(additivity);
		// Level.toLevel turns an unknown level name into DEBUG.
		logger.setLevel(level != null ? org.apache.log4j.Level.toLevel(level) : defaultLevel);
		if(pattern == null) {
			pattern= defaultPattern;
		}
		WriterAppender wa=new WriterAppender(new PatternLayout(pattern),w);
		// Appender names are "static-" or "daily-" plus the logger name.
		wa.setName("static-"+logger.getName());
		logger.addAppender(wa);

	}

	/**
	 * Set logger
	 * @param logger
	 * @param file
	 * @param level
	 * @param rollerPattern
	 * @param pattern
	 * @throws IOException
	 */
	private static void setupLogger(org.apache.log4j.Logger logger, String file, String level,String rollerPattern, String pattern, boolean additivity) throws IOException {
		
		// Additivity true also passes each message to the parent loggers and their appenders.
		logger.setAdditivity(additivity);
		logger.setLevel(level != null ? org.apache.log4j.Level.toLevel(level) : defaultLevel);
		
		// rolling file appender
		if(rollerPattern == null) {
			rollerPattern= logFileAppender;
		}
		if(pattern == null) {
			pattern= defaultPattern;
		}
		// Files roll at the boundary given by rollerPattern; the rolled file takes the current
		// name plus the formatted suffix.
		DailyRollingFileAppender dra= new DailyRollingFileAppender(new PatternLayout(pattern),file,rollerPattern);
		dra.setName("daily-"+logger.getName());
		logger.addAppender(dra);
		
	}
	
	/**
	 * Get default palio logger
	 * 
	 * @return 
	 */
	@Deprecated
	public static org.apache.log4j.Logger getPalioLogger() {
		return getLogger(null, EVVOTIX_LOGGER_NAME);
	}

	/**
	 * Get default palio logger
	 * 
	 * @param instance
	 */
	@Deprecated
	public static org.apache.log4j.Logger getPalioLogger(Instance instance) {
		return getLogger(instance, EVVOTIX_LOGGER_NAME);
	}

	/**
	 * Get warn logger
	 * 
	 * @return Palio warning logger
	 */
	@Deprecated
	@SuppressWarnings("unused")
	private static org.apache.log4j.Logger getPalioWarnLogger(Instance instance) {
		return getLogger(instance, EVVOTIX_WARN_LOGGER_NAME);
	}

	/**
	 * Get error logger
	 * 
	 * @return Palio error logger
	 */
	@Deprecated
	@SuppressWarnings("unused")
	private static org.apache.log4j.Logger getPalioErrorLogger(Instance instance) {
		return getLogger(instance, EVVOTIX_ERROR_LOGGER_NAME);
	}

	/**
	 * Get fatal error logger
	 * 
	 * @return Palio fatal logger
	 */
	@Deprecated
	@SuppressWarnings("unused")
	private static org.apache.log4j.Logger getPalioFatalLogger(Instance instance) {
		return getLogger(instance, EVVOTIX_FATAL_LOGGER_NAME);
	}


	/**
	 * Get default pattern
	 * 
	 * @return default pattern
	 */
	public static String getDefaultPattern() {
		return Logger.defaultPattern;
	}

	/**
	 * Set default pattern for logs
	 * 
	 * @param defaultPattern default pattern
	 */
	public static void setDefaultPattern(String defaultPattern) {
		Logger.defaultPattern = defaultPattern;
	}

	/**
	 * Get base logs directory
	 * 
	 * @return base folder for logs
	 */
	public static File getLogsDirectory() {
		// Resolved lazily as <base dir>/logs and kept until setLogsDirectory replaces it.
		if(logsDirectory==null)
			logsDirectory=new File(PalioConfig.getBaseDir(),"logs");
		return logsDirectory;
	}

	/**
	 * Set base directory for logs
	 * 
	 * @param logsDirectory base folder for logs
	 */
	public static void setLogsDirectory(File logsDirectory) {
		Logger.logsDirectory = logsDirectory;
	}

	/**
	 * Set default log level
	 * 
	 * @param level the level
	 */
	public static void setDefaultLevel(String level) {
		// An unrecognised level name becomes DEBUG. Only loggers set up after this call use the
		// new level.
		Logger.defaultLevel = org.apache.log4j.Level.toLevel(level);
	}

	/**
	 * Set servlet context for errors handling
	 * 
	 * @param context servlet context
	 */
	public static void setContext(ServletContext context) {
		Logger.context = context;
	}

	/**
	 * Log jvm memory status
	 */
	public static void memoryLog() {
		StringBuilder buf =  new StringBuilder(256);
		Logger.getRuntimeInfo(buf);
		Logger.info(buf.toString());
	}

	/**
	 * Run garbage collector and log jvm memory status
	 */
	public static void memoryLogGC() {
		StringBuilder buf =  new StringBuilder(256);
		Logger.getRuntimeInfo(buf);
		// System.gc only requests a collection, so the second reading may match the first.
		System.gc();
		// Produces "<before> -> GC -> <after>", each part from getRuntimeInfo.
		buf.append(" -> GC -> ");
		Logger.getRuntimeInfo(buf);
		Logger.info(buf.toString());
	}
	
	/**
	 * Get jvm memory status as string
	 * 
	 * @param buf string buffer to print to
	 */
	public static void getRuntimeInfo(StringBuilder buf) {
		// Values are bytes divided by 1048576 and rounded down, e.g. 1572864 bytes shows as 1.
		// Each read has its own try, so one failure prints '?' and the rest still appear, as in
		// "memory info MB (free/total/max): 120/256/1024, threads count: 37".
		buf.append("memory info MB (free/total/max): ");
		// free total max
		try { buf.append(Runtime.getRuntime().freeMemory() / (1024 * 1024)); } catch (Throwable ex) {  buf.append('?'); }
		buf.append("/");
		try { buf.append(Runtime.getRuntime().totalMemory() / (1024 * 1024)); } catch (Throwable ex) { buf.append('?'); }
		buf.append("/");
		try { buf.append(Runtime.getRuntime().maxMemory() / (1024 * 1024)); } catch (Throwable ex) { buf.append('?'); }
		buf.append(", ");

		// active tasks
		buf.append("threads count: ").append(Thread.activeCount());
	}

	/** held here, so that the handler that startExternalLoggers adds outlives a collection */
	private static final java.util.logging.Logger designerLogger = java.util.logging.Logger.getLogger("palio");

	public static java.util.logging.Logger getDesignerLogger() {
		return designerLogger;
	}

	/**
	 * starts loggers of external projects
	 */
	public static void startExternalLoggers() {
		try {
			// With this constructor FileHandler keeps one file without a size limit, so %g always
			// expands to 0 and the file is designer0.log. Both loggers below share this handler
			// and its file.
			final FileHandler h = new FileHandler(getLogsDirectory()+File.separator+"designer%g.log");
			h.setFormatter(new SimpleFormatter());

			// start omea logger
			java.util.logging.Logger log=OmeaLogger.getLogger("torn.omea");
			// Parent handlers are turned off, so records go only to the designer file and not also
			// to the root logger's handlers.
			log.setUseParentHandlers(false);
			log.setLevel(java.util.logging.Level.ALL);
			log.addHandler(h);

			log=Logger.getDesignerLogger();
			log.setUseParentHandlers(false);
			log.setLevel(java.util.logging.Level.ALL);
			log.addHandler(h);
		} catch(IOException ex) {
			String msg=PResources.get("Palio.Error.CannotCreateLogFile");
			System.out.println(msg);
			ex.printStackTrace();
			context.log(msg,ex);
		}

	}

	public Logger(Properties p) {
		this.loggersConfig = p;
	}

	/**
	 * Adds each text to the end of its file, which it opens for that write alone.
	 */
	private static class AppendingWriter extends Writer {
		private final String file;

		AppendingWriter(String file) {
			this.file = file;
		}

		@Override
		public void write(char[] buf, int off, int len) throws IOException {
			FileWriter out = new FileWriter(file, true);
			try {
				out.write(buf, off, len);
			} finally {
				out.close();
			}
		}

		@Override
		public void flush() {
		}

		@Override
		public void close() {
		}
	}
}
