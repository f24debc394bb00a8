package palio.connectors;

import palio.PalioException;

/**
 * Log settings of a connector: the prefix of its lines, its log file and what it traces. Errors
 * go to the same file (and to the instance's error log), so the error file name is not kept.
 */
public class ConnectorLogConfiguration {
	private final String nameForLog;
	private final String fileLog;
	private final boolean traceRead;
	private final boolean traceWrite;
	private final boolean traceExecute;

	public ConnectorLogConfiguration(String nameForLog, String fileLog, String errorFileLog, boolean traceRead, boolean traceWrite, boolean traceExecute) {
		this.nameForLog = nameForLog;
		this.fileLog = fileLog;
		this.traceRead = traceRead;
		this.traceWrite = traceWrite;
		this.traceExecute = traceExecute;
	}

	public String getNameForLog() {
		return nameForLog;
	}

	public String getFileLog() {
		return fileLog;
	}

	public boolean isTraceRead() {
		return traceRead;
	}

	public boolean isTraceWrite() {
		return traceWrite;
	}

	public boolean isTraceExecute() {
		return traceExecute;
	}

	/**
	 * An exception whose message names the connector.
	 */
	public PalioException createException(Exception ex) {
		return new PalioException(nameForLog + ex.getMessage(), ex);
	}
}
