/*
 * Asks the user whether to accept a hotspot's terms, using the url, msg, ssid and bssid from the
 * intent's "bundle" extra. Setup finishes only after the EasyWiFiManager reports that its service
 * is connected. onCreateContinued then cancels notification 102, asks the HotspotService to
 * connect if the current SSID differs, and shows the dialog. Accept calls acceptTC and, on
 * success, login; Decline sends a DisableNetwork intent. The readingTerms and choiceMade flags,
 * reset on each resume, decide whether onPause hands the prompt back to the service through a
 * DisplayTC intent and closes.
 */
package com.ixvirio.hotspot;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * This intermediary activity asks if you would like to connect (accept terms of service) to an
 * AP or not.
 */
public class HotspotDisplayTCActivity extends Activity {
	private static final String TAG = "HotspotDisplayTCActivity";

	/**
	 * Created only when the bundle is present, so onDestroy checks it for null.
	 */
	private EasyWiFiManager mEasyWiFi = null;
	private String mUrl = null;
	private String mMsg = null;
	private String mSsid = null;
	private String mBssid = null;
	private Bundle mBundle = null;
	/**
	 * Kept so onDestroy can cancel a dialog that is still showing.
	 */
	private AlertDialog mAlert = null;

	// When either the user reads the terms, or chooses to accept or decline the terms, this should not close the activity
	private boolean readingTerms = false;
	/**
	 * Set just before a button finishes the activity, so onPause does not ask for the prompt
	 * again.
	 */
	private boolean choiceMade = false;

	/**
	 * Reads the network details from the intent and connects to the EasyWiFi service.
	 * 
	 * @param Bundle savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent i = getIntent();
		mBundle = i.getBundleExtra("bundle");
		// Without the bundle there is nothing to show, so the activity finishes and no service
		// connection is made.
		if (mBundle == null) {
			Hotspot.hotspotLog(TAG, "Empty bundle...");
			finish();
		} else {
			mUrl = mBundle.getString("url");
			mMsg = mBundle.getString("msg");
			mSsid = mBundle.getString("ssid");
			mBssid = mBundle.getString("bssid");

			// The callback defers the rest of setup until the service is bound; disconnects are
			// ignored.
			mEasyWiFi = new EasyWiFiManager(this, new EasyWiFiManagerCallbacks() {

				public void serviceConnected() {
					onCreateContinued();
				}

				public void serviceDisconnected() {
				}

			});
		}
	}

	/**
	 * Cleanup...
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		// Releases the service connection and any open dialog so that neither outlives the
		// activity.
		if (mEasyWiFi != null) {
			mEasyWiFi.close();
		}
		if (mAlert != null) {
			mAlert.cancel();
		}
	}

	/**
	 * Attempts to connect to an SSID specified by "ssid" and "bssid"
	 * 
	 * @param String ssid
	 * @param String bssid
	 */
	private void connectTo(String ssid, String bssid) {
		Hotspot.hotspotLog(TAG, "Connecting to " + ssid);
		// The connection is requested from the HotspotService by intent; ssid and bssid pass
		// through unchanged and blacklist is always false.
		Intent i = new Intent(HotspotService.SERVICE_CONNECT_TO);
		i.setPackage(getPackageName());
		i.putExtra("ssid", ssid);
		i.putExtra("bssid", bssid);
		i.putExtra("blacklist", false);
		startService(i);
	}

	/**
	 * The remaining onCreate logic runs from this callback. It should be called after we know the
	 * HotspotService has been started.
	 */
	public void onCreateContinued() {

		// Cancel the notification if it exists
		NotificationManager notification = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancelling an id with no posted notification has no effect.
		notification.cancel(HotspotService.TC_NOTIFICATION_ID);

		// Check if we're connected to that SSID, if not, connect to it
		try {
			WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			WifiInfo conn = wm.getConnectionInfo();
			// The current SSID is compared case-insensitively with mSsid as received, without
			// unhexString. Any exception while reading Wi-Fi state falls back to requesting the
			// connection.
			SSID current = new SSID(conn);
			if (current.getString().equalsIgnoreCase(mSsid) == false) {
				connectTo(mSsid, mBssid);
			}
		} catch (Exception e) {
			connectTo(mSsid, mBssid);
		}

		// The dialog is shown whether or not a connect request was sent.
		showTCMessage();
	}

