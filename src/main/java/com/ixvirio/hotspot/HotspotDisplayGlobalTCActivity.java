/*
 * Shows a terms screen whose HTML comes from a base64 string resource, and stores the user's
 * answer as 1 or -1 under "global-tc-accepted" in the "hotspotservice" preferences. onCreate picks
 * a prefix length from the screen area and loads only that prefix first. When that page finishes,
 * the web client either enables Accept and Decline or, if doSecondLoad is set, swaps in a second
 * client, schedules the full text after 500 ms and shows a cancelable progress dialog. The
 * HotspotService is told through EulaScreenState intents when the screen is created and when it is
 * destroyed.
 */
package com.ixvirio.hotspot;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Displays the global Terms and Conditions and records whether the user accepts or declines them.
 */
public class HotspotDisplayGlobalTCActivity extends Activity {
	private static final String TAG = "HotspotDisplayGlobalTCActivity";
	/**
	 * Progress dialog shown while the full text loads; onStop sets it to null, so a later
	 * page-finished callback skips dismissing it.
	 */
	private SimpleProgressDialog mProgress = null;
	/**
	 * True when onCreate loaded only a prefix, so the first page-finished callback must load the
	 * full text; false when the prefix cut threw and the whole text was loaded at once.
	 */
	private boolean doSecondLoad;

