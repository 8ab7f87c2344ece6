/*
 * One Android Service hosts three GetseeService parts, for downloads, streaming and torrent-file
 * lookup, and forwards each start command, task removal, stop and destroy to all of them. It owns
 * two libtorrent sessions: one shared by DownloadService and TorrentFileService, and one for
 * StreamerService. It also reads some commands itself. Settings from "initContext" or
 * "initProperties" decide whether tracker and peer traffic should use a proxy and which encryption
 * policy applies, while "proxyStarted" and "proxyStopped" from TorService supply or withdraw the
 * local SOCKS port. Proxy state lives in atomics, and every change runs under the instance lock
 * and is applied to each distinct session.
 */
package tv.getsee.mobile.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.frostwire.jlibtorrent.SessionManager;
import com.frostwire.jlibtorrent.SessionParams;
import com.frostwire.jlibtorrent.SettingsPack;
import com.frostwire.jlibtorrent.swig.settings_pack;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.getsee.mobile.AbstractTorrentPlugin;
import tv.getsee.mobile.torrent.GetseeSessionManager;

public class TorrentServiceDispatcher extends Service {

    private static final Logger log = LoggerFactory.getLogger(TorrentServiceDispatcher.class);

    /**
     * The parts in forwarding order; filled in onCreate and cleared in onDestroy.
     */
    private final List<GetseeService> services;

    private final SessionManager sessionManager;

    private final SessionManager streamSessionManager;

    /**
     * Whether tracker connections should use the proxy; this takes effect only once a port is
     * known.
     */
    private final AtomicBoolean trackerProxy;

    /**
     * Whether peer connections should use the proxy; like trackerProxy, applied only with a known
     * port.
     */
    private final AtomicBoolean peersProxy;

    /**
     * Tor's SOCKS port, or 0 when none; set by proxyStarted and cleared by proxyStopped.
     */
    private final AtomicInteger port;

    public TorrentServiceDispatcher() {
        super();
        this.services = new ArrayList<>();
        this.sessionManager = new GetseeSessionManager();
        this.streamSessionManager = new GetseeSessionManager();
        this.trackerProxy = new AtomicBoolean();
        this.peersProxy = new AtomicBoolean();
        this.port = new AtomicInteger();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // Both sessions start before the parts are built, since each part receives its session in
        // its constructor.
        sessionManager.start(new SessionParams(AbstractTorrentPlugin.defaultSettings()));
        streamSessionManager.start(new SessionParams(AbstractTorrentPlugin.defaultSettings()));
        services.add(new DownloadService(this, sessionManager));
        services.add(new StreamerService(this, streamSessionManager));
        services.add(new TorrentFileService(this, sessionManager));
        for (GetseeService service : services) {
            service.onCreate();
        }
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Commands are handled before forwarding, so proxy settings are already applied when the
        // parts see the same intent.
        if (intent != null) {
            handleCommand(intent);
        }
        for (GetseeService service : services) {
            service.onStartCommand(intent, flags, startId);
        }
        // The parts' own return values are ignored; the result is the default from Service.
        return super.onStartCommand(intent, flags, startId);
    }

