/*
 * Mirrors the Android Service lifecycle callbacks so a hosting Service can delegate to an
 * implementation, which also exposes its jlibtorrent SessionManager.
 */
package tv.getsee.mobile.services;

import android.content.Intent;
import android.os.IBinder;

import com.frostwire.jlibtorrent.SessionManager;

public interface GetseeService {

    IBinder onBind(Intent intent);

    void onTaskRemoved(Intent rootIntent);

    void onCreate();

    int onStartCommand(Intent intent, int flags, int startId);

    void onDestroy();

    boolean stopService(Intent intent);

    SessionManager getSessionManager();
}
