/*
 * Resolves app storage locations: the external cache directory and a private "work" directory,
 * both captured once when the object is constructed. It also builds a cache-busting catalog URL.
 * Torrent lookups check the work directory first and fall back to the cache directory.
 */
package tv.getsee.mobile.utils;

import android.content.Context;
import android.support.annotation.NonNull;

import java.io.File;

import tv.getsee.mobile.BuildConstants;

public class GetSeePathUtils {
    private final File cacheDir;
    private final File oldWorkDir;

    public GetSeePathUtils(Context context) {
        cacheDir = context.getExternalCacheDir();
        oldWorkDir = context.getDir("work", Context.MODE_PRIVATE);
    }

    public String getCacheUrl() {
        // _dc carries the current time in milliseconds, so each call yields a distinct URL.
        return BuildConstants.CatalogServletHost + "/m/catalog/caches?_dc=" + System.currentTimeMillis();
    }

    public File getAppCacheDir() {
        return cacheDir;
    }

    @NonNull
    public File getTorrentFile(String infohash) {
        File result = new File(oldWorkDir, new File(infohash, "torrent").getAbsolutePath());
        // The fallback path is returned even if it does not exist either, so callers must still
        // check existence.
        if (!result.exists()) {
            result = new File(cacheDir, new File(infohash, "z.torrent").getAbsolutePath());
        }
        return result;
    }
}
