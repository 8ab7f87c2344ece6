/*
 * A ContentProvider that serves search suggestions. query sends the first selection argument to
 * searcAnthologies, walks every item of every section in the response, and adds one row per item
 * in the column order of Suggestions.QUERY_COLLUMNS. Any error stops the walk and returns the rows
 * gathered so far, which may be none. getType, insert, update and delete do nothing.
 */
package tv.getsee.mobile.tv.searchable;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.getsee.mobile.utils.GetSeeRest;
import tv.getsee.mobile.utils.GetSeeUtils;

public class AnthologiesProvider extends ContentProvider {
    private static final Logger log = LoggerFactory.getLogger(AnthologiesProvider.class);

    @Override
    public boolean onCreate() {
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
                        @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        log.debug("execute query {} {} {} {}", uri, projection, selection, selectionArgs);
        // The cursor is created before the try so that it is returned even when the fetch or
        // parsing fails.
        MatrixCursor cursor = new MatrixCursor(Suggestions.QUERY_COLLUMNS);
        try {
            // selectionArgs must be non-null with at least one element; otherwise the exception is
            // caught and an empty cursor is returned.
            JSONObject anthologies = GetSeeRest.searcAnthologies(selectionArgs[0]);
            // A missing or null "sections" value gives an empty cursor.
            if (!anthologies.isNull("sections")) {
                JSONArray sections = anthologies.getJSONArray("sections");
                for (int i = 0; i < sections.length(); i++) {
                    JSONArray items = sections.getJSONObject(i).getJSONArray("items");
                    for (int j = 0; j < items.length(); j++) {
                        // If one item fails to convert, the rows already added stay and the
                        // remaining items are skipped.
                        cursor.addRow(createColumns(items.getJSONObject(j)));
                    }
                }
            }
        } catch (Throwable e) {
            log.warn("Exception on search content", e);
        }

        return cursor;
    }

    /**
     * Maps the numeric item "type" to a MIME type and a duration in milliseconds. The array it
     * returns must follow QUERY_COLLUMNS: id, name, description, icon, data type, year, duration.
     */
    private Object[] createColumns(JSONObject json) throws JSONException {
        String type;
        long duration;
        switch (json.getInt("type")) {
            case 0:
            case 1:
            case 2: {
                String dur = !json.isNull("duration") ?
                        json.getString("duration") : null;
                String avg = !json.isNull("episodesAvgDuration") ?
                        json.getString("episodesAvgDuration") : null;
                // Types 0 to 2 prefer the item's own "duration" and fall back to
                // "episodesAvgDuration".
                duration = dur != null ?
                        GetSeeUtils.stringToMillis(dur) : GetSeeUtils.stringToMillis(avg);
                type = "video/mp4";
                break;
            }
            case 3:
            case 11: {
                type = "audio/mpeg";
                // Types 3 and 11 take their length from "chronometry", or 0 when it is null.
                duration = !json.isNull("chronometry") ?
                        GetSeeUtils.stringToMillis(json.getString("chronometry")) : 0;
                break;
            }
            case 6:
            case 12: {
                type = "application/pdf";
                duration = 0;
                break;
            }
            // Any other type is reported as video with 0 duration.
            default: {
                type = "video/mp4";
                duration = 0;
                break;
            }
        }

        // "coverMaxiURL" fills the icon column, the fourth position, matching KEY_ICON in
        // QUERY_COLLUMNS.
        return new Object[]{
                json.getLong("id"),
                json.getString("rusName"),
                json.getString("description"),
                json.getString("coverMaxiURL"),
                type,
                json.getInt("releaseYear"),
                duration
        };
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }


    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        return 0;
    }
}
