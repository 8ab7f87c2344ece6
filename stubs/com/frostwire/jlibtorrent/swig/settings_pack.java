// Part of the jlibtorrent stand-in (see SessionManager): the setting numbers the app uses.
package com.frostwire.jlibtorrent.swig;

public class settings_pack {

	public enum string_types {
		proxy_hostname;

		public int swigValue() {
			return ordinal();
		}
	}

	public enum int_types {
		proxy_port, proxy_type, in_enc_policy, out_enc_policy;

		public int swigValue() {
			return 0x4000 + ordinal();
		}
	}

	public enum bool_types {
		proxy_hostnames, proxy_peer_connections, proxy_tracker_connections;

		public int swigValue() {
			return 0x8000 + ordinal();
		}
	}

	public enum proxy_type_t {
		none, socks4, socks5;

		public int swigValue() {
			return ordinal();
		}
	}
}
