// Stand-in for support-tv-provider (not served): the members the app calls, on the platform's TvContract.
package android.support.media.tv;

import android.content.Context;
import android.media.tv.TvContract;
import android.net.Uri;

public final class TvContractCompat {

	public static final class Channels {
		public static final Uri CONTENT_URI = TvContract.Channels.CONTENT_URI;
		public static final String TYPE_PREVIEW = TvContract.Channels.TYPE_PREVIEW;
		public static final String _ID = TvContract.Channels._ID;
		public static final String COLUMN_DISPLAY_NAME = TvContract.Channels.COLUMN_DISPLAY_NAME;
	}

	public static final class PreviewPrograms {
		public static final Uri CONTENT_URI = TvContract.PreviewPrograms.CONTENT_URI;
	}

	public static Uri buildPreviewProgramUri(long programId) {
		return TvContract.buildPreviewProgramUri(programId);
	}

	public static Uri buildPreviewProgramsUriForChannel(long channelId) {
		return TvContract.buildPreviewProgramsUriForChannel(channelId);
	}

	/**
	 * The support library does nothing below API 26; this calls the platform method, which only
	 * exists from API 26, on any level.
	 */
	public static void requestChannelBrowsable(Context context, long channelId) {
		TvContract.requestChannelBrowsable(context, channelId);
	}
}
