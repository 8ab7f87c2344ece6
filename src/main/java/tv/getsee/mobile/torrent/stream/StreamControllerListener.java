package tv.getsee.mobile.torrent.stream;

/**
 * Stream events, plus the URL where the local web server serves the stream.
 */
public interface StreamControllerListener extends StreamListener {

    /**
     * Invoked when the stream webserver is ready. url is the stream url pointing to the torrent
     * download.
     *
     * @param url
     */
    void onStreamUrlReady(String url);
}
