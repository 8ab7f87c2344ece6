/*
 * Each run syncs the preview programs in the app's own TV-provider channel with the anthology
 * slides from the server. onHandleIntent first finds or creates the channel named "GetSee", then
 * fetches slides and reads the programs already on that channel. It inserts a program for each
 * slide id not yet present and deletes programs whose id the server no longer returns. A local
 * program's anthology id is read back from the last path segment of its intent URI, so the URI
 * from IntentUriHelper.openAnthology must end in that numeric id. Errors in the fetch-and-sync
 * part are logged, not rethrown.
 */
package tv.getsee.mobile.tv.recommendations.services;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.net.Uri;
import android.os.Build;
import android.support.media.tv.Channel;
import android.support.media.tv.ChannelLogoUtils;
import android.support.media.tv.PreviewProgram;
import android.support.media.tv.TvContractCompat;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.getsee.mobile.GetseeApp;
import tv.getsee.mobile.R;
import tv.getsee.mobile.utils.GetSeeRest;
import tv.getsee.mobile.utils.IntentUriHelper;

@TargetApi(Build.VERSION_CODES.O)
public class ChannelsRecommendationsService extends IntentService {
    private static final Logger log = LoggerFactory.getLogger(ChannelsRecommendationsService.class);

    public ChannelsRecommendationsService() {
        super("ChannelsRecommendationsService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        log.debug("tv-recommendations: updating recommendations");
        // This runs outside the try, so a failure while finding or creating the channel is not
        // caught by the handler below.
        long channelId = createDefaultChannel(getBaseContext());
        try {
            JSONObject anthologies = GetSeeRest.searcAnthologies(null);
            // The response must contain a "slides" array; if it does not, a JSONException ends
            // this run in the catch.
            JSONArray slides = anthologies.getJSONArray("slides");

            Set<PreviewProgram> localPrograms = findPrograms(getBaseContext(), channelId);
            // This set is changed later by removeAll, leaving only the ids to delete.
            Set<Long> localAnthologies = getProgramsId(localPrograms);

            Set<Long> serverAnthologies = new HashSet<>();
            for (int i = 0; i < slides.length(); i++) {
                JSONObject anthology = slides.getJSONObject(i);
                long anthologyId = anthology.getLong("id");
                // Every server id is recorded, including ones already present, so the removal step
                // keeps them.
                serverAnthologies.add(anthologyId);

                log.debug("tv-recommendations: try add program for anthology {}:{}", anthologyId, anthology.getString("rusName"));
                if (localAnthologies.contains(anthologyId)) {
                    log.debug("tv-recommendations: anthology already recommended");
                    continue;
                }

                Uri anthologyUri = IntentUriHelper.openAnthology(anthologyId);
                // The channel id places the program in this app's channel, and the intent URI
                // carries the anthology id that later runs parse back.
                PreviewProgram program = new PreviewProgram.Builder()
                        .setChannelId(channelId)
                        .setType(4)
                        .setTitle(anthology.getString("rusName"))
                        .setDescription(anthology.getString("description"))
                        .setPosterArtUri(Uri.parse(anthology.getString("posterURL")))
                        .setIntentUri(anthologyUri)
                        .build();

                Uri programUri = getBaseContext().getContentResolver()
                        .insert(TvContractCompat.PreviewPrograms.CONTENT_URI, program.toContentValues());
                log.debug("tv-recommendations: Inserted new program: {}", ContentUris.parseId(programUri));
            }

            // Example: local {1,2,3} and server {2,3,4}: 4 was inserted above, the set becomes
            // {1}, and the program for 1 is deleted below.
            localAnthologies.removeAll(serverAnthologies);
            for (Long anthology : localAnthologies) {
                // Scans linearly for the program whose intent URI ends in this id; break stops
                // after the first match, so at most one program is deleted per id.
                for (PreviewProgram p : localPrograms) {
                    String uri = p.getIntentUri().toString();
                    uri = uri.substring(uri.lastIndexOf("/") + 1);
                    Long pAnthology = Long.valueOf(uri);
                    if (anthology.equals(pAnthology)) {
                        int count = getBaseContext().getContentResolver()
                                .delete(TvContractCompat.buildPreviewProgramUri(p.getId()), null, null);
                        // A count below 1 means no row was removed; this is only logged, and the
                        // id stays stale until a later run.
                        if (count < 1) {
                            log.warn("tv-recommendations: Delete program failed {}", anthology);
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {
            log.warn("exception on prepare recommendations", e);
        }
    }

    /**
     * Uses the application context, so it can be called statically before any service instance
     * exists. A null cursor is taken to mean no TV provider is reachable, and a non-null cursor is
     * closed at once.
     */
    public static boolean tvProviderExist() {
        Cursor cursor = GetseeApp.getAppContext().getContentResolver()
                .query(TvContractCompat.Channels.CONTENT_URI, null, null, null, null);
        if (cursor != null) {
            cursor.close();
        }
        return cursor != null;
    }

    /**
     * Creates application's default channel, if not already exists.
     */
    private long createDefaultChannel(Context context) {
        // Looks the channel up by display name, so the name set below must match the one checked
        // in findDefaultChannelId.
        long id = findDefaultChannelId(context);
        if (id != -1) {
            log.debug("found default channel: {}", id);
        } else {
            Channel.Builder builder = new Channel.Builder();
            builder.setType(TvContractCompat.Channels.TYPE_PREVIEW)
                    .setDisplayName("GetSee")
                    .setDescription("Кино, сериалы и музыка!")
                    .setAppLinkIntentUri(Uri.parse("getsee://"));
            Uri uri = context.getContentResolver().insert(TvContractCompat.Channels.CONTENT_URI,
                    builder.build().toContentValues());
            // The insert returns the new row's URI, whose last segment is the channel id.
            id = ContentUris.parseId(uri);
            log.debug("inserted default channel at {} with id {}", uri, id);

            // The logo and the browsable request happen only when the channel is first created.
            Bitmap bitmap = convertToBitmap(context, R.drawable.icon);
            ChannelLogoUtils.storeChannelLogo(context, id, bitmap);
            TvContractCompat.requestChannelBrowsable(getBaseContext(), id);
        }
        return id;
    }

    /**
     * Returns the default channel id, if created, otherwise returns -1.
     */
    private long findDefaultChannelId(Context context) {
        Cursor cursor = context.getContentResolver().query(
                TvContractCompat.Channels.CONTENT_URI,
                new String[]{TvContractCompat.Channels._ID, TvContractCompat.Channels.COLUMN_DISPLAY_NAME},
                null, null, null);
        // A null or empty cursor means no channels exist, so -1 is returned.
        if (cursor == null || !cursor.moveToFirst()) {
            if (cursor != null) {
                cursor.close();
            }
            return -1;
        }
        do {
            Channel channel = Channel.fromCursor(cursor);
            // The first row whose display name is "GetSee" wins; later duplicates are ignored.
            if ("GetSee".equals(channel.getDisplayName())) {
                log.debug("Channel already exists. Returning channel {} from TV Provider.",
                        channel.getId());
                cursor.close();
                return channel.getId();
            }
        } while (cursor.moveToNext());

        cursor.close();
        return -1;
    }

    /**
     * Queries the anthology URI itself as content and returns the id of its first row, or -1 when
     * there are no rows.
     */
    private long findProgram(Context context, Long anthologyId) {
        Uri programUri = IntentUriHelper.openAnthology(anthologyId);
        Cursor cursor = context.getContentResolver().query(programUri, null, null, null, null);
        if (!cursor.moveToFirst()) {
            return -1L;
        }
        PreviewProgram program = PreviewProgram.fromCursor(cursor);
        return program.getId();
    }

    /**
     * A program whose intent URI ends in "/42" yields 42. A non-numeric tail throws
     * NumberFormatException, which the catch in onHandleIntent absorbs. Equal ids collapse to one
     * entry.
     */
    private Set<Long> getProgramsId(Set<PreviewProgram> localPrograms) {
        Set<Long> set = new HashSet<>();
        for (PreviewProgram program : localPrograms) {
            String uri = program.getIntentUri().toString();
            uri = uri.substring(uri.lastIndexOf("/") + 1);
            set.add(Long.valueOf(uri));
        }
        return set;
    }

    private Set<PreviewProgram> findPrograms(Context context, Long channelId) {
        Cursor cursor = context.getContentResolver()
                .query(TvContractCompat.buildPreviewProgramsUriForChannel(channelId), null, null, null, null);
        Set<PreviewProgram> set = new HashSet<>();
        // The cursor starts before the first row, so moveToNext visits every row.
        while (cursor.moveToNext()) {
            set.add(PreviewProgram.fromCursor(cursor));
        }
        cursor.close();
        return set;
    }

    /**
     * A VectorDrawable is drawn at its intrinsic size onto an ARGB_8888 canvas; any other drawable
     * resource is decoded by BitmapFactory.
     */
    private static Bitmap convertToBitmap(Context context, int vectorResId) {
        Drawable vectorDrawable = context.getDrawable(vectorResId);
        Bitmap bitmap;
        if (vectorDrawable instanceof VectorDrawable) {
            bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(),
                    vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            vectorDrawable.draw(canvas);
        } else {
            bitmap = BitmapFactory.decodeResource(context.getResources(), vectorResId);
        }
        return bitmap;
    }
}
