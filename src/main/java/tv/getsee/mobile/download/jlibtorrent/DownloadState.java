/*
 * Download lifecycle states, each with an integer code one less than its ordinal: NOT_CHOSEN is
 * -1, DELETED is 6.
 */
package tv.getsee.mobile.download.jlibtorrent;

public enum DownloadState {
    NOT_CHOSEN (-1),
    INITIAL (0),
    AWAITING (1),
    LOADING (2),
    PAUSED (3),
    ERROR (4),
    SUCCESSFUL (5),
    DELETED (6);

    private final int code;

    DownloadState(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
