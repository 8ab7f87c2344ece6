// Part of the jlibtorrent stand-in (see SessionManager): what a session reports to its listeners.
package com.frostwire.jlibtorrent.alerts;

public class Alert<T> {

	private final AlertType type;
	private final String message;

	protected Alert(AlertType type, String message) {
		this.type = type;
		this.message = message;
	}

	public AlertType type() {
		return type;
	}

	public String what() {
		return type.name().toLowerCase();
	}

	public String message() {
		return message;
	}

	@Override
	public String toString() {
		return type + ": " + message;
	}
}
