// Part of the jlibtorrent stand-in (see SessionManager).
package com.frostwire.jlibtorrent;

import com.frostwire.jlibtorrent.alerts.Alert;

public interface AlertListener {

	/** The alert types wanted, as AlertType.swig() values; null for all. */
	int[] types();

	void alert(Alert<?> alert);
}
