// Stand-in for Flurry's marketing SDK (not served): one pushed message.
package com.flurry.android.marketing.messaging.notification;

import java.util.HashMap;
import java.util.Map;

public class FlurryMessage {

	final String title;
	final String body;
	private final Map<String, String> appData;

	public FlurryMessage(String title, String body, Map<String, String> appData) {
		this.title = title;
		this.body = body;
		this.appData = appData == null ? new HashMap<String, String>() : appData;
	}

	public String getTitle() {
		return title;
	}

	public String getBody() {
		return body;
	}

	public Map<String, String> getAppData() {
		return appData;
	}
}
