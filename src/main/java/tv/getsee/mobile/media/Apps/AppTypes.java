/*
 * Lists app categories, each pairing a MIME type with a property name; UNKNOWN has neither.
 */
package tv.getsee.mobile.media.Apps;

public enum AppTypes {
    UNKNOWN(null, null), PLAYERS("video/*", "player"), STREAMERS("application/x-bittorrent", "streamer");

    private final String mime;
    private final String propertyName;

    AppTypes(String mime, String propertyName) {
        this.mime = mime;
        this.propertyName = propertyName;
    }

    /**
     * Ordinals outside 1..2 give UNKNOWN: fromInt(2) is STREAMERS, while fromInt(3) and
     * fromInt(-1) are UNKNOWN.
     */
    public static AppTypes fromInt(int x) {
        return (x > 0 && x < values().length) ? values()[x] : UNKNOWN;
    }

    public String getMime() {
        return mime;
    }

    public String getPropertyName() {
        return propertyName;
    }
}
