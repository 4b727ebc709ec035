/*
 * Shows the traffic that TrafficStats counted, offloaded to Wi-Fi and over the mobile network, and
 * the Wi-Fi sessions counted, with a button that resets them.
 */
package com.ixvirio.offloader;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.ixvirio.hotspot.HotspotSessionReporter;
import com.ixvirio.hotspot.TrafficStats;

import java.text.DateFormat;
import java.util.Date;

/**
 * Rebuilds the whole page as one HTML string on every resume and after every reset, and loads it
 * into the WebView. No figures are kept between calls.
 */
public class HotspotUsageScreenActivity extends Activity {
	private WebView mWebView;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.usage_screen);
		mWebView = (WebView) findViewById(R.id.offload_webview);
		Button clear = (Button) findViewById(R.id.usage_screen_clear_button);
		clear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Both the traffic counters and the session count are reset, and then show runs
				// straight away. The page would otherwise keep the old numbers, because clicking
				// does not pass through onResume.
				TrafficStats.reset(HotspotUsageScreenActivity.this);
				HotspotSessionReporter.getInstance(HotspotUsageScreenActivity.this).resetSessionCount();
				show();
			}
		});
	}

	public void onResume() {
		super.onResume();
		show();
	}

	/**
	 * Builds one table row for a resource-id label and two counter keys. The fourth cell is their
	 * sum: 1200 sent and 800 received give 2000.
	 */
	private String row(int label, String sentKey, String receivedKey) {
		long sent = TrafficStats.get(this, sentKey);
		long received = TrafficStats.get(this, receivedKey);
		return "<tr><th>" + getString(label) + "</th><td>" + sent + "</td><td>" + received + "</td><td>"
			+ (sent + received) + "</td></tr>";
	}

	private void show() {
		// A SINCE value of 0 prints as "-" rather than being formatted as a date at the start of
		// the epoch.
		long since = TrafficStats.get(this, TrafficStats.SINCE);
		String html = "<html><body><h3>" + getString(R.string.traffic_statistics) + "</h3><table>"
			+ "<tr><th></th><th>" + getString(R.string.sent) + "</th><th>" + getString(R.string.received)
			+ "</th><th>" + getString(R.string.total) + "</th></tr>"
			+ row(R.string.offload, TrafficStats.WIFI_SENT, TrafficStats.WIFI_RECEIVED)
			+ row(R.string.cellular, TrafficStats.CELL_SENT, TrafficStats.CELL_RECEIVED)
			+ "</table><p>" + getString(R.string.total_wifi_sessions) + ": "
			+ HotspotSessionReporter.getInstance(this).getSessionCount() + "</p><p>" + getString(R.string.since) + " "
			+ (since == 0 ? "-" : DateFormat.getDateTimeInstance().format(new Date(since))) + "</p></body></html>";
		// The page is passed as inline data with the text/html type, so nothing is fetched from
		// the network.
		mWebView.loadData(html, "text/html", "utf-8");
	}
}
