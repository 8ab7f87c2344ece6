/*
 * Cordova plugin that turns start, stop and settings requests from the web layer into start or
 * stop commands for TorService. execute parks each CallbackContext in a map under a fresh id.
 * onStart or onStop then queues a thread-pool task that sends TorService an intent with a
 * "command" extra. At once, without waiting for the service, it removes the callback and answers
 * OK. Unknown actions are answered with an ERROR result instead.
 */
package tv.getsee.mobile.orbot;

import android.content.Intent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.getsee.mobile.services.TorService;

public class OrbotPlugin extends CordovaPlugin {
    private static final Logger log = LoggerFactory.getLogger(OrbotPlugin.class);

    /**
     * Ids come from an increasing counter, so each request keeps its own entry in callbacks until
     * it is answered.
     */
    private final AtomicLong callbackIdGenerator = new AtomicLong();
    private final Map<Long, CallbackContext> callbacks = new ConcurrentHashMap<>();

    @Override
    public synchronized boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        log.info("handle incoming request. {} {}", action, args);
        final long callbackId = callbackIdGenerator.incrementAndGet();
        callbacks.put(callbackId, callbackContext);
        if ("settings".equals(action)) {
            log.info("orbot: settings changed");
            // A missing or null key counts as off. args must hold an object at index 0 or
            // getJSONObject throws. For example, {"trackerProxy":true} starts Tor and {} stops it.
            boolean trackerProxy = (!args.getJSONObject(0).isNull("trackerProxy") && args.getJSONObject(0).getBoolean("trackerProxy"));
            boolean peersProxy = (!args.getJSONObject(0).isNull("peersProxy") && args.getJSONObject(0).getBoolean("peersProxy"));
            // start if any proxy is enabled, stop if both are disabled
            if (trackerProxy || peersProxy) {
                onStart(callbackId);
            } else
                onStop(callbackId);
        } else if ("start".equals(action)) {
            onStart(callbackId);
        } else if ("stop".equals(action)) {
            onStop(callbackId);
        } else {
            log.warn("unknown action in orbot plugin: {}", action);
            // The entry is dropped here because no onStart or onStop call will remove it.
            callbacks.remove(callbackId);
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "unknown action"));
        }
        // true is returned even for unknown actions; the error travels through the callback
        // instead.
        return true;
    }

    private void onStop(long callbackId) {
        log.info("stopping tor...");
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // The intent is built inside the pool task, so startService runs off the calling
                // thread.
                Intent intent = new Intent(cordova.getActivity().getApplicationContext(), TorService.class);
                intent.putExtra("command", "stop");
                cordova.getActivity().startService(intent);
            }
        });
        CallbackContext callback = callbacks.remove(callbackId);
        if (callback != null)
            callback.sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }

    private void onStart(long callbackId) {
        log.info("starting tor...");
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(cordova.getActivity().getApplicationContext(), TorService.class);
                intent.putExtra("command", "start");
                cordova.getActivity().startService(intent);
            }
        });

        run(callbackId);
    }


    private void run(long callbackId) {
        CallbackContext callback = callbacks.remove(callbackId);

        if (callback != null)
            callback.sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }


}
