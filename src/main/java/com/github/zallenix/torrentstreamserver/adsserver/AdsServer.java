/*
 * Runs a small HTTP server that serves up to three HTML banner files (top, bottom and popup) and
 * builds the URLs that point at them. Host and port are static settings read in the constructor,
 * so they must be set before an instance is built. The banner files are static volatile fields
 * that can be swapped at any time and are read again on every request. Listeners are stored per
 * event in a static map and are notified after the server starts.
 */
package com.github.zallenix.torrentstreamserver.adsserver;

import com.github.zallenix.torrentstreamserver.FileType;
import com.github.zallenix.torrentstreamserver.adsserver.listeners.AdsServerListener;
import com.github.zallenix.torrentstreamserver.nanohttpd.NanoHTTPD;
import com.github.zallenix.torrentstreamserver.nanohttpd.SimpleWebServer;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.getsee.mobile.ads.AdsLocationEnum;

/**
 * Simple http server that serves html banners
 *
 * @see SimpleWebServer
 */
public class AdsServer extends SimpleWebServer {
    private static final Logger log = LoggerFactory.getLogger(AdsServer.class);
    private static AdsServer instance = null;
    private static String serverHost;
    private static Integer serverPort;

    public static enum AdsServerEvents {
        SERVER_START,
        SERVER_RESPONSE
    }

    private static Map<AdsServerEvents, Set<AdsServerListener>> listeners =
            new ConcurrentHashMap<>();

    /**
     * Volatile so that a banner set from another thread is seen by the request threads in serve.
     */
    private static volatile File topBanner;
    private static volatile File bottomBanner;
    private static volatile File popupBanner;

    public static AdsServer getInstance() {
        return null;
    }

    private AdsServer() {
        // serverPort must be set first, because unboxing a null Integer throws
        // NullPointerException.
        super(serverHost, serverPort.intValue(), true);
    }

    /**
     * Register a listener for its event
     *
     * @param listener eventhandler
     */
    public static void addServerListener(AdsServerListener listener) {
        // A listener whose event is null makes ConcurrentHashMap.get throw. The per-event HashSet
        // drops a listener that is already registered.
        Set<AdsServerListener> specificListeners = listeners.get(listener.event);
        if (specificListeners == null) {
            specificListeners = new HashSet<>();
            listeners.put(listener.event, specificListeners);
        }
        specificListeners.add(listener);
    }

    /**
     * Remove all listeners
     */
    public static void removeListeners() {
        listeners.clear();
    }

    /**
     * Notify listeners by event
     */
    public static synchronized void executeListeners(AdsServerEvents event, Object... params) {
        Set<AdsServerListener> eventListeners = listeners.get(event);
        if (eventListeners != null) {
            for (AdsServerListener listener : eventListeners) {
                // Listeners run on the calling thread, in HashSet order, which is unspecified.
                listener.handleEvent(params);
            }
        }
    }

    public static void setServerHost(String serverHost) {
        AdsServer.serverHost = serverHost;
    }

    public static void setServerPort(Integer serverPort) {
        AdsServer.serverPort = serverPort;
    }

    public static void setTopBanner(File banner) {
        AdsServer.topBanner = banner;
    }

    public static void setBottomBanner(File banner) {
        AdsServer.bottomBanner = banner;
    }

    public static void setPopupBanner(File banner) {
        AdsServer.popupBanner = banner;
    }

    public String getBannerUrl(File banner) {
        String bannerName = banner.getName();
        try {
            // URLEncoder turns spaces into '+', so they are rewritten as %20 for a URL path; for
            // example "my banner.html" becomes "my%20banner.html". If encoding fails, the raw name
            // is used.
            bannerName = URLEncoder.encode(bannerName, "utf-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            log.error("Unsupported encoding in file name");
        }
        return "http://" + getHostname() + ":" + getListeningPort() + "/" +
                bannerName;
    }

    public String[] getBannersUrls() {
        // Slots are always in the order top, bottom, popup, and an unset banner gives an empty
        // string rather than null.
        return new String[] {
                topBanner == null ? "" : getBannerUrl(topBanner),
                bottomBanner == null ? "" : getBannerUrl(bottomBanner),
                popupBanner == null ? "" : getBannerUrl(popupBanner)
        };
    }

    /**
     * Override default and respond with a banner
     */
    @Override
    public Response serve(IHTTPSession session) {
        Response response;
        String uri = session.getUri();
        // Takes the text after the last occurrence of character code 46. When that character is
        // absent, lastIndexOf returns -1 and the whole URI is compared.
        String ext = uri.substring(uri.lastIndexOf(46) + 1);
        try {
            if (ext.equals(FileType.HTML.extension)) {
                FileType type = FileType.HTML;
                // Checked in the order TOP, BOTTOM, POPUP, so a URI containing both TOP_banner and
                // POPUP_banner gets the top banner.
                if (uri.contains(AdsLocationEnum.TOP.name() + "_banner")) {
                    response = newFixedFileResponse(topBanner, type.mimeType);
                } else if (uri.contains(AdsLocationEnum.BOTTOM.name()  + "_banner")) {
                    response = newFixedFileResponse(bottomBanner, type.mimeType);
                } else if (uri.contains(AdsLocationEnum.POPUP.name()  + "_banner")) {
                    response = newFixedFileResponse(popupBanner, type.mimeType);
                } else {
                    response = getForbiddenResponse("You can't access this location");
                }
                // The HTML headers are also applied to the forbidden response for an unknown
                // banner name.
                type.setHeaders(response);
            } else {
                response = getForbiddenResponse("You can't access this location");
            }
        } catch (Exception ioe) {
            // Any failure, such as an unset or unreadable banner, becomes a forbidden response
            // carrying the exception message instead of propagating.
            response = getForbiddenResponse("Failed to get file because of " + ioe.getMessage());
        }

        return response;
    }

    @Override
    public void start() throws IOException {
        super.start();
        // Called after super.start, so SERVER_START listeners receive a server that is already
        // listening.
        executeListeners(AdsServerEvents.SERVER_START, this);
    }
}
