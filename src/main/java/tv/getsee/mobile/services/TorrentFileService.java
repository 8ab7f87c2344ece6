/*
 * Fetches a .torrent file for an infohash on request and reports the outcome by local broadcast.
 * It is not itself an Android service: a hosting Service creates it and forwards its intents, and
 * only the "downloadTorrentFile" command is acted on. The lookup runs on a scheduler thread and
 * tries three sources in order: a file already at the path GetSeePathUtils gives, a download from
 * the "static.url" property, and finally a magnet fetch through the given SessionManager. The
 * reply uses this class's canonical name as its action and echoes the caller's callbackId so the
 * listener can match it to the request.
 */
package tv.getsee.mobile.services;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.frostwire.jlibtorrent.SessionManager;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.getsee.mobile.DBDownloadInfoHelper;
import tv.getsee.mobile.GetseeApp;
import tv.getsee.mobile.download.TorrentSearchCallback;
import tv.getsee.mobile.utils.GetSeePathUtils;

public class TorrentFileService implements GetseeService {

    private static final Logger log = LoggerFactory.getLogger(TorrentFileService.class);

    private final GetSeePathUtils pathUtils;

    private final SessionManager sessionManager;

    private final Service service;

    private final ScheduledExecutorService scheduler;

    @SuppressWarnings("WeakerAccess")
    public TorrentFileService(Service service, SessionManager sessionManager) {
        // With two threads, at most two lookups run at once; further requests wait in the queue.
        this.scheduler = Executors.newScheduledThreadPool(2);
        this.service = service;
        this.sessionManager = sessionManager;
        this.pathUtils = new GetSeePathUtils(this.service);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            String command = extras.getString("command");
            if ("downloadTorrentFile".equals(command)) {
                searchTorrent(extras);
            }
        }
        // The dispatcher that forwards intents here does not use this return value.
        return Service.START_STICKY_COMPATIBILITY;
    }

    private void searchTorrent(Bundle extras) {
        // callbackId defaults to -1 when absent and is sent back unchanged.
        final long callbackId = extras.getLong("callbackId", -1);
        String infohash = extras.getString("infohash");
        String uuid = extras.getString("uuid");
        String version = extras.getString("version");
        String cookie = extras.getString("cookie");

        // One reply intent is shared by both callbacks; every lookup ends in exactly one of them,
        // so the listener gets exactly one broadcast.
        final Intent callbackIntent = new Intent(TorrentFileService.class.getCanonicalName());
        callbackIntent.putExtra("callbackId", callbackId);

        searchTorrentAsync(infohash, uuid, version, cookie, new TorrentSearchCallback() {
            @Override
            public void onSuccess(File torrent) {
                try {
                    callbackIntent.putExtra("result", true);
                    // getCanonicalPath can throw; the failure is then reported through onError,
                    // still as a single reply.
                    callbackIntent.putExtra("filePath", torrent.getCanonicalPath());
                    LocalBroadcastManager.getInstance(service).sendBroadcast(callbackIntent);
                } catch (IOException e) {
                    onError(e);
                }
            }

            @Override
            public void onError(Throwable e) {
                callbackIntent.putExtra("result", false);
                LocalBroadcastManager.getInstance(service).sendBroadcast(callbackIntent);
            }
        });
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

    }

    @Override
    public boolean stopService(Intent name) {
        return false;
    }

    @Override
    public void onDestroy() {
        scheduler.shutdownNow();
    }

    @Override
    public SessionManager getSessionManager() {
        return sessionManager;
    }

    /**
     * Looks up the torrent on a scheduler thread and ends in callback.onSuccess with the file or
     * callback.onError with the exception.
     */
    protected void searchTorrentAsync(final String infohash, String uuid, String version, String cookies, final TorrentSearchCallback callback) {
        scheduler.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    File torrent = pathUtils.getTorrentFile(infohash);
                    log.info("search torrent: {} in path {}", infohash, torrent.getAbsolutePath());
                    if (!torrent.exists()) {
                        log.info("search torrent: {} not found in path {} after search in FS", infohash, torrent.getAbsolutePath());
                        try {
                            // The cache base URL is read from stored properties on each lookup.
                            DBDownloadInfoHelper propertyHelper = DBDownloadInfoHelper.getInstance(GetseeApp.getAppContext());
                            String value = propertyHelper.getProperty("static.url");
                            // The URL is the base plus two folder levels taken from the hash:
                            // infohash "abcd1234" gives "<static.url>ab/cd/abcd1234.z"; a hash
                            // shorter than four characters throws here and falls through to the
                            // magnet step.
                            StringBuilder builder = new StringBuilder(value);
                            builder.append(infohash.substring(0, 2));
                            builder.append('/');
                            builder.append(infohash.substring(2, 4));
                            builder.append('/');
                            builder.append(infohash);
                            builder.append('.');
                            builder.append('z');
                            URL url = new URL(builder.toString());
                            log.info("search torrent: {} in url {}", infohash, url);
                            // The download is written straight to the final torrent path, so the
                            // exists check below sees it.
                            FileUtils.copyURLToFile(url, torrent);
                        } catch (Exception e) {
                            log.warn("search torrent: {} not found in torrent cache", infohash, e);
                            // A copy that broke off leaves part of the file; the magnet is tried.
                            FileUtils.deleteQuietly(torrent);
                        }
                    }
                    // Reached with a file either found on disk or just downloaded, which skips the
                    // magnet step.
                    if (!torrent.exists()) {
                        log.info("search torrent: {} not found in path {} after search in caches", infohash, torrent.getAbsolutePath());
                        StringBuilder uri = new StringBuilder("magnet:?xt=urn:btih:");
                        uri.append(infohash);

                        log.info("search torrent: {} by magnet {}", infohash, uri);
                        // The magnet link is built from the infohash alone; fetchMagnet waits up
                        // to 90 seconds and returns null when no metadata arrives.
                        byte[] bytes = sessionManager.fetchMagnet(uri.toString(), 90);
                        if (bytes == null) {
                            log.warn("search torrent: {} not found by magnet {}", infohash, uri);
                            // Throwing sends the failure through the catch below to
                            // callback.onError.
                            throw new Exception("torrent not found " + uri);
                        } else {
                            FileUtils.writeByteArrayToFile(torrent, bytes);
                        }
                    }
                    log.info("search torrent: {} found", infohash);
                    callback.onSuccess(torrent);
                } catch (Exception e) {
                    callback.onError(e);
                }
            }
        });
    }

}
