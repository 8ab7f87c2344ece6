// Stand-in for Flurry's marketing SDK (not served): keeps the push token, hands a pushed message to the
// app's listener (deliver, the push service's side) and posts it as a notification on the SDK's channel.
package com.flurry.android.marketing.messaging;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.flurry.android.marketing.FlurryMarketingOptions;
import com.flurry.android.marketing.messaging.notification.FlurryMessage;

public class FlurryMessaging {

	public static FlurryMarketingOptions options;
	public static Context context;
	private static String token;
	private static int nextId = 1;

	public static void setToken(String newToken) {
		token = newToken;
		if (options != null && options.listener != null) {
			options.listener.onTokenRefresh(newToken);
		}
	}

	public static String getToken() {
		return token;
	}

	/** What the push service does with a message: the listener decides whether it is shown. */
	public static void deliver(FlurryMessage message) {
		if (options == null || options.listener == null || !options.listener.onNotificationReceived(message)) {
			showNotification(context, message);
		}
	}

	public static void showNotification(Context ctx, FlurryMessage message) {
		NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel(options.channelId, "Flurry",
					NotificationManager.IMPORTANCE_DEFAULT));
		}
		manager.notify(nextId++, new NotificationCompat.Builder(ctx, options.channelId)
				.setSmallIcon(options.iconId)
				.setColor(options.accentColor)
				.setContentTitle(message.getTitle())
				.setContentText(message.getBody())
				.build());
	}
}
