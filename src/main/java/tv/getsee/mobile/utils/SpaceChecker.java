/*
 * Answers free-space queries asynchronously. diskSpaceAvailable stores the callback under a new id
 * and sends the path and id to TorrentServiceDispatcher as an "availableSpace" command.
 * spaceCallback, called later with that id, removes the callback and runs it once.
 */
package tv.getsee.mobile.utils;

import android.annotation.SuppressLint;
import android.arch.core.util.Function;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

import tv.getsee.mobile.services.TorrentServiceDispatcher;

public class SpaceChecker {

    @SuppressLint("UseSparseArrays")
    private static final HashMap<Long, Function<Long, Void>> CALLBACKS = new HashMap<>();
    private static final AtomicLong CALLBACK_SEQUENCE = new AtomicLong(0);

    private SpaceChecker() {}

    public static void diskSpaceAvailable(String path, Function<Long, Void> function, Context context) {
        // With a null function nothing is registered and no command is sent.
        if (function != null) {
            long sequence = CALLBACK_SEQUENCE.incrementAndGet();
            CALLBACKS.put(sequence, function);
            Intent intent = new Intent(context, TorrentServiceDispatcher.class);
            intent.putExtra("command", "availableSpace");
            intent.putExtra("path", path);
            intent.putExtra("callbackId", sequence);
            context.startService(intent);
        }
    }

    /**
     * Unknown ids, or ids whose callback has already run, are ignored because remove returns null.
     */
    public static void spaceCallback(long callbackId, long space) {
        Function<Long, Void> callback = CALLBACKS.remove(callbackId);
        if (callback != null) {
            callback.apply(space);
        }
    }
}
