// Stand-in for Flurry's marketing SDK (not served): the app's callbacks for pushed messages.
package com.flurry.android.marketing.messaging;

import com.flurry.android.marketing.messaging.notification.FlurryMessage;

public interface FlurryMessagingListener {

	boolean onNotificationReceived(FlurryMessage message);

	boolean onNotificationClicked(FlurryMessage message);

	void onNotificationCancelled(FlurryMessage message);

	void onTokenRefresh(String token);

	void onNonFlurryNotificationReceived(Object message);
}
