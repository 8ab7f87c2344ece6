// Stand-in for support-tv-provider (not served): a preview program row.
package android.support.media.tv;

import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;

public final class PreviewProgram extends TvRow {

	public static PreviewProgram fromCursor(Cursor cursor) {
		PreviewProgram program = new PreviewProgram();
		program.read(cursor);
		return program;
	}

	public Uri getIntentUri() {
		return uri(TvContract.PreviewPrograms.COLUMN_INTENT_URI);
	}

	public static final class Builder {
		private final PreviewProgram program = new PreviewProgram();

		public Builder setChannelId(long channelId) {
			program.values.put(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID, channelId);
			return this;
		}

		public Builder setType(int type) {
			program.values.put(TvContract.PreviewPrograms.COLUMN_TYPE, type);
			return this;
		}

		public Builder setTitle(String title) {
			program.values.put(TvContract.PreviewPrograms.COLUMN_TITLE, title);
			return this;
		}

		public Builder setDescription(String description) {
			program.values.put(TvContract.PreviewPrograms.COLUMN_SHORT_DESCRIPTION, description);
			return this;
		}

		/**
		 * A null uri throws here and in setIntentUri; the support library's builder stores null
		 * for either column.
		 */
		public Builder setPosterArtUri(Uri uri) {
			program.values.put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI, uri.toString());
			return this;
		}

		public Builder setIntentUri(Uri uri) {
			program.values.put(TvContract.PreviewPrograms.COLUMN_INTENT_URI, uri.toString());
			return this;
		}

		public PreviewProgram build() {
			return program;
		}
	}
}
