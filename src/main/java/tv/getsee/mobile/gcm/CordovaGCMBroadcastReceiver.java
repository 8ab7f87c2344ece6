/*
 * Makes the GCM receiver hand messages to the intent service named by this fully qualified class
 * name, which must match a real service class.
 */
package tv.getsee.mobile.gcm;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class CordovaGCMBroadcastReceiver extends GCMBroadcastReceiver {

    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        return "tv.futuron.mobile.gcm.GCMIntentService";
    }
}
