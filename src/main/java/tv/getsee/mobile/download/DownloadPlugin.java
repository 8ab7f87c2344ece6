/*
 * Connects Cordova JavaScript calls to a torrent download service. `execute` passes each action to
 * a method that packs its arguments into an Intent and starts `TorrentServiceDispatcher` from
 * Cordova's thread pool. Replies come back later as local broadcasts on the download-service
 * action, which the receiver built in `pluginInitialize` decodes by its "command" extra. A request
 * that expects a reply stores its `CallbackContext` in `callbackMap` under a number from
 * `callbackCount` and sends that number in the Intent; the receiver removes the entry when the
 * matching broadcast arrives and resolves it. Progress goes to the single callback kept by the
 * "initialize" action, and the receiver is registered on init and resume and unregistered on
 * pause.
 */
package tv.getsee.mobile.download;

import android.Manifest.permission;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FileUtils;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.getsee.mobile.AbstractTorrentPlugin;
import tv.getsee.mobile.download.jlibtorrent.DownloadError;
import tv.getsee.mobile.services.TorrentServiceDispatcher;
import tv.getsee.mobile.utils.GetSeePathUtils;

public class DownloadPlugin extends AbstractTorrentPlugin {
    private static final Logger log = LoggerFactory.getLogger(DownloadPlugin.class);
    public static final String TV_GETSEE_MOBILE_SERVICES_DOWNLOAD_SERVICE = "tv.getsee.mobile.services.DownloadService";
    public static final String SHARE_ID = "shareId";
    public static final String EPISODE = "episode";
    public static final String GET_INFOHASH = "getInfohash";

    /**
     * Pending requests keyed by callback number. Request methods put entries and the receiver
     * removes them, possibly on different threads, so a concurrent map is used. Removing on reply
     * means a second broadcast with the same number finds nothing and is ignored.
     */
    private final Map<Long, CallbackContext> callbackMap = new ConcurrentHashMap<Long, CallbackContext>();
    /**
     * One counter is shared by every request kind, so a number names at most one pending request
     * across listFiles, download, delete, pauseResume and getInfohash.
     */
    private AtomicLong callbackCount = new AtomicLong(0);

    /**
     * Built once in `pluginInitialize` and reused by `onResume` to register again after `onPause`
     * removed it.
     */
    private volatile BroadcastReceiver receiver;
    /**
     * The JavaScript callback from the "initialize" action. It stays open for repeated progress
     * results; until it is set, progress broadcasts are dropped.
     */
    private volatile CallbackContext progressCallback;
    /**
     * Tracks whether the receiver is currently registered, so that `onResume` and `onPause`
     * neither register it twice nor unregister it when it is not registered.
     */
    final AtomicBoolean broadcasterRegistered = new AtomicBoolean();

