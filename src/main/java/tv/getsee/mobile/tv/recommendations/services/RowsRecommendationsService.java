/*
 * For each intent, builds a ContentRecommendation carrying only the app icon as badge and gets its
 * Notification object for the base context. The NotificationManager is fetched in onCreate and
 * kept for the life of the service instance.
 */
package tv.getsee.mobile.tv.recommendations.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.app.recommendation.ContentRecommendation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.getsee.mobile.R;

public class RowsRecommendationsService extends IntentService {
    private static final Logger log = LoggerFactory.getLogger(RowsRecommendationsService.class);
    private static final int MAX_RECOMMENDATIONS = 3;

    private NotificationManager mNotifManager;

    public RowsRecommendationsService() {
        super("RowsRecommendationsService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The manager is fetched only once per service instance.
        if (mNotifManager == null) {
            mNotifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        log.debug("tv-recommendations: updating recommendations");

        Resources res = getResources();

        // Only the badge icon is set; no title, content or intent is given to the builder.
        ContentRecommendation.Builder builder = new ContentRecommendation.Builder().
                setBadgeIcon(R.drawable.icon);

        ContentRecommendation rec = builder.build();
        Notification notification = rec.getNotificationObject(getBaseContext());
    }
}
