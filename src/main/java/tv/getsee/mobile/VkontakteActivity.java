/*
 * Loads the VK OAuth authorize page in a WebView and watches every URL the page starts loading.
 * The app id comes from the launching intent's "vkAppId" extra. When the page redirects to
 * blank.html with a code, the code goes back to the caller as the "code" extra with RESULT_OK.
 * Error redirects and any exception during parsing finish the activity with RESULT_CANCELED.
 */
package tv.getsee.mobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class VkontakteActivity extends Activity{
	WebView webview;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		
		webview = (WebView) findViewById(R.id.web);
		
		webview.getSettings().setJavaScriptEnabled(true);
        webview.setVerticalScrollBarEnabled(false);
        webview.setHorizontalScrollBarEnabled(false);
        webview.clearCache(true);
        webview.setWebViewClient(new VkWebViewClient());
        // If the extra is absent, string concatenation puts the literal text "null" into the
        // client_id parameter.
        String vkAppId = getIntent().getStringExtra("vkAppId"); 
        String url = "https://oauth.vk.com/authorize?client_id=" + vkAppId 
        		+ "&scope=offline,wall,groups,email&redirect_uri=https://oauth.vk.com/blank.html&response_type=code&v=5.80";
        
        webview.loadUrl(url);
        webview.setVisibility(View.VISIBLE);
	}

	

	class VkWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// The check runs when a page starts loading, so the activity finishes as soon as the
			// redirect begins, without waiting for blank.html to render.
			parseUrl(url);
		}
	
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}
		
		private void parseUrl(String url) {
			try {
				if (url == null) {
					return;
				} 
				else if (url.startsWith("https://oauth.vk.com/blank.html#code")) {
					if (!url.contains("error")) {
						String code = url.replace("https://oauth.vk.com/blank.html#code=", "");
						webview.setVisibility(View.GONE);
						// Copying the launching intent hands its original extras back to the
						// caller along with "code".
						Intent returnIntent = new Intent(getIntent());
						returnIntent.putExtra("code", code);
						setResult(RESULT_OK,returnIntent);
						finish();
					} else {
						setResult(RESULT_CANCELED);
						finish();
					}
				} 
				else if(url.contains("error?err")) { 
					setResult(RESULT_CANCELED);
					finish();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				setResult(RESULT_CANCELED);
				finish();
			}

		}

	}

}
