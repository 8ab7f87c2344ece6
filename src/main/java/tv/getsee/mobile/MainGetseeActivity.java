package tv.getsee.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import org.apache.cordova.CordovaActivity;

import tv.getsee.mobile.media.MediaPlugin;

/**
 * The Cordova activity. It answers MediaPlugin's "getIntent" with the data of the intent that opened it
 * (a notification puts "command" and "data").
 */
public class MainGetseeActivity extends CordovaActivity {

	/**
	 * Set by onNewIntent; the answer goes out after onResume, when MediaPlugin listens again.
	 */
	private boolean newIntent;

	private final BroadcastReceiver pluginReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("getIntent".equals(intent.getStringExtra("command"))) {
				sendLaunchData();
			}
		}
	};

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
		setIntent(intent);
		newIntent = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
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
		reply.putExtra("commandFromNotification", getIntent().getStringExtra("command"));
		reply.putExtra("data", getIntent().getStringExtra("data"));
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
