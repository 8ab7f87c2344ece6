/*
 * Plays the URL from getMediaUrl on a platform MediaPlayer drawn on a full-screen SurfaceView.
 * Playback runs asynchronously: onCreate sets the source and calls prepareAsync, then onPrepared
 * seeks and starts. Completion, the back button or an error ends the activity through finishAt or
 * fail. Subclasses change the URL, and the result's base extras, by overriding getMediaUrl and
 * newResult.
 */
package tv.getsee.mobile.media;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The app's player, on the platform's media player. It starts at "position" (ms) and returns
 * RESULT_OK with the position reached (0 when played to the end), or RESULT_CANCELED with a
 * "message" when the media can't be played.
 */
public class VLCPlayerActivity extends Activity implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, SurfaceHolder.Callback {

    public static final String VIDEO_URL = "videoUrl";
    /**
     * The profile's hardware decoding mode; the platform's player chooses its decoder itself.
     */
    public static final String HW_MODE = "hwMode";

    protected MediaPlayer player;
    /**
     * True once a result is set; finish checks it so that every exit path, including a plain
     * finish call, returns a result.
     */
    private boolean resultSet;

    protected String getMediaUrl() {
        return getIntent().getStringExtra(VIDEO_URL);
    }

    /**
     * The result's extras besides position and message.
     */
    protected Intent newResult() {
        return new Intent();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView surface = new SurfaceView(this);
        setContentView(surface);
        // The surface callback attaches the display in surfaceCreated, once the surface exists.
        surface.getHolder().addCallback(this);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnErrorListener(this);
        player.setOnCompletionListener(this);
        try {
            player.setDataSource(this, Uri.parse(getMediaUrl()));
            player.prepareAsync();
        } catch (Exception e) {
            // Any exception from setting the source or starting preparation ends the activity with
            // RESULT_CANCELED and a message.
            fail("Не удалось открыть " + getMediaUrl() + ": " + e.getMessage());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The "position" extra is in milliseconds; without it playback starts at 0.
        mp.seekTo(getIntent().getIntExtra("position", 0));
        mp.start();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("Ошибка воспроизведения " + what + "/" + extra);
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        finishAt(0);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        player.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onBackPressed() {
        // Back reports the current playback position.
        finishAt(player.getCurrentPosition());
    }

    private void finishAt(int position) {
        Intent result = newResult();
        result.putExtra("position", position);
        setResult(RESULT_OK, result);
        resultSet = true;
        finish();
    }

    private void fail(String message) {
        Intent result = newResult();
        result.putExtra("message", message);
        setResult(RESULT_CANCELED, result);
        resultSet = true;
        finish();
    }

    @Override
    public void finish() {
        if (!resultSet) {
            // finishAt sets resultSet and calls finish again, and this time the call reaches
            // super.finish. Without this branch, a finish call from elsewhere would leave no
            // result.
            finishAt(player.getCurrentPosition());
            return;
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Frees the player's resources; the player must not be used after this point.
        player.release();
        super.onDestroy();
    }
}
