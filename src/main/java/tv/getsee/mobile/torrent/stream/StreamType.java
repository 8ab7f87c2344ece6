/*
 * Chooses which stream handler StreamController builds for a request.
 */
package tv.getsee.mobile.torrent.stream;

public enum StreamType {
    PURE,
    FILE,
    NOT_CHOSEN_FILE
}
