/*
 * Local HTTP server that serves three banner HTML files (top, bottom, popup) and builds URLs
 * pointing at them. Host, port, banner files and listeners are all static and set through static
 * setters. Listeners are grouped by event in a map and run by executeListeners, which start calls
 * with SERVER_START once the server is up. serve allows only the HTML extension and picks the file
 * by whether the path contains TOP_banner, BOTTOM_banner or POPUP_banner.
 */
package tv.getsee.mobile.adsserver;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.getsee.mobile.ads.AdsLocationEnum;
import tv.getsee.mobile.adsserver.listeners.AdsServerListener;
import tv.getsee.mobile.torrent.stream.http.FileType;
import tv.getsee.mobile.torrent.stream.http.nanohttpd.NanoHTTPD;
import tv.getsee.mobile.torrent.stream.http.nanohttpd.SimpleWebServer;

public class AdsServer extends SimpleWebServer {
	
	private static final Logger log = LoggerFactory.getLogger(AdsServer.class);
	
	private static AdsServer instance = null;
	private static String serverHost;
	private static Integer serverPort;
	
	/**
	 * Volatile so a serving thread sees banner files set from another thread.
	 */
	private static volatile File topBanner;
	private static volatile File bottomBanner;
	private static volatile File popupBanner;
	
	private static Map<AdsServerEvents, Set<AdsServerListener>> listeners = new ConcurrentHashMap<>();
	
	public static AdsServer getInstance(){
		return null;
	}
	
	private AdsServer(){
		// Host and port are read here, so setServerHost and setServerPort must run before
		// construction.
		super(serverHost, serverPort, true);
	}
	
	public static void addServerListener(AdsServerListener listener){
		// The set for an event is created on first use; adding the same listener twice keeps one
		// entry because it is a HashSet.
		Set<AdsServerListener> set = listeners.get(listener.event);
		if(set == null){
			set = new HashSet<>();
			listeners.put(listener.event, set);
		}
		set.add(listener);
	}
	
	public static void removeListeners(){
		listeners.clear();
	}
	
    /**
     * Returns at once when no listener is registered for the event; otherwise every listener gets
     * the same params.
     */
    public static synchronized void executeListeners(AdsServerEvents event, Object... params){
		Set<AdsServerListener> eventListeners = listeners.get(event);
    	if(eventListeners == null){
			return;
    	}
		for(AdsServerListener listener: eventListeners){
			listener.handleEvent(params);
		}
	}
	
	public static void setServerHost(String host){
		serverHost = host;
	}
	
	public static void setServerPort(Integer port){
		serverPort = port;
	}
	
	public static void setTopBanner(File banner) {
		topBanner = banner;
	}
	
	public static void setBottomBanner(File banner) {
		bottomBanner = banner;
	}
	
	public static void setPopupBanner(File banner) {
		popupBanner = banner;
	}
	
	public String getBannerUrl(File banner){
		String fileName = banner.getName();
    	try {
    		// URLEncoder turns spaces into "+", which a URL path would take literally, so they
    		// become "%20": "TOP banner.html" gives "TOP%20banner.html". If encoding fails the raw
    		// name is used.
    		fileName = URLEncoder.encode(fileName, "utf-8").replace("+", "%20");
    	} catch(UnsupportedEncodingException e) {
    		log.error ("Unsupported encoding in file name");
    	}
    	return "http://" + getHostname() + ":" + getListeningPort() + "/" + fileName;
	}
	
	public String[] getBannersUrls(){
		String[] response = new String[3];
		// Indices are fixed: 0 top, 1 bottom, 2 popup; an unset banner yields an empty string.
		response[0] = topBanner == null ? "" : getBannerUrl(topBanner);
		response[1] = bottomBanner == null ? "" : getBannerUrl(bottomBanner);
		response[2] = popupBanner == null ? "" : getBannerUrl(popupBanner);
		return response;
	}
	
	@Override
    public NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session) {
    	
    	String uri = session.getUri();
    	// Takes the text after the last dot, "/TOP_banner.html" gives "html"; with no dot
    	// lastIndexOf is -1, so the whole URI is compared.
    	String extension = uri.substring(uri.lastIndexOf('.') + 1);
    	FileType fileType;
    	NanoHTTPD.Response response;
    	try {
    		if (extension.equals(FileType.HTML.extension)) {
	    		fileType = FileType.HTML;
	    	} else {
	    		return getForbiddenResponse("You can't access this location");
	    	}
    		// Substring checks in this order, so the first matching location wins and any path
    		// merely containing the marker is served that file.
    		if (uri.contains(AdsLocationEnum.TOP.name() + "_banner")) {
    			response = newFixedFileResponse(topBanner, fileType.mimeType);
    		} else if (uri.contains(AdsLocationEnum.BOTTOM.name() + "_banner")) {
    			response = newFixedFileResponse(bottomBanner, fileType.mimeType);
    		} else if (uri.contains(AdsLocationEnum.POPUP.name() + "_banner")) {
    			response = newFixedFileResponse(popupBanner, fileType.mimeType);
    		} else {
    			response = getForbiddenResponse("You can't access this location");
    		}
 			// Also runs for the forbidden response from the else branch; any exception thrown here
 			// or above becomes a forbidden response carrying the message.
 			fileType.setHeaders(response);
    	} catch (Exception e) {
            response = getForbiddenResponse("Failed to get file because of " + e.getMessage());
        }
    	return response;
    }
    
    @Override
    public void start() throws IOException {
    	super.start();
    	// Listeners run only after the server started, receiving the server as their single
    	// parameter.
    	executeListeners(AdsServerEvents.SERVER_START, this);
    }
    
    public enum AdsServerEvents {
	    SERVER_START, SERVER_RESPONSE
    }
}
