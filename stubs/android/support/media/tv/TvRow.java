// Part of the support-tv-provider stand-in: a row of the TV provider as ContentValues.
package android.support.media.tv;

import android.content.ContentValues;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;

abstract class TvRow {

	final ContentValues values = new ContentValues();

	void read(Cursor cursor) {
		for (int i = 0; i < cursor.getColumnCount(); i++) {
			if (cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER) {
				values.put(cursor.getColumnName(i), cursor.getLong(i));
			} else if (!cursor.isNull(i)) {
				values.put(cursor.getColumnName(i), cursor.getString(i));
			}
		}
	}

	Uri uri(String column) {
		String s = values.getAsString(column);
		return s == null ? null : Uri.parse(s);
	}

	public long getId() {
		Long id = values.getAsLong(TvContract.BaseTvColumns._ID);
		return id == null ? -1 : id;
	}

	/** Without the id, which the provider gives. */
	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues(values);
		cv.remove(TvContract.BaseTvColumns._ID);
		return cv;
	}
}
