package tv.getsee.mobile.utils;

import android.net.Uri;

public final class IntentUriHelper {

    public static final String GETSEE_SCHEMA = "getsee://";

    private IntentUriHelper() {
    }

    public static Uri openAnthology(Long anthologyId) {
        return Uri.parse(GETSEE_SCHEMA + "anthologies/" + anthologyId);
    }

}
