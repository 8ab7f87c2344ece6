// Stand-in for Flurry's marketing SDK (not served): the options the app builds for FlurryMarketingModule.
package com.flurry.android.marketing;

import com.flurry.android.marketing.messaging.FlurryMessagingListener;

public class FlurryMarketingOptions {

	public final String channelId;
	public final int iconId;
	public final int accentColor;
	public final FlurryMessagingListener listener;

	private FlurryMarketingOptions(Builder builder) {
		channelId = builder.channelId;
		iconId = builder.iconId;
		accentColor = builder.accentColor;
		listener = builder.listener;
	}

	public static class Builder {
		private String channelId;
		private int iconId;
		private int accentColor;
		private FlurryMessagingListener listener;

		/**
		 * This does nothing here; in Flurry's SDK it sets messaging up to integrate with the push
		 * service automatically.
		 */
		public Builder setupMessagingWithAutoIntegration() {
			return this;
		}

		public Builder withDefaultNotificationChannelId(String id) {
			channelId = id;
			return this;
		}

		public Builder withDefaultNotificationIconResourceId(int id) {
			iconId = id;
			return this;
		}

		public Builder withDefaultNotificationIconAccentColor(int color) {
			accentColor = color;
			return this;
		}

		public Builder withFlurryMessagingListener(FlurryMessagingListener l) {
			listener = l;
			return this;
		}

		public FlurryMarketingOptions build() {
			return new FlurryMarketingOptions(this);
		}
	}
}
