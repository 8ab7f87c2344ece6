// Stand-in for the support recommendation library (not served): a recommendation for the TV home
// screen, made into a notification.
package android.support.app.recommendation;

import android.app.Notification;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

public final class ContentRecommendation {

	private final int badgeIcon;

	private ContentRecommendation(int badgeIcon) {
		this.badgeIcon = badgeIcon;
	}

	public Notification getNotificationObject(Context context) {
		return new NotificationCompat.Builder(context)
				.setSmallIcon(badgeIcon)
				.setCategory(Notification.CATEGORY_RECOMMENDATION)
				.setLocalOnly(true)
				.build();
	}

	public static final class Builder {
		private int badgeIcon;

		public Builder setBadgeIcon(int iconResourceId) {
			badgeIcon = iconResourceId;
			return this;
		}

		public ContentRecommendation build() {
			return new ContentRecommendation(badgeIcon);
		}
	}
}