    /**
     * Supplies the cache directory used as the fallback location for resume data.
     */
    private GetSeePathUtils getSeePathUtils;

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
        getSeePathUtils = new GetSeePathUtils(this.cordova.getActivity());
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // A broadcast without extras or without a "command" extra throws here; the
                    // outer catch logs it and the broadcast is dropped.
                    String command = intent.getExtras().getString("command");
                    if (command.equals("send")) {
                        // "send" carries a JSON array of download states as a string, and each
                        // element is forwarded to the progress callback.
                        JSONArray progressJsonArray = new JSONArray(intent.getExtras().getString("jsonArray"));
                        sendProgress(progressJsonArray);
                    } else if (command.equals("saveResumeData")) {
                        byte[] bytes = intent.getByteArrayExtra("bytes");
                        String infohash = intent.getExtras().getString("download_infohash");
                        // Resume data for a download is written to the file chosen by
                        // `getResumeData`. A write failure is only logged, so that one bad write
                        // does not stop later broadcasts.
                        File path = getResumeData(infohash);
                        try {
                            FileUtils.writeByteArrayToFile(path, bytes);
                        } catch (Throwable e) {
                            log.warn("Exception on save resume data", e);
                        }
                    } else if (command.equals("sendDownloadCallback")) {
                        // A missing extra reads as 0, which is also the first number
                        // `callbackCount` hands out.
                        long callBackNumber = intent.getLongExtra("callBackNumber", 0);
                        // Each downloadCallbackStatus value picks a status and payload; for
                        // example "invalidAction" answers INVALID_ACTION with the ALLOW_3G code
                        // and message. A status not listed below leaves the entry in the map
                        // unresolved.
                        if (intent.getExtras().getString("downloadCallbackStatus").equals("invalidAction")) {
                            CallbackContext callbackContext = callbackMap.remove(callBackNumber);
                            if (callbackContext != null) {
                                JSONObject resultJson = new JSONObject();
                                resultJson.put("error", DownloadError.ALLOW_3G.getCode());
                                resultJson.put("message", DownloadError.ALLOW_3G.getMessage());
                                PluginResult result = new PluginResult(PluginResult.Status.INVALID_ACTION, resultJson);
                                callbackContext.sendPluginResult(result);
                            }
                        } else
                        if (intent.getExtras().getString("downloadCallbackStatus").equals("statusError")) {
                            CallbackContext callbackContext = callbackMap.remove(callBackNumber);
                            if (callbackContext != null) {
                                JSONObject resultJson = new JSONObject();
                                resultJson.put("error", DownloadError.ALREADY_EXIST.getCode());
                                resultJson.put("message", DownloadError.ALREADY_EXIST.getMessage());
                                PluginResult result = new PluginResult(PluginResult.Status.ERROR, resultJson);
                                callbackContext.sendPluginResult(result);
                            }
                        } else if (intent.getExtras().getString("downloadCallbackStatus").equals("sentToAnotherApp")) {
                            CallbackContext callbackContext = callbackMap.remove(callBackNumber);
                            if (callbackContext != null) {
                                PluginResult result = new PluginResult(PluginResult.Status.OK, "Передано стороннему приложению");
                                callbackContext.sendPluginResult(result);
                            }
                            // Unlike the other branches, the external chooser opens even when no
                            // pending callback was found for this number.
                            String url = intent.getExtras().getString("torrentUri");
                            openExternal(url);
                        } else if (intent.getExtras().getString("downloadCallbackStatus").equals("sentToInnerDownloader")) {
                            CallbackContext callbackContext = callbackMap.remove(callBackNumber);
                            if (callbackContext != null) {
                                // The service sends the names as a JSON string, which is parsed
                                // and returned as an array. It is parsed only when a caller is
                                // still waiting.
                                JSONArray jsonArray = new JSONArray(intent.getExtras().getString("jsonNames"));
                                PluginResult result = new PluginResult(PluginResult.Status.OK, jsonArray);
                                callbackContext.sendPluginResult(result);
                            }
                        } else if (intent.getExtras().getString("downloadCallbackStatus").equals("noMediaDir")) {
                            CallbackContext callbackContext = callbackMap.remove(callBackNumber);
                            if (callbackContext != null) {
                                JSONObject resultJson = new JSONObject();
                                resultJson.put("message", "Папка для загрузок недоступна");
                                PluginResult result = new PluginResult(PluginResult.Status.INVALID_ACTION, resultJson);
                                callbackContext.sendPluginResult(result);
                            }
                        } else if (intent.getExtras().getString("downloadCallbackStatus").equals("noSpace")) {
                            CallbackContext callbackContext = callbackMap.remove(callBackNumber);
                            if (callbackContext != null) {
                                JSONObject resultJson = new JSONObject();
                                resultJson.put("error", DownloadError.NO_FREE_SPACE.getCode());
                                resultJson.put("message", DownloadError.NO_FREE_SPACE.getMessage());
                                PluginResult result = new PluginResult(PluginResult.Status.INVALID_ACTION, resultJson);
                                callbackContext.sendPluginResult(result);
                            }
                        } else if (intent.getExtras().getString("downloadCallbackStatus").equals("startDownload")) {
                            CallbackContext callbackContext = callbackMap.remove(callBackNumber);
                            if (callbackContext != null) {
                                PluginResult result = new PluginResult(PluginResult.Status.OK, "Файл добавлен в очередь");
                                callbackContext.sendPluginResult(result);
                            }
                        } else if (intent.getExtras().getString("downloadCallbackStatus").equals("error")) {
                            CallbackContext callbackContext = callbackMap.remove(callBackNumber);
                            if (callbackContext != null) {
                                String rusName = intent.getExtras().getString("rusName");

                                JSONObject resultJson = new JSONObject();
                                resultJson.put("message", "Не удалось найти торрент файл для раздачи " + rusName);
                                PluginResult result = new PluginResult(PluginResult.Status.ERROR, resultJson);
                                callbackContext.sendPluginResult(result);
                            }
                        }
                    } else if (command.equals("listFiles")) {
                        long callBackNumber = intent.getLongExtra("callBackNumber", 0);
                        // When the service sends no list, an empty array is answered instead, so
                        // the caller still gets a result.
                        if (intent.getExtras().getString("jsonArray") != null) {
                            JSONArray jsonArray = new JSONArray(intent.getExtras().getString("jsonArray"));
                            CallbackContext callbackContext = callbackMap.remove(callBackNumber);
                            if (callbackContext != null) {

                                listFiles(jsonArray, callbackContext);
                            }
                        } else {
                            CallbackContext callbackContext = callbackMap.remove(callBackNumber);
                            if (callbackContext != null) {
                                JSONArray jsonArray = new JSONArray();
                                listFiles(jsonArray, callbackContext);
                            }
                        }
                    } else if (command.equals("sendDeleteCallback")) {
                        long callBackNumber = intent.getLongExtra("callBackNumber", 0);
                        // "nothingDelete" and "successDelete" both resolve OK with no payload;
                        // only "failureDelete" reports ERROR.
                        if (intent.getExtras().getString("downloadCallbackStatus").equals("nothingDelete")) {
                            CallbackContext callbackContext = callbackMap.remove(callBackNumber);
                            if (callbackContext != null) {
                                PluginResult result = new PluginResult(PluginResult.Status.OK);
                                callbackContext.sendPluginResult(result);
                            }
                        } else if (intent.getExtras().getString("downloadCallbackStatus").equals("successDelete")) {
                            CallbackContext callbackContext = callbackMap.remove(callBackNumber);
                            if (callbackContext != null) {
                                PluginResult result = new PluginResult(PluginResult.Status.OK);
                                callbackContext.sendPluginResult(result);
                            }
                        } else if (intent.getExtras().getString("downloadCallbackStatus").equals("failureDelete")) {
                            CallbackContext callbackContext = callbackMap.remove(callBackNumber);
                            if (callbackContext != null) {
                                PluginResult result = new PluginResult(PluginResult.Status.ERROR);
                                callbackContext.sendPluginResult(result);
                            }
                        }
                    } else if (command.equals("pauseResumeCallback")) {
                        // Pause/resume replies use the "callbackId" extra, not "callBackNumber". A
                        // missing id reads as -1 and is skipped, so no pending entry is touched.
                        long callbackId = intent.getExtras().getLong("callbackId", -1);
                        if (callbackId != -1) {
                            CallbackContext callbackContext = callbackMap.remove(callbackId);
                            if (callbackContext != null) {
                                PluginResult result = new PluginResult(PluginResult.Status.OK);
                                callbackContext.sendPluginResult(result);
                            }
                        }
                    } else if (command.equals("getInfohashCallback")) {
                        String infohash = intent.getExtras().getString("download_infohash", null);
                        long callbackId = intent.getExtras().getLong("callbackId", -1);
                        if (callbackId != -1) {
                            CallbackContext callbackContext = callbackMap.remove(callbackId);
                            if (callbackContext != null) {
                                // A missing infohash becomes an empty ERROR result; otherwise the
                                // infohash string is returned.
                                PluginResult result = infohash == null ? new PluginResult(PluginResult.Status.ERROR) :
                                        new PluginResult(PluginResult.Status.OK, infohash);
                                callbackContext.sendPluginResult(result);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any parse or lookup failure ends up here. The broadcast is dropped and any
                    // callback it would have resolved stays in `callbackMap`.
                    log.error("", e);
                }
            }
        };
        // The flag is set before registration so that a following `onPause` sees it and
        // unregisters.
        broadcasterRegistered.set(true);
        LocalBroadcastManager.getInstance(cordova.getActivity()).registerReceiver(receiver,
                new IntentFilter(TV_GETSEE_MOBILE_SERVICES_DOWNLOAD_SERVICE));
    }

    /**
     * Opens a system chooser so the user can hand the torrent URI to another app. This is used
     * when the service reports "sentToAnotherApp".
     */
    private void openExternal(String tourrentFileUrl) {
        Uri intentUri = Uri.parse(tourrentFileUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW,
                intentUri);
        // Lets the chosen client read the URI when it is a content URI that it could not otherwise
        // open.
        intent.setFlags(intent.getFlags() | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // `setDataAndType` sets both values together, because calling `setType` alone would clear
        // the data URI set by the constructor.
        intent.setDataAndType(intentUri, "application/x-bittorrent");

        Intent selectApp = Intent.createChooser(intent, "Выберите торрент клиент");
        // A new task is needed because the chooser is started from a plugin callback rather than
        // from an activity's own flow.
        selectApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        cordova.getActivity().startActivity(selectApp);
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        // Registers the receiver again after a pause. Broadcasts sent while it was unregistered
        // are lost, so the service is then asked below to resend the progress of all downloads.
        if (!broadcasterRegistered.get()) {
            broadcasterRegistered.set(true);
            LocalBroadcastManager.getInstance(cordova.getActivity()).registerReceiver(receiver,
                    new IntentFilter(TV_GETSEE_MOBILE_SERVICES_DOWNLOAD_SERVICE));
        }

        final Intent intent = new Intent(cordova.getActivity(), TorrentServiceDispatcher.class);
        intent.putExtra("command", "sendAllDownloadsProgress");
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                cordova.getActivity().startService(intent);
            }
        });
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
        if (receiver != null) {
            if (broadcasterRegistered.get()) {
                broadcasterRegistered.set(false);
                LocalBroadcastManager.getInstance(cordova.getActivity()).unregisterReceiver(receiver);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Asks the service to hide its notifications. The receiver's registration is left as
        // `onPause` left it.
        final Intent intent = new Intent(cordova.getActivity(), TorrentServiceDispatcher.class);
        intent.putExtra("command", "hideNotifications");
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                cordova.getActivity().startService(intent);
            }
        });
        log.info("unregister  BroadcastReceiver");
    }

    /**
     * Handles "initialize". On API 23 and later it asks for whichever storage permissions are
     * missing without waiting for the user's answer. It then keeps the callback for progress and
     * sends the configuration to the service.
     */
    private void initContext(JSONArray inputs, CallbackContext callbackContext) throws JSONException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(cordova.getActivity(), permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                permissions.add(permission.READ_EXTERNAL_STORAGE);
            }
            if (ContextCompat.checkSelfPermission(cordova.getActivity(), permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                permissions.add(permission.WRITE_EXTERNAL_STORAGE);
            }
            if (!permissions.isEmpty()) {
                ActivityCompat.requestPermissions(
                        cordova.getActivity(),
                        permissions.toArray(new String[permissions.size()]),
                        69);
            }
        }
        // This replaces any earlier progress callback, so only the most recent "initialize" caller
        // receives progress.
        progressCallback = callbackContext;
        final Intent intent = new Intent(cordova.getActivity(), TorrentServiceDispatcher.class);
        // The first input is a JSON string. It is parsed and serialized again, so malformed input
        // throws out of `execute` before the service is started, though `progressCallback` has
        // already been replaced.
        JSONObject config = new JSONObject(inputs.getString(0));
        intent.putExtra("command", "initContext");
        intent.putExtra("download_args", config.toString());
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                cordova.getActivity().startService(intent);
            }
        });
    }

    @Override
    public boolean execute(String action, JSONArray inputs, final CallbackContext callbackContext) throws JSONException {
        log.debug("execute: " + action);
        if ("stopService".equals(action)) {
            log.info("stopService message received");
            stopService();
        } else if ("initialize".equals(action)) {
            initContext(inputs, callbackContext);
        } else if ("settings".equals(action)) {
            final Intent intent = new Intent(cordova.getActivity(), TorrentServiceDispatcher.class);
            JSONObject config = new JSONObject(inputs.getString(0));
            intent.putExtra("command", "initProperties");
            intent.putExtra("download_args", config.toString());
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    cordova.getActivity().startService(intent);
                }
            });
        } else if ("download".equals(action)) {
            download(inputs, callbackContext);
        } else if ("getFileById".equals(action)) {
            // accepted without doing anything
        } else if ("listFiles".equals(action)) {
            // The callback is stored before the service starts, so a quick reply always finds its
            // entry.
            long current = callbackCount.getAndIncrement();
            callbackMap.put(current, callbackContext);
            final Intent intent = new Intent(cordova.getActivity(), TorrentServiceDispatcher.class);
            intent.putExtra("command", "listFiles");
            intent.putExtra("callBackNumber", current);
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    cordova.getActivity().startService(intent);
                }
            });
        } else if ("pauseResume".equals(action)) {
            pauseResume(inputs, callbackContext);
        } else if ("deleteFile".equals(action)) {
            deleteFile(inputs, callbackContext);
        } else if (GET_INFOHASH.equals(action)) {
            getInfohash(inputs, callbackContext);
        } else {
            return false;
        }
        return true;
    }

    /**
     * The input is parsed before the callback is stored. A parse error is therefore answered at
     * once and leaves no entry in the map. For example, {"shareId":5} sends shareId 5 and no
     * episode extra.
     */
    private void getInfohash(JSONArray inputs, CallbackContext callbackContext) {
        long callbackId = callbackCount.getAndIncrement();
        final Intent intent = new Intent(cordova.getActivity(), TorrentServiceDispatcher.class);
        intent.putExtra("callbackId", callbackId);

        try {
            JSONObject json = inputs.getJSONObject(0);
            long shareId = json.getLong(SHARE_ID);
            intent.putExtra(SHARE_ID, shareId);
            intent.putExtra("command", GET_INFOHASH);
            // `isNull` is true both for a missing key and for an explicit null, and in either case
            // the episode extra is left out.
            if (!json.isNull(EPISODE)) {
                int episode = json.getInt(EPISODE);
                intent.putExtra(EPISODE, episode);
            }
        } catch (JSONException e) {
            callbackContext.error("JSON parse error");
            log.warn("getInfohash JSON parse error: {}", inputs);
            return;
        }

        callbackMap.put(callbackId, callbackContext);
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                cordova.getActivity().startService(intent);
            }
        });
    }

    /**
     * Delivers a file list and keeps the JavaScript callback open, so later results can be sent to
     * the same callback.
     */
    private void listFiles(JSONArray jsonArray, CallbackContext callbackContext) throws JSONException {
        PluginResult result = new PluginResult(PluginResult.Status.OK, jsonArray);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
    }

    /**
     * The callback is stored before the input is parsed. The download description is forwarded
     * unchanged as the "raw_local_file" string, together with the callback number.
     */
    protected void download(JSONArray json, CallbackContext callbackContext) throws JSONException {

        long current = callbackCount.getAndIncrement();
        callbackMap.put(current, callbackContext);

        String item = json.getString(0);
        final JSONObject download = new JSONObject(item);
        final Intent intent = new Intent(cordova.getActivity(), TorrentServiceDispatcher.class);
        intent.putExtra("command", "download");
        intent.putExtra("raw_local_file", download.toString());
        intent.putExtra("callBackNumber", current);
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                cordova.getActivity().startService(intent);
            }
        });

    }

    @NonNull
    private File getResumeData( String infohash) {
        File file = new File(webView.getContext().getDir("work", Context.MODE_PRIVATE),
                new File(infohash, "resume").getAbsolutePath());
        if (!file.exists()) {
            file = new File( getSeePathUtils.getAppCacheDir(),
                    new File(infohash, "resume").getAbsolutePath());

        }
        return file;
    }

    protected void pauseResume(JSONArray json, CallbackContext callbackContext) throws JSONException {
        JSONObject item = new JSONObject(json.getString(0));
        String infohash = item.getString("infohash");
        // A missing or null "fileIndex" becomes a null Integer. The Integer overload of `putExtra`
        // resolves to `Serializable`, so the null is stored rather than unboxed.
        Integer index = item.isNull("fileIndex") ? null : item.getInt("fileIndex");
        final Intent pauseResumeIntent = new Intent(cordova.getActivity(), TorrentServiceDispatcher.class);
        // This path numbers with `incrementAndGet` while the others use `getAndIncrement`. Both
        // read the same counter, so numbers stay distinct.
        long callbackId = callbackCount.incrementAndGet();
        callbackMap.put(callbackId, callbackContext);
        pauseResumeIntent.putExtra("command", "pauseResume");
        pauseResumeIntent.putExtra("download_infohash", infohash);
        pauseResumeIntent.putExtra("download_index", index);
        pauseResumeIntent.putExtra("callbackId", callbackId);
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                cordova.getActivity().startService(pauseResumeIntent);
            }
        });
    }

    /**
     * Tells the service to stop. No reply is expected or waited for.
     */
    protected void stopService() throws JSONException {
        final Intent intent = new Intent(cordova.getActivity(), TorrentServiceDispatcher.class);
        intent.putExtra("command", "stopService");
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                cordova.getActivity().startService(intent);
            }
        });
    }

    protected void deleteFile(JSONArray json, CallbackContext callbackContext) throws JSONException {
        long current = callbackCount.getAndIncrement();
        callbackMap.put(current, callbackContext);

        JSONObject item = new JSONObject(json.getString(0));
        String infohash = item.getString("infohash");
        // A missing or null "removeFiles" counts as true, so by default the downloaded files are
        // deleted with the torrent.
        boolean deleteFiles = item.isNull("removeFiles") || item.getBoolean("removeFiles");

        final Intent intent = new Intent(cordova.getActivity(), TorrentServiceDispatcher.class);
        intent.putExtra("command", "delete");
        intent.putExtra("download_infohash", infohash);
        intent.putExtra("download_drop_file", deleteFiles);
        intent.putExtra("callBackNumber", current);

        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                cordova.getActivity().startService(intent);
            }
        });
    }

    /**
     * Progress results keep the callback open so that the same JavaScript callback receives many
     * updates. With no progress callback set, the result is silently discarded.
     */
    private void sendCallback(JSONObject result) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
        pluginResult.setKeepCallback(true);
        if (progressCallback != null) {
            progressCallback.sendPluginResult(pluginResult);
        }
    }

    private void sendProgress(JSONArray progress) {
        // Sends one result per download. An element that is not an object is logged and skipped,
        // and the rest are still sent.
        for (int i = 0; i < progress.length(); i++) {
            try {
                final JSONObject download = progress.getJSONObject(i);
                sendCallback(download);
            } catch (JSONException e) {
                log.error("exception send progress", e);
            }
        }
    }
}