	/**
	 * This activity and notification only exists to ensure that when the user launches the activity, he must read and press "Accept" or "Decline"
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Flags are cleared on every resume, so after returning from the terms text a later pause
		// closes the prompt again.
		readingTerms = false;
		choiceMade = false;
	}

	/**
	 * This activity and notification only exists to ensure that when the user launches the activity, he must read and press "Accept" or "Decline" Reasons
	 * to call onPause - User presses home button to go to home screen, or top of screen - Out of memory, and need to free the current activity
	 */
	@Override
	public void onPause() {
		super.onPause();

		// Example: pressing Home with no choice leaves both flags false, so DisplayTC is sent and
		// the activity finishes. After tapping the read-terms text, readingTerms is true, so the
		// pause that follows keeps the activity alive.
		if (readingTerms == false && choiceMade == false) {
			Intent i = new Intent("com.ixvirio.hotspot.HotspotService.DisplayTC");
			i.setPackage(getPackageName());
			startService(i);
			finish();
		}

	}

	/**
	 * Displays a terms of service message.
	 * 
	 * @return boolean Always false.
	 */
	private boolean showTCMessage() {
		Hotspot.hotspotLog(TAG, "SHOW TC MESSAGE FROM ACTIVITY");

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = li.inflate(R.layout.tc_dialog, null);
		TextView tvSsid = (TextView) v.findViewById(R.id.tc_ssid_msg);
		TextView tvAcceptMsg = (TextView) v.findViewById(R.id.tc_accept_msg);
		TextView tvReadTerms = (TextView) v.findViewById(R.id.tc_read_terms_msg);
		tvReadTerms.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Set before starting the text activity, because starting it pauses this one.
				readingTerms = true;
				Intent i = new Intent();
				i.setClassName(getPackageName(), "com.ixvirio.hotspot.HotspotTCTextActivity");
				i.putExtra("url", mUrl);
				startActivity(i);
			}

		});

		// The ssid goes through HotspotUtil.unhexString for display and for acceptTC, while the
		// raw value goes to the service intents.
		tvSsid.setText(HotspotUtil.unhexString(mSsid));
		if (mMsg != null) {
			tvAcceptMsg.setText(mMsg);
		}

		builder.setTitle(getResources().getString(R.string.wifi_available_here));
		builder.setView(v);

		builder.setCancelable(true);

		builder.setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
				Hotspot.hotspotLog(TAG, "TC acceptance in progress");
				// A failed acceptance is only logged; the activity still finishes.
				if (mEasyWiFi.acceptTC(HotspotUtil.unhexString(mSsid), mBssid)) {
					Hotspot.hotspotLog(TAG, "TC acceptance success - trigger a new login");
					mEasyWiFi.login();
				} else {
					Hotspot.hotspotLog(TAG, "TC acceptance failure");
				}

				choiceMade = true;
				// Stop this activity
				if (!isFinishing()) {
					finish();
				}
			}
		});

		builder.setNegativeButton(getResources().getString(R.string.decline), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
				// The user explicitly chose to decline this network. Disable the network.
				Intent i = new Intent(HotspotService.SERVICE_DISABLE_NETWORK);
				i.setPackage(getPackageName());
				i.putExtra("ssid", mSsid);
				i.putExtra("bssid", mBssid);
				// The service gets the raw ssid and bssid, the same values connectTo sends.
				startService(i);

				choiceMade = true;
				// Stop this activity
				if (!isFinishing()) {
					finish();
				}
			}
		});

		// Cancelling finishes without setting choiceMade, so the onPause that follows still sends
		// the DisplayTC intent.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				// Stop this activity
				if (!isFinishing()) {
					finish();
				}
			}
		});

		// If create or show throws, the error is logged and the activity finishes instead of
		// staying open with no dialog.
		try {
			mAlert = builder.create();
			mAlert.show();
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception displaying dialog: " + e.toString());

			// Stop this activity
			if (!isFinishing()) {
				finish();
			}
		}
		// Always false; onCreateContinued ignores the result.
		return false;
	}
}
