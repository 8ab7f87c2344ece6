// Stand-in for tor-android-binary's installer (not served): it installs into the given folder an
// executable "tor" that runs TorDaemon (the tor stand-in) on this JVM's class path, and the geoip
// files tor is started with.
package org.torproject.android.binary;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class TorResourceInstaller {

	private final File dir;

	public TorResourceInstaller(Context context, File dir) {
		this.dir = dir;
	}

	public boolean installResources() throws IOException {
		File tor = new File(dir, "tor");
		String java = new File(System.getProperty("java.home"), "bin/java").getPath();
		String script = "#!/bin/sh\nexec '" + java + "' -cp '" + System.getProperty("java.class.path") + "' "
				+ TorDaemon.class.getName() + " \"$@\"\n";
		Files.write(tor.toPath(), script.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "geoip").toPath(), "# IPv4 ranges by country: none known here\n".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "geoip6").toPath(), "# IPv6 ranges by country: none known here\n".getBytes(StandardCharsets.UTF_8));
		return tor.setExecutable(true);
	}
}