	/**
	 * Loads the Terms and Conditions text into the web view.
	 * 
	 * @param Bundle savedInstanceState.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getIntent();
		setContentView(R.layout.eula);

		// Keep the activity hidden until the first page has loaded
		setVisible(false);

		// Get resources
		final WebView wv = (WebView) findViewById(R.id.eula_webview);
		final String tos = getResources().getString(R.string.global_tc_text);

		// First client: runs when the load started by onCreate finishes, makes the activity
		// visible and decides whether a second load is needed.
		wv.setWebViewClient(new WebViewClient() {
			/**
			 * Called when the resources are loaded
			 * 
			 * @param view The WebView that is initiating the callback.
			 * @param url The url of the page.
			 */
			@Override
			public void onPageFinished(WebView view, String url) {
				setVisible(true);
				// The client is replaced before reloading, so the full-text load reports to the
				// inner client instead of starting yet another reload.
				if (doSecondLoad) {
					// second part of loading the web view, pick up the rest of the EULA text if was cut off
					wv.setWebViewClient(new WebViewClient() {
						/**
						 * Called when the resources are loaded
						 * 
						 * @param view The WebView that is initiating the callback.
						 * @param url The url of the page.
						 */
						@Override
						public void onPageFinished(WebView view, String url) {
							/*
							 * NOTE: Remove the WebViewClient (may not be necessary)
							 */
							wv.setWebViewClient(null);
							// mProgress is null if onStop ran before the full text finished
							// loading.
							if (mProgress != null) {
								mProgress.dismiss();
							}
							// Accept and Decline are enabled only here, after the full text has
							// loaded, not after the prefix.
							Button acceptButton = (Button) findViewById(R.id.eula_accept);
							acceptButton.setEnabled(true);
							Button declineButton = (Button) findViewById(R.id.eula_decline);
							declineButton.setEnabled(true);
						}
					});
					final Timer t = new Timer();
					// Timer runs its task on a background thread, so the load is posted back with
					// runOnUiThread because WebView must be used from the UI thread. The timer's
					// thread ends once its one task has run.
					t.schedule(new TimerTask() {
						@Override
						public void run() {
							runOnUiThread(new Runnable() {
								public void run() {
									wv.loadData(tos, "text/html", "base64");
								}
							});
							t.cancel();
						}
					}, 500);

					// Cancelling this dialog closes the whole activity, not just the dialog.
					mProgress = SimpleProgressDialog.show(HotspotDisplayGlobalTCActivity.this, null, null, true,
							true, new DialogInterface.OnCancelListener() {

								public void onCancel(DialogInterface dialog) {
									finish();
								}
							});
				} else {
					// The whole text was loaded in one pass, so the buttons can be enabled at
					// once.
					Button acceptButton = (Button) findViewById(R.id.eula_accept);
					acceptButton.setEnabled(true);
					Button declineButton = (Button) findViewById(R.id.eula_decline);
					declineButton.setEnabled(true);
				}
			}
		});

		// Makes an educated guess about how much of the eula fits on screen based on the display size
		// and loads that part first. If the text is shorter than the chosen length, substring throws
		// an IndexOutOfBoundsException and the whole text is loaded at once instead.
		Display d = getWindowManager().getDefaultDisplay();
		int width = d.getWidth();
		int height = d.getHeight();
		try {
			// Example: a 480x800 display gives area 384000, which falls in the under-400000 band
			// and loads the first 1000 characters. Every cut length is a multiple of four, so the
			// prefix is made of complete base64 groups.
			int area = width * height;
			doSecondLoad = true;
			if (area < 80000) {
				wv.loadData(tos.substring(0, 500), "text/html", "base64");
			} else if (area < 400000) {
				wv.loadData(tos.substring(0, 1000), "text/html", "base64");
			} else if (area < 650000) {
				wv.loadData(tos.substring(0, 1500), "text/html", "base64");
			} else {
				wv.loadData(tos.substring(0, 4000), "text/html", "base64");
			}
		} catch (IndexOutOfBoundsException e) {
			doSecondLoad = false;
			wv.loadData(tos, "text/html", "base64");
		}

		// Tells the service the terms screen is showing; onDestroy sends the matching false.
		Intent ss = new Intent(HotspotService.SERVICE_EULA_SCREEN_STATE);
		ss.setPackage(getPackageName());
		ss.putExtra("displayed", true);
		startService(ss);
	}

	@Override
	public void onStop() {
		super.onStop();
		if (mProgress != null) {
			mProgress.dismiss();
		}
		mProgress = null;
	}

	/**
	 * Without this, the user can open up the option menu, click the home button, and open up the notifications page without dismissing the EULA.
	 */
	@Override
	public void onUserLeaveHint() {
		// Checking isFinishing avoids a second finish when the user leaves after already
		// answering.
		if (!isFinishing()) {
			finish();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Intent ss = new Intent(HotspotService.SERVICE_EULA_SCREEN_STATE);
		ss.setPackage(getPackageName());
		ss.putExtra("displayed", false);
		startService(ss);
	}

	/**
	 * Listener that responds to Accept Global TC button of the Terms and Conditions dialog
	 * 
	 * @param View v The clicked button view
	 */
	public void eulaAccept(View v) {
		Hotspot.hotspotLog(TAG, "Global TC accept");
		// RESULT_OK reaches a caller that started this activity for a result.
		setResult(RESULT_OK);
		SharedPreferences sp = this.getSharedPreferences(HotspotService.SETTINGS_BUNDLE, Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		// commit writes synchronously, so the value is stored before any follow-up activity is
		// started.
		spe.putInt(HotspotService.SETTINGS_GLOBAL_TC_ACCEPTED, HotspotService.GLOBAL_TC_ACCEPTED);
		spe.commit();
		// Start the activity configured to follow acceptance, if any
		if (!isFinishing()) {
			String iClassName = getResources().getString(R.string.eula_accept_activity_class);
			// An empty class-name resource means no follow-up activity. FLAG_ACTIVITY_CLEAR_TOP
			// brings an existing instance of that activity forward and clears the activities above
			// it.
			if (iClassName != null && iClassName.length() != 0) {
				Intent i = new Intent();
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.setClassName(getPackageName(), iClassName);
				startActivity(i);
			}
			finish();
		}
	}

	/**
	 * Listener that responds to Decline Global TC button of the Terms and Conditions dialog
	 * 
	 * @param View v The clicked button view
	 */
	public void eulaDecline(View v) {
		Hotspot.hotspotLog(TAG, "Global TC decline");
		setResult(RESULT_CANCELED);
		SharedPreferences sp = this.getSharedPreferences(HotspotService.SETTINGS_BUNDLE, Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		// -1 marks an explicit decline, distinct from 1 for accept.
		spe.putInt(HotspotService.SETTINGS_GLOBAL_TC_ACCEPTED, HotspotService.GLOBAL_TC_DECLINED);
		spe.commit();
		if (!isFinishing()) {
			finish();
		}
	}
}
