/*
 * Base listener for AdsServer: the event it is built with chooses the set it is filed under, and
 * handleEvent receives the arguments passed to executeListeners.
 */
package com.github.zallenix.torrentstreamserver.adsserver.listeners;

import com.github.zallenix.torrentstreamserver.adsserver.AdsServer;

/**
 * Use it to create listener for {@link com.github.zallenix.torrentstreamserver.adsserver.AdsServer}
 */
public class AdsServerListener {
    public final AdsServer.AdsServerEvents event;

    public AdsServerListener(AdsServer.AdsServerEvents event) {
        super();
        this.event = event;
    }

    /**
     * Does nothing by default; for SERVER_START, params holds the started server.
     */
    public void handleEvent(Object... params) {

    }
}
