// Part of the jlibtorrent stand-in (see TrackerAlert).
package com.frostwire.jlibtorrent.alerts;

public class DhtErrorAlert extends Alert<Object> {

	public enum Operation { UNKNOWN, HOSTNAME_LOOKUP }

	/**
	 * Holds only a message here; jlibtorrent's ErrorCode also has a numeric value.
	 */
	public static class ErrorCode {
		private final String message;

		public ErrorCode(String message) {
			this.message = message;
		}

		public String message() {
			return message;
		}
	}

	private final Operation operation;
	private final ErrorCode error;

	public DhtErrorAlert(Operation operation, String error) {
		super(AlertType.DHT_ERROR, error);
		this.operation = operation;
		this.error = new ErrorCode(error);
	}

	public Operation operation() {
		return operation;
	}

	public ErrorCode error() {
		return error;
	}
}
