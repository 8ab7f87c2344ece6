package tv.getsee.mobile.media;

import android.content.Intent;

/**
 * Plays "mediaUrl" like the video player and echoes the caller's "callback" id in its result.
 */
public class AudioStreamActivity extends VLCPlayerActivity {

    @Override
    protected String getMediaUrl() {
        return getIntent().getStringExtra("mediaUrl");
    }

    @Override
    protected Intent newResult() {
        return new Intent().putExtra("callback", getIntent().getLongExtra("callback", 0));
    }
}
