/*
 * Fetches JSON from the catalog server over HTTP POST. Each public method builds query parameters
 * and the X-App-UUID and X-App-Ver headers, then hands off to one shared request routine. That
 * routine appends the parameters to the catalog host plus a path, attaches the WebView cookies for
 * that URL, reads the whole response body and returns only its "data" object. A malformed URL, an
 * I/O error or unparseable JSON yields null rather than an exception, so callers must null-check
 * every result.
 */
package tv.getsee.mobile.utils;

import android.net.Uri;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.getsee.mobile.BuildConstants;
import tv.getsee.mobile.DBDownloadInfoHelper;
import tv.getsee.mobile.GetseeApp;
import tv.getsee.mobile.MainGetseeActivity;

public final class GetSeeRest {
    private static final Logger log = LoggerFactory.getLogger(MainGetseeActivity.class);
    /**
     * Resolved once, during class initialization, from the application context.
     */
    private static final DBDownloadInfoHelper dbhelper = DBDownloadInfoHelper.getInstance(GetseeApp.getAppContext());

    private static final String SEARCH_ANTHOLOGIES = "/m/catalog/anthologies";
    private static final String NEW_ANTHOLOGIES_PATH = "/profile/notifications/anthologies";
    private static final String SUBSCRIPTION_PATH = "/profile/subscriptions/form";
    private static final String ANTHOLOGY_INFO_PATH = "/m/catalog/data/item/core";


    /**
     * Unlike the other request methods, this one reads uuid and version from stored properties
     * instead of taking them as arguments; a null query sends only the dpr parameter.
     */
    public static JSONObject searcAnthologies(String query) {
        String uuid = dbhelper.getProperty("uuid");
        String verstion = dbhelper.getProperty("version");
        log.info("get top anthologies from server");

        Map<String, String> parameters = new HashMap<String, String>();
        // The cast requires the stored constant to be a String; any other type throws
        // ClassCastException here.
        parameters.put("dpr", (String) GetseeApp.getConstant("devicePixelRatio"));
        if (query != null)
            parameters.put("text", query);
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("X-App-UUID", uuid);
        headers.put("X-App-Ver", verstion);
        JSONObject result = getDataFromServer(SEARCH_ANTHOLOGIES, parameters, headers);
        return result;
    }

    public static JSONObject getSubscriptionsData(String uuid, String version) {
        log.info("Getting subscriptions data from server");

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("X-App-UUID", uuid);
        headers.put("X-App-Ver", version);

        // Null parameters skip query-string building, so the request URL is just host plus path.
        JSONObject result = getDataFromServer(SUBSCRIPTION_PATH, null, headers);

        return result;
    }

    public static JSONObject getNewAnthologiesData(String uuid, String version) {
        log.info("Getting new anthologies data from server");

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("X-App-UUID", uuid);
        headers.put("X-App-Ver", version);

        JSONObject result = getDataFromServer(NEW_ANTHOLOGIES_PATH, null, headers);

        return result;
    }

    public static JSONObject getAnthologyData(String anthologyId, String uuid, String version) {
        log.info("Getting anthology data from server");

        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("id", anthologyId);
        parameters.put("dpr", (String) GetseeApp.getConstant("devicePixelRatio"));

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("X-App-UUID", uuid);
        headers.put("X-App-Ver", version);

        JSONObject result = getDataFromServer(ANTHOLOGY_INFO_PATH, parameters, headers);

        return result;

    }

    private static JSONObject getDataFromServer(String servletPath, Map<String, String> parameters,
                                                Map<String, String> headers) {
        log.info("Getting data from server");
        JSONObject returnObject = null;

        StringBuilder urlBuilder = new StringBuilder(BuildConstants.CatalogServletHost);
        urlBuilder
                .append(servletPath);
        // The first key gets a "?" prefix and every later key gets "&". HashMap iteration decides
        // the order, so {id=5, dpr=2} may produce either path?id=5&dpr=2 or path?dpr=2&id=5.
        if (parameters != null && parameters.size() > 0) {
	    String nextSimbol = "?";
	    Set<String> parameterKeys = parameters.keySet();
	    for (String key : parameterKeys) {
	        // Only values are percent-encoded; keys are appended exactly as given.
	        urlBuilder.append(nextSimbol).append(key).append("=").append(Uri.encode(parameters.get(key)));
	        if ("?".equals(nextSimbol)) {
	            nextSimbol = "&";
	        }
	    }

        }
        String requestUrl = urlBuilder.toString();
        URL url = null;
        try {
            url = new URL(requestUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }

        // Cookies come from the WebView CookieManager, so this request carries whatever cookies
        // the app's web views hold for the URL; getCookie returns null when there are none.
        String cookie = CookieManager.getInstance().getCookie(requestUrl);
        log.info("Got cookies: {}", cookie != null);

        HttpURLConnection conection = null;
        BufferedReader reader = null;
        StringBuffer responseContent = new StringBuffer();

        try {
            conection = (HttpURLConnection) url.openConnection();
            conection.setRequestProperty("Cookie", cookie);
            if (headers != null) {
                Set<String> headersKeys = headers.keySet();
                for (String key : headersKeys) {
                    // addRequestProperty appends rather than replaces, so a caller header that
                    // repeats a name adds a second value.
                    conection.addRequestProperty(key, headers.get(key));
                }
            }
            // The method must be set before getInputStream opens the connection. No body is
            // written, so all data travels in the query string and headers.
            conection.setRequestMethod("POST");
            // An HTTP error status makes getInputStream throw IOException, which lands in the
            // catch below and returns null. Lines are joined without their line breaks, which JSON
            // parsing tolerates.
            reader = new BufferedReader(new InputStreamReader(conection.getInputStream()));

            String inputLine;
            while ((inputLine = reader.readLine()) != null) {
                responseContent.append(inputLine);
            }
        } catch (IOException e) {
            log.error("Error while get data ", e);
            return null;
        } finally {
            // Runs on the success path and on the early return alike, closing the reader and
            // releasing the connection.
            if (reader != null)
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            if (conection != null)
                conection.disconnect();
        }
        if (responseContent != null) {
            try {
                returnObject = new JSONObject(responseContent.toString());
                // The top-level object must hold a "data" object. If it is missing or not an
                // object, getJSONObject throws JSONException and null is returned; an empty body
                // fails parsing the same way.
                returnObject = returnObject.getJSONObject("data");
            } catch (JSONException e) {
                log.error("Error while get subscriptions", e);
                return null;
            }
        }
        log.info("Got data from server: {}", returnObject);
        return returnObject;
    }

}
