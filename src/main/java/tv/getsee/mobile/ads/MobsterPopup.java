/*
 * Shows a popup ad backed by a FlexLayout and hides it again after closeTime milliseconds. show
 * loads the ad, shows the popup, then starts a thread that sleeps and posts a message to a
 * Handler, so close runs on the thread whose looper the handler was bound to when the popup was
 * built. close stops that timer, detaches the layout, and puts a new hidden FlexLayout with the
 * same id and layout params into the same parent.
 */
package tv.getsee.mobile.ads;

import agency.mobster.FlexLayout;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

public class MobsterPopup extends Popup<FlexLayout>{
	/**
	 * Only a message whose first string is "closeMobsterPopup" closes the popup; messages with a
	 * null, empty or other payload are ignored.
	 */
	private final Handler popupHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			String[] data = (String[])msg.obj;
			if(data != null && data.length != 0) {
				if(data[0] != null && data[0].equals("closeMobsterPopup")) {
					close();
				}
			}
		}
	};
	
	private Thread closePopupThread;
	
	public MobsterPopup(Context context){
		super(new FlexLayout(context), BannerTypeEnum.Mobster);
	}
	
	@Override
	public void show(boolean sendGA) throws Exception {
		// FlexLayout asks for the ad of the placement hash in url, as MobsterBanner does.
		banner.show(url);
		super.show(sendGA);
		closePopupThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// When close interrupts this sleep, an InterruptedException is caught and
					// logged, so no close message is sent.
					Thread.sleep(closeTime);
					Message msg = new Message();
					msg.obj = new String[] {"closeMobsterPopup"};
					popupHandler.sendMessage(msg);
				} catch (Exception e) {
					Banner.log.info("Failed to close popup because of exception ", e);
				}
			}
		});
		closePopupThread.start();
	}
	
	@Override
	public void close(){
		// The earlier show's timer must not close a popup shown again.
		if (closePopupThread != null) {
			closePopupThread.interrupt();
		}
		// The banner must be attached to a ViewGroup here, since its parent is cast and used
		// without a null check.
		ViewGroup parent = (ViewGroup) banner.getParent();
		parent.removeView(banner);
		int id = banner.getId();
		ViewGroup.LayoutParams layoutParams = banner.getLayoutParams();
		banner.clearAnimation();
		banner.destroyDrawingCache();
		// The old view is dropped rather than reused; copying the id and layout params keeps id
		// lookups and layout working for the new view.
		banner = new FlexLayout(banner.getContext());
		banner.setLayoutParams(layoutParams);
		banner.setId(id);
		banner.setVisibility(View.GONE);
		banner.setFocusable(true);
		banner.setFocusableInTouchMode(true);
		parent.addView(banner);
	}
}
