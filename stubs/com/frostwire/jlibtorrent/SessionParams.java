// Part of the jlibtorrent stand-in (see SessionManager).
package com.frostwire.jlibtorrent;

public class SessionParams {

	final SettingsPack settings;

	public SessionParams(SettingsPack settings) {
		this.settings = settings;
	}
}
