package org.apache.cordova;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The JavaScript side of Cordova's bridge, for the launcher and the tests: hands a call to the
 * activity's PluginManager as the page's exec would, and collects what the plugins send back, each
 * as the JavaScript the page would run.
 */
public class Bridge extends NativeToJsMessageQueue.BridgeMode {

	private final CordovaActivity activity;
	private final List<String> messages = new ArrayList<>();
	private int nextId;

	public Bridge(CordovaActivity activity) throws ReflectiveOperationException {
		this.activity = activity;
		Field field = CordovaWebViewImpl.class.getDeclaredField("nativeToJsMessageQueue");
		field.setAccessible(true);
		NativeToJsMessageQueue queue = (NativeToJsMessageQueue) field.get(activity.appView);
		Field modes = NativeToJsMessageQueue.class.getDeclaredField("bridgeModes");
		modes.setAccessible(true);
		queue.addBridgeMode(this);
		queue.setBridgeMode(((List<?>) modes.get(queue)).size() - 1);
	}

	public PluginManager plugins() {
		return activity.appView.getPluginManager();
	}

	/** Returns the callback id of the call. */
	public String exec(String service, String action, String rawArgs) {
		String callbackId = service + (++nextId);
		plugins().exec(service, action, callbackId, rawArgs);
		return callbackId;
	}

	/** What the plugins sent back since the last call, oldest first. */
	public synchronized List<String> take() {
		List<String> taken = new ArrayList<>(messages);
		messages.clear();
		return taken;
	}

	@Override
	public synchronized void onNativeToJsMessageAvailable(NativeToJsMessageQueue queue) {
		for (String js; (js = queue.popAndEncodeAsJs()) != null; ) {
			messages.add(js);
		}
	}
}
