/*
 * Checked exception a provider throws when it refuses messages. It carries an ErrorCode whose
 * integer value is what gets stored as a message's error code.
 */
package palio.modules.sms;

/**
 * The provider cannot take messages now.
 */
public class SmsServiceUnavailableException extends Exception {

	public enum ErrorCode {
		SERVICE_UNAVAILABLE(1), AUTHENTICATION_FAILED(2);

		/**
		 * An Integer, so it can be passed straight to SmsDAO.setMessageErrorCode.
		 */
		private final Integer value;

		private ErrorCode(int value) {
			this.value = value;
		}

		public Integer getValue() {
			return value;
		}
	}

	private final ErrorCode errorCode;

	public SmsServiceUnavailableException(ErrorCode errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
