/*
 * Shows the help page in a WebView from a base64-encoded HTML string resource and keeps link
 * navigation inside the view. The back key steps back through the view's history before it leaves
 * the activity, and pause and resume are passed to the WebView through HotspotUtil.
 */
package com.ixvirio.offloader;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixvirio.hotspot.HotspotUtil;

/**
 * Activity for the Hotspot help page. 
 */
public class HotspotHelpActivity extends Activity {

	// Layout associated with this activity.
	private WebView webView = null;


	/**
	 * Inflate the activity and load the help text into the web view.
	 */
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
		setContentView( R.layout.help );

		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new HotspotHelpWebViewClient());

		// The resource holds base64 text, so the encoding argument must stay "base64" for it to
		// render as HTML.
		webView.loadData(getResources().getString(R.string.encoded_help_text), "text/html", "base64");
	}

	public boolean onKeyDown( int keyCode, KeyEvent event ) {
		// Use the back button to navigate back within the web view while it
		// has history.
		if( keyCode == KeyEvent.KEYCODE_BACK && 
				webView != null && 
				webView.canGoBack() == true) {
			// Returning true consumes the key, so the activity stays open while the page history
			// has entries.
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void onPause() {
		super.onPause();
		HotspotUtil.callWebViewOnPause(webView);
	}

	protected void onResume() {
		super.onResume();
		HotspotUtil.callWebViewOnResume(webView);
	}

	/*
	 * Loads links inside the web view itself.
	 */
	private class HotspotHelpWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			//Links starting with "tel" are ignored.
			if(!url.startsWith("tel")) {
				view.loadUrl(url);
			}
			// Always returns true, so no link is handed to another app; links starting with "tel"
			// are therefore dropped entirely.
			return true;
		}


	};



};
