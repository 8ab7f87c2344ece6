/*
 * Abstract ad banner that wraps a View and carries the ad's id, location, prices, size and URLs;
 * callers set these before show(). show() loads the URL when the view is a WebView, makes it
 * visible and can report the display. Reporting goes to AdsStatisticsController and as a Flurry
 * event. Subclasses override show, close or setUrl to suit their view type.
 */
package tv.getsee.mobile.ads;

import android.view.View;
import android.webkit.WebView;

import com.flurry.android.FlurryAgent;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.getsee.mobile.ads.statistics.AdsStatisticsController;
import tv.getsee.mobile.ads.statistics.AdsStatisticsEnum;
import tv.getsee.mobile.media.MediaPlugin;

public abstract class Banner<T extends View> {

	/**
	 * Кросс-фреймворк логгер для текущего класса
	 */
	public static final Logger log = LoggerFactory.getLogger(Banner.class);
	
	protected int id;
	protected BannerTypeEnum type;
	protected int location;
	protected int showPrice;
	protected int clickPrice;
	protected int height;
	protected boolean percentHeight;
	protected String clickUrl;
	protected String url;
	protected T banner;
	
	/**
	 * Every banner view is made focusable, including in touch mode.
	 */
	public Banner(T banner, BannerTypeEnum type) {
		this.banner = banner;
		this.banner.setFocusable(true);
		this.banner.setFocusableInTouchMode(true);
		this.type = type;
	}
	
	/**
	 * The declared Exception lets overriding versions fail to their callers, but this body catches
	 * everything. A failure is logged and reported as SHOW_FAIL, and that report is itself guarded
	 * so it cannot escape.
	 */
	public void show(boolean sendGA) throws Exception {
		 try {
				if (banner instanceof WebView) {
					WebView w = (WebView) banner;
					w.clearCache(true);
					w.getSettings().setJavaScriptEnabled(true);
					w.setWebViewClient(new GSWebViewClient());
					w.loadUrl(url);
				}
				banner.setVisibility(View.VISIBLE);
				// The display is counted only when the caller asks for it, so a repeated show can
				// skip the report.
				if (sendGA) {
					sendGAShowEvent();
				}
			} catch (Exception e) {
				try {
					log.debug("Failed to show banner {}", this, e);
					AdsStatisticsController.sendAdsStatistics(this.id, this.location, AdsStatisticsEnum.SHOW_FAIL);
				} catch (Exception e2) {
					log.debug("Failed to send error event {}", e2);
				}
			}
	}
	
	/**
	 * Loading about:blank stops whatever the WebView was showing before it is hidden. Other view
	 * types are only hidden.
	 */
	public void close() {
		if (banner instanceof WebView) {
			((WebView) banner).loadUrl("about:blank");
		}
		banner.setVisibility(View.GONE);
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public int getId() {
		return id;
	}
	
	public BannerTypeEnum getType() {
		return type;
	}
	
	public void setLocation(int location) {
		this.location = location;
	}
	
	public int getLocation() {
		return location;
	}
	
	public void setClickPrice(int price) {
		this.clickPrice = price;
	}
	
	public T getBannerView() {
		return banner;
	}
	
	public int getClickPrice() {
		return clickPrice;
	}
	
	public void setShowPrice(int price) {
		this.showPrice = price;
	}
	
	public int getShowPrice() {
		return showPrice;
	}
	
	public void setHeight(int height, boolean percentHeight) {
		this.height = height;
		this.percentHeight = percentHeight;
	}
	
	public int getHeight() {
		return height;
	}
	
	public boolean getPercentHeight() {
		return percentHeight;
	}
	
	public String getUrl() {
		return url;
	}
	
	/**
	 * The java.net.URI constructor throws URISyntaxException on malformed text and
	 * NullPointerException on null. In either case the stored url keeps its previous value.
	 */
	public void setUrl(String url) throws Exception {
		// check banner URL for correctness
		URI u = new URI(url);
		this.url = u.toString();
	}
	
	
	public String getClickUrl() {
		return clickUrl;
	}
	
	public void setClickUrl(String url) {
		clickUrl = url;
	}
	 
	
	/**
	 * Records a CLICK statistic and then a Flurry event, with the click price as the amount. Any
	 * failure in either step is only logged.
	 */
	public void sendGAClickEvent() {
		try {
			AdsStatisticsController.sendAdsStatistics(this.id, this.location, AdsStatisticsEnum.CLICK);
			Map<String, String> params = new HashMap<String, String>();
			params.put("bannerId", Integer.toString(id));
			params.put("amount", Integer.toString(clickPrice));
			params.put("utm_source", MediaPlugin.UTM_SOURCE);
			FlurryAgent.logEvent("Android:BannerMobile:Click", params);
		} catch (Exception e) {
			log.debug("Failed to send GA Banner Click event {}", e);
		}
		
	}
	
	/**
	 * This mirrors sendGAClickEvent, using SHOW_DONE and the show price.
	 */
	public void sendGAShowEvent() {
		 try {
			AdsStatisticsController.sendAdsStatistics(this.id, this.location, AdsStatisticsEnum.SHOW_DONE);
			Map<String, String> params = new HashMap<String, String>();
			params.put("bannerId", Integer.toString(id));
			params.put("amount", Integer.toString(showPrice));
			params.put("utm_source", MediaPlugin.UTM_SOURCE);
			FlurryAgent.logEvent("Android:BannerMobile:Show", params);
		 } catch (Exception e) {
			log.debug("Failed to send GA Banner Show event {}", e);
		 }
	}
}
