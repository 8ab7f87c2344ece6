// Stand-in for Flurry's marketing SDK (not served). FlurryAgent.Builder.withModule accepts this class
// by its name; com.flurry.sdk.de is the module interface the served analytics SDK initialises.
package com.flurry.android.marketing;

import android.content.Context;

import com.flurry.android.FlurryModule;
import com.flurry.android.marketing.messaging.FlurryMessaging;

public class FlurryMarketingModule implements FlurryModule, com.flurry.sdk.de {

	public FlurryMarketingModule(FlurryMarketingOptions options) {
		FlurryMessaging.options = options;
	}

	@Override
	public void init(Context context) {
		FlurryMessaging.context = context.getApplicationContext();
	}

	@Override
	public void destroy() {
	}
}
