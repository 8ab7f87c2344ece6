/*
 * Keeps channel and preview_program tables in an in-memory SQLite database created in onCreate.
 * The first path segment of each URI names the table. insert answers the URI with the new row id
 * appended, while delete and update act only on the row whose _id is the URI's last segment. query
 * filters by channel_id when the URI has a channel parameter. It also records each cursor in
 * QUERIED so tests can check they were closed.
 */
package tv.getsee.mobile;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The TV provider of Android TV (android.media.tv), which the host device has: channels and
 * preview programs, each a table row, by the paths of TvContract.
 */
public class TvProvider extends ContentProvider {

	/** Every cursor the provider has handed out. */
	public static final List<Cursor> QUERIED = Collections.synchronizedList(new ArrayList<Cursor>());

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		// A null path makes an in-memory database, so the rows last only as long as this provider.
		db = SQLiteDatabase.create(null);
		db.execSQL("create table channel (_id integer primary key autoincrement, type text, display_name text,"
				+ " description text, app_link_intent_uri text)");
		db.execSQL("create table preview_program (_id integer primary key autoincrement, channel_id integer, type integer,"
				+ " title text, short_description text, poster_art_uri text, intent_uri text)");
		return true;
	}

	private static String table(Uri uri) {
		return uri.getPathSegments().get(0);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String channel = uri.getQueryParameter("channel");
		// The selection, its arguments and the sort order are ignored; only the projection and the
		// channel parameter shape the result.
		Cursor cursor = channel == null ? db.query(table(uri), projection, null, null, null, null, null)
				: db.query(table(uri), projection, "channel_id = ?", new String[] {channel}, null, null, null);
		// The cursor stays in the list after it is returned, so its closed state can be checked
		// later.
		QUERIED.add(cursor);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete(table(uri), "_id = ?", new String[] {uri.getLastPathSegment()});
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update(table(uri), values, "_id = ?", new String[] {uri.getLastPathSegment()});
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
