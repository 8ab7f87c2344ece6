/*
 * Reports ad events to the catalog servlet as a GET request carrying provider id, event code,
 * location, device UUID and user id. Each call runs on its own new thread, so callers never block
 * and never see failures, which are only logged at debug level. The static UUID and user id are
 * read when that thread builds the query, so they must be set beforehand or the query carries the
 * text "null".
 */
package tv.getsee.mobile.ads.statistics;

import java.net.HttpURLConnection;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.getsee.mobile.BuildConstants;

public class AdsStatisticsController {
	public static final String ServletStatisticsAdsPath	= "/m/statistics/ads";
	public static final Logger log = LoggerFactory.getLogger(AdsStatisticsController.class);
	
	private static String deviceUUID = null;
	private static Long userId = null;
	
	public static void setDeviceUUID(String deviceUUID){
		AdsStatisticsController.deviceUUID = deviceUUID;
	}
	
	public static void setUserId(Long userId){
		AdsStatisticsController.userId = userId;
	}
	
	public static void sendAdsStatistics(final int providerId, final int location, final AdsStatisticsEnum statParam){
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection con = null;
				try {
					String params = "?provider_id=" + providerId + 
							"&stat_param=" + statParam.code + 
							"&location=" + location + 
							"&device_uuid=" + deviceUUID + 
							"&user_id=" + String.valueOf(userId);
					
					log.info ("Sending statistics to {}", BuildConstants.CatalogServletHost + ServletStatisticsAdsPath + params);
					URL url = new URL(BuildConstants.CatalogServletHost + ServletStatisticsAdsPath + params);
					con = (HttpURLConnection) url.openConnection();
					con.setDoOutput(false);
					con.setRequestMethod("GET");
					// Opening and closing the input stream sends the request and waits for the
					// reply; the response body itself is ignored.
					con.getInputStream().close();
				} catch(Exception e){
					log.debug ("Failed to send banner statistics to servlet {}", e);
				} finally {
					if (con != null) {
						con.disconnect();
					}
				}
			}
		}).start();
	}
}
