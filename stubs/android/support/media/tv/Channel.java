// Stand-in for support-tv-provider (not served): a TV channel row.
package android.support.media.tv;

import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;

public final class Channel extends TvRow {

	public static Channel fromCursor(Cursor cursor) {
		Channel channel = new Channel();
		channel.read(cursor);
		return channel;
	}

	public String getDisplayName() {
		return values.getAsString(TvContract.Channels.COLUMN_DISPLAY_NAME);
	}

	public static final class Builder {
		private final Channel channel = new Channel();

		public Builder setType(String type) {
			channel.values.put(TvContract.Channels.COLUMN_TYPE, type);
			return this;
		}

		public Builder setDisplayName(String name) {
			channel.values.put(TvContract.Channels.COLUMN_DISPLAY_NAME, name);
			return this;
		}

		public Builder setDescription(String description) {
			channel.values.put(TvContract.Channels.COLUMN_DESCRIPTION, description);
			return this;
		}

		/**
		 * A null uri throws here; the support library's builder stores null for this column
		 * instead.
		 */
		public Builder setAppLinkIntentUri(Uri uri) {
			channel.values.put(TvContract.Channels.COLUMN_APP_LINK_INTENT_URI, uri.toString());
			return this;
		}

		public Channel build() {
			return channel;
		}
	}
}