    private void handleCommand(Intent intent) {
        try {
            Bundle extras = intent.getExtras();
            // Any exception here, such as missing extras or bad JSON in "download_args", is logged
            // and the intent is still forwarded to the parts.
            String command = extras.getString("command");
            if ("initContext".equals(command) || "initProperties".equals(command)) {
                JSONObject proxySettings = new JSONObject(extras.getString("download_args"));
                proxySettings(proxySettings);
            } else if ("proxyStarted".equals(command)) {
                // A missing port arrives as 0, which proxyStarted logs and ignores.
                int torPort = extras.getInt("port", 0);
                proxyStarted(torPort);
            } else if ("proxyStopped".equals(command)) {
                proxyStopped();
            }
        } catch (Exception e) {
            log.warn("handleCommand Exception: {}", e.getMessage(), e);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        for (GetseeService service : services) {
            service.onTaskRemoved(rootIntent);
        }
        super.onTaskRemoved(rootIntent);
        // Stops the service after the parts have handled the removal of the app's task.
        stopSelf();
    }

    @Override
    public boolean stopService(Intent name) {
        for (GetseeService service : services) {
            service.stopService(name);
        }
        return super.stopService(name);
    }

    @Override
    public void onDestroy() {
        // Sessions are collected before the parts are destroyed and are then each stopped once,
        // even though two parts share one session.
        List<SessionManager> sessions = getSessions();
        for (GetseeService service : services) {
            service.onDestroy();
        }
        for (SessionManager session : sessions) {
            session.stop();
        }
        services.clear();
        super.onDestroy();
    }

    private void proxyStopped() {
        synchronized (TorrentServiceDispatcher.this) {
            // Clearing the port makes a later proxySettings call skip re-applying a proxy until
            // tor reports a new port.
            port.set(0);
            disableTrackerProxy();
            disablePeersProxy();
            disableProxy();
        }
    }

    /**
     * Records the port and applies the wanted proxy flags to every session. With tracker true and
     * peers false, the SOCKS proxy is set, tracker proxying is turned on and peer proxying off;
     * with both false, only disableProxy runs.
     */
    private void proxyStarted(int port) {
        synchronized (TorrentServiceDispatcher.this) {
            // A zero port leaves every setting as it was.
            if (port == 0) {
                log.warn("tor port is 0!!");
            } else {
                this.port.set(port);
                boolean trackerProxyValue = this.trackerProxy.get();
                boolean peersProxyValue = this.peersProxy.get();
                if (trackerProxyValue || peersProxyValue) {
                    enableProxy(port);
                    if (trackerProxyValue) {
                        enableTrackerProxy();
                    } else {
                        disableTrackerProxy();
                    }
                    if (peersProxyValue) {
                        enablePeersProxy();
                    } else {
                        disablePeersProxy();
                    }
                } else {
                    disableProxy();
                }
            }
        }
    }

    /**
     * Turns the JSON settings into the two proxy flags and an encryption policy, applying them at
     * once when tor's port is already known.
     */
    private void proxySettings(JSONObject settings) {
        synchronized (TorrentServiceDispatcher.this) {
            try {
                boolean localNetwork = isLocalNetwork();
                // On Wi-Fi or Ethernet the proxy is off unless useProxyOnLan is true; for example,
                // on Wi-Fi with trackerProxy true and no useProxyOnLan key, trackerProxy ends up
                // false.
                boolean disableProxy = localNetwork && (settings.isNull("useProxyOnLan") || !settings.getBoolean("useProxyOnLan"));
                this.trackerProxy.set(!settings.isNull("trackerProxy") && settings.getBoolean("trackerProxy") && !disableProxy);
                this.peersProxy.set(!settings.isNull("peersProxy") && settings.getBoolean("peersProxy") && !disableProxy);

                int port = this.port.get();
                // Re-applying with the current port lets new settings take effect without waiting
                // for tor to restart; the lock is reentrant, so proxyStarted can take it again.
                if (port != 0) {
                    proxyStarted(port);
                }

                // encryption policy values: 0 = forced, 2 = disabled
                if (settings.isNull("useOnlyEncryption") || settings.getBoolean("useOnlyEncryption")) {
                    changeEncryption(0);
                } else {
                    changeEncryption(2);
                }
            } catch (JSONException e) {
                log.error("exception on proxy properties", e);
            }
        }
    }

    /**
     * True only when the active network is Wi-Fi or Ethernet; with no active network, type stays
     * -1 and the result is false.
     */
    private boolean isLocalNetwork() {
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        int type = -1;
        if (activeNetwork != null) {
            type = activeNetwork.getType();
        }
        return (type == ConnectivityManager.TYPE_ETHERNET || type == ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Collects each part's session once, skipping nulls; with the three parts here the list holds
     * the two sessions created in the constructor.
     */
    private List<SessionManager> getSessions() {
        List<SessionManager> sessions = new LinkedList<>();
        for (GetseeService service : services) {
            SessionManager sessionManager = service.getSessionManager();
            if (!sessions.contains(sessionManager) && sessionManager != null) {
                sessions.add(sessionManager);
            }
        }
        return sessions;
    }

    /**
     * Each proxy method below reads a session's current settings, changes only its own keys and
     * applies the pack again, skipping sessions whose settings are null.
     */
    private void disableTrackerProxy() {
        List<SessionManager> sessions = getSessions();
        for (SessionManager sessionManager : sessions) {
            SettingsPack settingsPack = sessionManager.settings();
            if (settingsPack != null) {
                log.info("disable tracker proxy");
                settingsPack.setBoolean(settings_pack.bool_types.proxy_tracker_connections.swigValue(), false);
                sessionManager.applySettings(settingsPack);
            }
        }
    }

    private void enableTrackerProxy() {
        List<SessionManager> sessions = getSessions();
        for (SessionManager sessionManager : sessions) {
            SettingsPack settingsPack = sessionManager.settings();
            if (settingsPack != null) {
                log.info("enable tracker proxy");
                settingsPack.setBoolean(settings_pack.bool_types.proxy_tracker_connections.swigValue(), true);
                sessionManager.applySettings(settingsPack);
            }
        }
    }

    private void disablePeersProxy() {
        List<SessionManager> sessions = getSessions();
        for (SessionManager sessionManager : sessions) {
            SettingsPack settingsPack = sessionManager.settings();
            if (settingsPack != null) {
                log.info("disable peer proxy");
                settingsPack.setBoolean(settings_pack.bool_types.proxy_peer_connections.swigValue(), false);
                sessionManager.applySettings(settingsPack);
            }
        }
    }

    private void enablePeersProxy() {
        List<SessionManager> sessions = getSessions();
        for (SessionManager sessionManager : sessions) {
            SettingsPack settingsPack = sessionManager.settings();
            if (settingsPack != null) {
                log.info("enable peer proxy");
                settingsPack.setBoolean(settings_pack.bool_types.proxy_peer_connections.swigValue(), true);
                sessionManager.applySettings(settingsPack);
            }
        }
    }

    /**
     * Points every session at a SOCKS5 proxy on loopback at tor's port; proxy_hostnames makes host
     * names resolve through the proxy too.
     */
    private void enableProxy(int port) {
        List<SessionManager> sessions = getSessions();
        for (SessionManager sessionManager : sessions) {
            SettingsPack settingsPack = sessionManager.settings();
            if (settingsPack != null) {
                log.info("enable proxy");
                settingsPack.setString(settings_pack.string_types.proxy_hostname.swigValue(), "127.0.0.1");
                settingsPack.setInteger(settings_pack.int_types.proxy_port.swigValue(), port);
                settingsPack.setInteger(settings_pack.int_types.proxy_type.swigValue(), settings_pack.proxy_type_t.socks5.swigValue());
                settingsPack.setBoolean(settings_pack.bool_types.proxy_hostnames.swigValue(), true);
                sessionManager.applySettings(settingsPack);
            }
        }
    }

    /**
     * Resets hostname, port, type and hostname proxying, so no proxy remains configured in any
     * session.
     */
    private void disableProxy() {
        List<SessionManager> sessions = getSessions();
        for (SessionManager sessionManager : sessions) {
            SettingsPack settingsPack = sessionManager.settings();
            if (settingsPack != null) {
                log.info("disable proxy");
                settingsPack.setString(settings_pack.string_types.proxy_hostname.swigValue(), "");
                settingsPack.setInteger(settings_pack.int_types.proxy_port.swigValue(), 0);
                settingsPack.setInteger(settings_pack.int_types.proxy_type.swigValue(), settings_pack.proxy_type_t.none.swigValue());
                settingsPack.setBoolean(settings_pack.bool_types.proxy_hostnames.swigValue(), false);
                sessionManager.applySettings(settingsPack);
            }
        }
    }

    /**
     * Sets the same policy for incoming and outgoing connections on every session.
     */
    private void changeEncryption(int value) {
        List<SessionManager> sessions = getSessions();
        for (SessionManager sessionManager : sessions) {
            SettingsPack settingsPack = sessionManager.settings();
            if (settingsPack != null) {
                settingsPack.setInteger(settings_pack.int_types.in_enc_policy.swigValue(), value);
                settingsPack.setInteger(settings_pack.int_types.out_enc_policy.swigValue(), value);
                sessionManager.applySettings(settingsPack);
            } else {
                return;
            }
        }
    }

}
