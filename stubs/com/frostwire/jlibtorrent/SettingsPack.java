// Part of the jlibtorrent stand-in (see SessionManager): session settings by swig setting number.
package com.frostwire.jlibtorrent;

import java.util.HashMap;
import java.util.Map;

public class SettingsPack {

	private final Map<Integer, Object> values = new HashMap<>();

	public SettingsPack setBoolean(int name, boolean value) {
		values.put(name, value);
		return this;
	}

	public SettingsPack setInteger(int name, int value) {
		values.put(name, value);
		return this;
	}

	public SettingsPack setString(int name, String value) {
		values.put(name, value);
		return this;
	}

	public boolean getBoolean(int name) {
		return Boolean.TRUE.equals(values.get(name));
	}

	/**
	 * An unset setting gives 0 here; libtorrent gives that setting's default.
	 */
	public int getInteger(int name) {
		Object v = values.get(name);
		return v == null ? 0 : (Integer) v;
	}

	public String getString(int name) {
		Object v = values.get(name);
		return v == null ? "" : (String) v;
	}
}
