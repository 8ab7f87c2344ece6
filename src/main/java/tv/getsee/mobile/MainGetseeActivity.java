/*
 * Cordova host activity that listens on a local broadcast channel for MediaPlugin commands and
 * answers them or acts on them. The "getIntent" command and each new launch intent make it
 * broadcast the launching intent's "command" and "data" back as "appStartFromNotification". Show
 * commands build a banner or popup from string extras and add it over the page, and "closeBanner"
 * removes it. At most one banner is held at a time, because each show closes the previous one
 * first. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package tv.getsee.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.widget.FrameLayout;

import org.apache.cordova.CordovaActivity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.getsee.mobile.ads.AdsLocationEnum;
import tv.getsee.mobile.ads.Banner;
import tv.getsee.mobile.ads.BannerTypeEnum;
import tv.getsee.mobile.ads.GSBanner;
import tv.getsee.mobile.ads.GSPopup;
import tv.getsee.mobile.ads.MobsterBanner;
import tv.getsee.mobile.ads.MobsterPopup;
import tv.getsee.mobile.ads.Popup;
import tv.getsee.mobile.media.MediaPlugin;

/**
 * The Cordova activity. It answers MediaPlugin's "getIntent" with the data of the intent that opened it
 * (a notification puts "command" and "data"), and shows and closes the banners of MediaPlugin's
 * showBanner.
 */
public class MainGetseeActivity extends CordovaActivity {

	private static final Logger log = LoggerFactory.getLogger(MainGetseeActivity.class);

	/**
	 * Set by onNewIntent; the answer goes out after onResume, when MediaPlugin listens again.
	 */
	private boolean newIntent;

	/**
	 * The banner shown now, or null.
	 */
	private Banner<?> banner;

	/**
	 * Commands are tested in this order, and a command that matches none of the three branches is
	 * ignored.
	 */
	private final BroadcastReceiver pluginReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String command = intent.getStringExtra("command");
			if ("getIntent".equals(command)) {
				sendLaunchData();
			} else if (BannerTypeEnum.getByShowCommandName(command) != null) {
				showBanner(BannerTypeEnum.getByShowCommandName(command), intent);
			} else if ("closeBanner".equals(command)) {
				closeBanner();
			}
		}
	};

	private static int number(Intent intent, String key) {
		String value = intent.getStringExtra(key);
		// A missing or empty extra counts as 0. Text that is not an integer throws
		// NumberFormatException, which showBanner's catch logs.
		return value == null || value.isEmpty() ? 0 : Integer.parseInt(value);
	}

	/**
	 * Builds the banner from showBanner's extras (each a string) and shows it over the page: a popup
	 * for the location POPUP, else a banner at the top or the bottom.
	 */
	private void showBanner(BannerTypeEnum type, Intent intent) {
		// Closing first keeps a single banner on screen and in the banner field.
		closeBanner();
		try {
			int location = number(intent, "location");
			AdsLocationEnum place = AdsLocationEnum.getLocationByIndex(location);
			Banner<?> shown;
			if (place == AdsLocationEnum.POPUP) {
				Popup<?> popup = type == BannerTypeEnum.Mobster ? new MobsterPopup(this) : new GSPopup(this);
				popup.setCloseTime(number(intent, "closeTime"));
				popup.setCloseBtnTime(number(intent, "closeBtnTime"));
				shown = popup;
			} else {
				shown = type == BannerTypeEnum.Mobster ? new MobsterBanner(this) : new GSBanner(this);
			}
			shown.setId(number(intent, "id"));
			shown.setLocation(location);
			shown.setShowPrice(number(intent, "showPrice"));
			shown.setClickPrice(number(intent, "clickPrice"));
			shown.setHeight(number(intent, "height"), Boolean.parseBoolean(intent.getStringExtra("percentHeight")));
			shown.setUrl(intent.getStringExtra("url"));
			shown.setClickUrl(intent.getStringExtra("clickUrl"));
			// Percent heights are taken of the screen height in integer arithmetic, multiplying
			// before dividing: 10 percent of 1920 pixels gives 192.
			int height = shown.getPercentHeight() ? getResources().getDisplayMetrics().heightPixels * shown.getHeight() / 100 : shown.getHeight();
			// Popups fill the screen. Other banners span the width at the computed height
			// (WRAP_CONTENT when it is 0 or less) and sit at the bottom only for BOTTOM, otherwise
			// at the top.
			addContentView(shown.getBannerView(), place == AdsLocationEnum.POPUP
					? new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
					: new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height > 0 ? height : FrameLayout.LayoutParams.WRAP_CONTENT,
					place == AdsLocationEnum.BOTTOM ? Gravity.BOTTOM : Gravity.TOP));
			// Stored before show, so a banner whose show throws is still closed by the next
			// closeBanner.
			banner = shown;
			shown.show(true);
		} catch (Exception e) {
			log.warn("can't show banner {}", intent.getExtras(), e);
		}
	}

	private void closeBanner() {
		if (banner != null) {
			banner.close();
			banner = null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered before the page loads: MediaPlugin asks while it initialises.
		LocalBroadcastManager.getInstance(this).registerReceiver(pluginReceiver,
				new IntentFilter(MediaPlugin.TV_GETSEE_MOBILE_SERVICES_MEDIA_PLUGIN_FILTER));
		loadUrl(launchUrl);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the activity's intent makes the later sendLaunchData read the new intent's
		// extras.
		setIntent(intent);
		newIntent = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag gives one answer per new intent, and resetting it keeps later resumes silent.
		if (newIntent) {
			newIntent = false;
			sendLaunchData();
		}
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(pluginReceiver);
		super.onDestroy();
	}

	private void sendLaunchData() {
		Intent reply = new Intent(MediaPlugin.MAIN_GETSEE_ACTIVITY);
		reply.putExtra("command", "appStartFromNotification");
		// Either extra is null when the launching intent did not carry it.
		reply.putExtra("commandFromNotification", getIntent().getStringExtra("command"));
		reply.putExtra("data", getIntent().getStringExtra("data"));
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
