package tv.getsee.mobile;

import android.net.ConnectivityManager;
import android.webkit.CookieManager;

import com.frostwire.jlibtorrent.SettingsPack;

import org.apache.cordova.CordovaPlugin;

/**
 * Base of the plugins that work with torrents.
 */
public abstract class AbstractTorrentPlugin extends CordovaPlugin {

	protected ConnectivityManager connectivityManager;

	protected CookieManager cookieManager;

	protected String baseUrl;

	@Override
	protected void pluginInitialize() {
		cookieManager = CookieManager.getInstance();
	}

	/**
	 * Settings a torrent session starts with. Proxy and encryption are applied later by
	 * TorrentServiceDispatcher.
	 */
	public static SettingsPack defaultSettings() {
		return new SettingsPack();
	}
}
