/*
 * Full-screen ad popup. It holds an inner GSBanner WebView below a dark top panel that has a close
 * button and a countdown text. show() copies the ad fields into the inner banner and shows it. It
 * then starts three timer threads: one closes the popup after closeTime, one reveals the close
 * button after closeBtnTime, and one posts a countdown about every second. The threads never touch
 * views themselves. They post String[] messages to popupHandler, which runs each command on the
 * thread that built the popup.
 */
package tv.getsee.mobile.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GSPopup extends Popup<RelativeLayout> {

	/**
	 * Кросс-фреймворк логгер для текущего класса
	 */
	public static final Logger log = LoggerFactory.getLogger(GSPopup.class);
	
	private GSBanner popup;
	private Button closeBtn;
	private TextView text;
	
	private Handler popupHandler;
	
	private Thread closePopupThread;
	private Thread showCloseBtnThread;
	private Thread updateTimeLeftThread;
	
	public GSPopup(Context context) {
		super(new RelativeLayout(context), BannerTypeEnum.Getsee);
		
		popup = new GSBanner(context);
		// The fixed ids 1008–1011 let RelativeLayout rules refer to sibling views. The WebView's
		// BELOW rule points at 1011, which is set on the top panel further down.
		popup.getBannerView().setId(1008);
		closeBtn = new Button(context);
		closeBtn.setId(1009);
		text = new TextView(context);
		text.setId(1010);
		
		LayoutParams contentBannerLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT, 
				LayoutParams.FILL_PARENT);
		contentBannerLayoutParams.addRule( RelativeLayout.BELOW, 1011);
		popup.getBannerView().setLayoutParams(contentBannerLayoutParams);
		
			
        Resources r = context.getResources();
        // Converts 40 dp to pixels using densityDpi/160; at 320 dpi this gives 80 px for each side
        // of the square button.
        float px = 40 * (r.getDisplayMetrics().densityDpi / 160f);
        int size4Btn = (int) px;
		LayoutParams closeButtonParams = new LayoutParams(size4Btn, size4Btn);
		closeButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
		closeBtn.setLayoutParams( closeButtonParams );
		closeBtn.setText("X");
		closeBtn.setVisibility(View.GONE);
		closeBtn.setOnClickListener( new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				close();
				
			}
		});
		closeBtn.setFocusable(true);
		closeBtn.setFocusableInTouchMode(true);
		
		LayoutParams timerParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Margins are a quarter of the button size, for example 20 px at 320 dpi.
		timerParams.rightMargin = size4Btn / 4;
		timerParams.topMargin = size4Btn / 4;
		timerParams.bottomMargin = size4Btn / 4;
		// Both the END and RIGHT rules are set, so the text sits at the right edge whether or not
		// the END rule is honoured.
		timerParams.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
		timerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		text.setLayoutParams(timerParams);
		text.setTextSize(18);
		
		LayoutParams topParams = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		topParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		RelativeLayout topPanel = new RelativeLayout(context);
		topPanel.setBackgroundColor(Color.DKGRAY);
		topPanel.setLayoutParams(topParams);
		topPanel.setId(1011);
		
		this.banner.addView(popup.getBannerView());
		this.banner.addView(topPanel);
		topPanel.addView(closeBtn);
		topPanel.addView(text);
		
		// A Handler made without a Looper binds to the constructing thread's Looper. The popup
		// must therefore be built on a thread that has one, normally the main thread, and every
		// command then runs there.
		popupHandler = new Handler() {
			
			@Override
    	    public void handleMessage(Message msg) {
    	    	
    	    	String[] str = (String[]) msg.obj;
    	    	
    	    	// An empty array is ignored. The first element picks the command.
    	    	if ( str != null && str.length == 0 ) return;
    	    	
    	    	String command = str[0];
    	    	
    	    	if ( command != null ) {
    	    		
    	    		if (command.equals("showCloseBtn")) {
    	    			closeBtn.setVisibility(View.VISIBLE);
        			}
    	    		
    	    		if (command.equals("close")) {
    	    			close();
    	    		}
    	    		
    	    		if (command.equals("updateText") ) {

    	    			// updateText needs a second element holding whole seconds. A value of 0 or
    	    			// less hides the text instead of showing it.
    	    			int timeLeft = Integer.parseInt(str[1]);
    	    			if ( timeLeft > 0) {
        	    			text.setText("До закрытия рекламы осталось " + timeLeft +
        	    					"с");
        	    			text.setVisibility(View.VISIBLE);
    	    			} else {
    	    				text.setVisibility(View.GONE);
    	    			}
    	    		}
    	    	}
    	    }
		};
	}

	@SuppressLint("ClickableViewAccessibility")
    @Override
	public void show(boolean sendGA) throws Exception {
		
		// Hiding the button again means a popup shown a second time waits for closeBtnTime before
		// the button reappears.
		closeBtn.setVisibility(View.GONE);
		
		closePopupThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// Thread.sleep takes milliseconds, so closeTime and closeBtnTime are in
					// milliseconds.
					Thread.sleep( closeTime );
					Message m = new Message();
					String[] data = new String[1];
					data[0] = "close";
					m.obj = data;
			        popupHandler.sendMessage(m);
				} catch (Exception e) {
					log.info("Failed to close popup because of exception ", e);
				}
			}
		} );
		
		showCloseBtnThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					Thread.sleep( closeBtnTime );
					
					Message m = new Message();
					String[] data = new String[1];
					data[0] = "showCloseBtn";
					m.obj = data;
			        popupHandler.sendMessage(m);
				} catch (Exception e) {
					log.info("Failed to show close popup button because of exception ", e);
				}
			}
		} );
		
		updateTimeLeftThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					
					long startTime = System.currentTimeMillis();
					long current = startTime;
					
					// Integer division truncates the seconds left. For example, closeTime 10000
					// with 3 ms elapsed gives 9997/1000 = 9. Because current is read before each
					// sleep, each value reflects time up to about a second earlier. The loop ends
					// once elapsed time passes closeTime, and its last value can be 0, which hides
					// the text.
					while ( (current - startTime) <= closeTime) {
						Message m = new Message();
						String[] data = new String[2];
						data[0] = "updateText";
						data[1] = String.valueOf( ( closeTime - ( current - startTime ) ) / 1000 );
						m.obj = data;
				        popupHandler.sendMessage(m);
				        current = System.currentTimeMillis();
						Thread.sleep( 1000 );
					}
				} catch (Exception e) {
					log.info("Failed to show close popup button because of exception ", e);
				}
			}
		} );
		
		// The inner banner is shown before the container becomes visible; the timers start only
		// after that. It shows this popup's ad.
		popup.setId(id);
		popup.setLocation(location);
		popup.setShowPrice(showPrice);
		popup.setClickPrice(clickPrice);
		// setUrl runs the URI check, so a malformed url throws here, before anything is shown or
		// any timer starts.
		popup.setUrl(url);
		popup.setClickUrl(clickUrl);
		popup.show(sendGA);
		
		banner.setVisibility(View.VISIBLE);
		
		updateTimeLeftThread.start();
		
		// close() interrupts these threads, so a popup closed earlier and shown again is not
		// closed by the earlier show's timer.
		closePopupThread.start();
		showCloseBtnThread.start();
		
	}
	
	@Override
	public void close() {
		// Stops this show's timers, hides the container, then blanks and hides the inner web banner.
		for (Thread timer : new Thread[] {closePopupThread, showCloseBtnThread, updateTimeLeftThread}) {
			if (timer != null) {
				timer.interrupt();
			}
		}
		banner.setVisibility(View.GONE);
		popup.close();
	}

}
