/*
 * Handles Flurry push callbacks: on receipt it reads the stored "profile-opts" JSON to decide
 * whether news notifications are allowed and shows the message if so or if forced. On token
 * refresh it stores the token and, when a "uuid" property exists, reports both as an analytics
 * event and records the token as sent. The remaining callbacks only log.
 */
package tv.getsee.mobile.flurry;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.flurry.android.marketing.messaging.FlurryMessaging;
import com.flurry.android.marketing.messaging.FlurryMessagingListener;
import com.flurry.android.marketing.messaging.notification.FlurryMessage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.getsee.mobile.DBDownloadInfoHelper;

public class GsFlurryMessagingListener implements FlurryMessagingListener {

	private final static Logger log = LoggerFactory
			.getLogger(GsFlurryMessagingListener.class);

	private final Context mContext;
	private final DBDownloadInfoHelper dbHelper;

	public GsFlurryMessagingListener(Context context) {
		mContext = context;
		dbHelper = DBDownloadInfoHelper.getInstance(context);
	}

	@Override
	public boolean onNotificationReceived(FlurryMessage flurryMessage) {
		log.info("flurry notification received");
		boolean notificationsEnabled = false;
		try {
			// A missing property is treated as an empty options object, so the NEWS check below
			// falls through to its default.
			String optsStr = dbHelper.getProperty("profile-opts");
			JSONObject opts;
			if (optsStr == null) {
				opts = new JSONObject();
			} else {
				opts = new JSONObject(optsStr);
			}
			JSONObject notifications;
			if (opts.isNull("notifications")) {
				notifications = new JSONObject();
			} else {
				notifications = opts.getJSONObject("notifications");
			}
			// An absent or null NEWS entry counts as enabled; only an explicit false turns news
			// off.
			if (notifications.isNull("NEWS") || notifications.getBoolean("NEWS")) {
				notificationsEnabled=true;
			} else {
				notificationsEnabled=false;
			}
		} catch (JSONException jsone) {
			log.error("News setting parse error", jsone);
		}

		// A "force" flag in the message data shows it even when news are disabled
		String forcePush = (String) flurryMessage.getAppData().get("force");
		// A missing "force" key gives null, which equals neither "y" nor "Y".
		if (notificationsEnabled || "y".equals(forcePush)
				|| "Y".equals(forcePush)) {
			FlurryMessaging.showNotification(mContext, flurryMessage);
		}
		return true;
	}

	@Override
	public boolean onNotificationClicked(FlurryMessage flurryMessage) {
		log.info("flurry notification canceled");
		return false;
	}

	@Override
	public void onTokenRefresh(String token) {
		log.info("New token: {}", token);
		DBDownloadInfoHelper dbHelper = DBDownloadInfoHelper
				.getInstance(mContext);
		String uuid = dbHelper.getProperty("uuid");
		dbHelper.setProperty("flurry-token", token);
		if (uuid == null) {
			dbHelper.setProperty("flurry-token-sended", "false");
		} else {
			Map<String, String> map = new HashMap<String, String>();
			map.put("flurry-token", token);
			map.put("uuid", uuid);
			dbHelper.setProperty("flurry-token-sended", "true");
			FlurryAgent.logEvent("push::flurry::token", map);
		}
	}

	@Override
	public void onNonFlurryNotificationReceived(Object intent) {
		log.info("flurry notification received");
	}

	@Override
	public void onNotificationCancelled(FlurryMessage flurryMessage) {
		log.info("flurry notification canceled");
	}
}
