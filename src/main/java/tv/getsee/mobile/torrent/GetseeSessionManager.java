package tv.getsee.mobile.torrent;

import com.frostwire.jlibtorrent.SessionManager;

/**
 * The app's torrent session.
 */
public class GetseeSessionManager extends SessionManager {
}
