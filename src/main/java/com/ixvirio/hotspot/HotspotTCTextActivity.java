/*
 * Shows a hotspot's or a provider's terms, loaded from the url extra.
 */
package com.ixvirio.hotspot;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class HotspotTCTextActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tc_text);
		String url = getIntent().getStringExtra("url");
		if (url != null) {
			((WebView) findViewById(R.id.tc_webview)).loadUrl(url);
		}
	}
}
