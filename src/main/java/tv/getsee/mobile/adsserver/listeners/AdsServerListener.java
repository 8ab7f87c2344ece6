/*
 * Callback tied to one AdsServer event; subclasses override handleEvent, which does nothing by
 * default.
 */
package tv.getsee.mobile.adsserver.listeners;

import tv.getsee.mobile.adsserver.AdsServer;

public class AdsServerListener {
	public final AdsServer.AdsServerEvents event;
	
	public AdsServerListener(AdsServer.AdsServerEvents event) {
		this.event = event;
	}
	
	public void handleEvent(Object... params){}
}
