/*
 * WebView banner for Getsee ads. show() adds a touch listener before the base show loads the URL.
 * Each ACTION_DOWN records a click, then opens clickUrl in an external ACTION_VIEW activity, but
 * only if it is an http or https URL. Otherwise it only logs. The listener returns false, so the
 * WebView still gets every touch.
 */
package tv.getsee.mobile.ads;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.getsee.mobile.ads.statistics.AdsStatisticsController;
import tv.getsee.mobile.ads.statistics.AdsStatisticsEnum;

public class GSBanner extends Banner<WebView> {

	/**
	 * Кросс-фреймворк логгер для текущего класса
	 */
	
	public static final Logger log = LoggerFactory.getLogger(GSBanner.class);
	
	public GSBanner(Context context) {
		super(new WebView(context), BannerTypeEnum.Getsee);
	}
	
	@Override
	public void show(boolean sendGA) throws Exception {
		// A new listener replaces the previous one on each show, so clicks are not counted twice.
		banner.setOnTouchListener( new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
					sendGAClickEvent();
					// The scheme check keeps non-web links, such as javascript: or intent:
					// strings, from being sent to startActivity.
					if (clickUrl != null && (URLUtil.isHttpUrl(clickUrl) || URLUtil.isHttpsUrl(clickUrl)) ) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(clickUrl));
                        banner.getContext().startActivity(intent);
                        AdsStatisticsController.sendAdsStatistics(id, location, AdsStatisticsEnum.OPEN_IN_BROWSER);
                    } else {
                    	log.debug("Click Url for banner {} is NULL or not valid", id);
                    }
				}
				
				return false;
			}
		});
		
		super.show(sendGA);
	}
}
