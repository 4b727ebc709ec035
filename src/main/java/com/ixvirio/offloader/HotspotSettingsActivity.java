/*
 * Settings screen for the hotspot service: it shows checkboxes and links and keeps them in step
 * with two preference files ("hotspot" and "hotspotservice"), the hotspot status broadcast and an
 * EasyWiFiManager connection. onResume opens the manager and registers the receiver and preference
 * listeners, and onPause undoes all three. Nothing is refreshed until the manager reports
 * serviceConnected, which triggers a full refresh. Later, only network-status changes refresh the
 * connectivity-dependent entries. Clicks toggle values in "hotspotservice" or start other
 * activities. Turning auto-connect off can schedule an alarm to re-enable it a day later, unless
 * the stored shutdown history shows repeated disabling.
 */
package com.ixvirio.offloader;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.Window;
import android.widget.Toast;

import com.ixvirio.hotspot.EasyWiFiManager;
import com.ixvirio.hotspot.EasyWiFiManagerCallbacks;
import com.ixvirio.hotspot.HotspotDB;
import com.ixvirio.hotspot.HotspotService;
import com.ixvirio.hotspot.HotspotUtil;

import java.util.StringTokenizer;

public class HotspotSettingsActivity extends PreferenceActivity implements
				Preference.OnPreferenceClickListener {
	/**
	 * Preference keys from the screen XML use underscores. The stored values they mirror use
	 * hyphenated keys such as "auto-connect", so the two sets must not be confused.
	 */
	private static final String KEY_PERSONAL_ACCOUNTS = "wifi_hotspot_personal_accounts";
	private static final String KEY_REPORT_LOCATION_ENABLE = "wifi_hotspot_report_locations";
	private static final String KEY_HELP = "ixvirio_help";
	private static final String KEY_IXVIRIO_VERSION = "ixvirio_version";

	private static final String KEY_EASYWIFI_ENABLE = "wifi_hotspot_enable_easywifi";

	private static final String KEY_IXVIRIO_UUID = "ixvirio_uuid";

	private static final String KEY_AUTO_CONNECT = "auto_connect";

	private static final String KEY_NOTIFICATIONS_ENABLED = "notifications_enabled";

	private static final String KEY_HND_ENABLED = "hnd_enabled";

	private static final String KEY_HOME_NETWORK = "home_network_wizard";

	/**
	 * Package-visible action of the broadcast that the adaptive auto-connect alarm sends to this
	 * package.
	 */
	static final String AUTO_CONNECT_BACK_ON_ALARM = "com.ixvirio.offloader.AUTO_CONNECT_BACK_ON_ALARM";
	/**
	 * Key in "hotspotservice" holding space-separated millisecond timestamps of each time
	 * auto-connect was switched off, newest first.
	 */
	private static final String AUTO_CONNECT_SHUTDOWNS = "auto_connect_shutdowns";

	/**
	 * Recreated on every onResume and closed and nulled on every onPause, so every use is
	 * null-checked.
	 */
	private EasyWiFiManager mEasyWiFi;

	/**
	 * Starts false, so the title reads offline until a HOTSPOT_STATUS broadcast reports a usable
	 * status.
	 */
	private boolean mNetworkStatus = false;
	/**
	 * Set only by the manager callbacks and cleared in onPause; the refresh methods do nothing
	 * while it is false.
	 */
	private boolean mServiceConnected = false;

	private IntentFilter mIntentFilter;

	/**
	 * Keeps visible checkboxes in line with values written elsewhere, for both preference files it
	 * is registered on. Each branch first checks the matching visibility flag, because
	 * findPreference returns null for a checkbox removed in onCreate.
	 */
	private class PreferencesChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
						      String key) {

			if(getResources().getBoolean(R.bool.cvn_setting_visible) &&
			   key.equals("easywifi-enabled")) {
				CheckBoxPreference wifiEasywifiEnablePref =
				    (CheckBoxPreference)findPreference(KEY_EASYWIFI_ENABLE);
				wifiEasywifiEnablePref.setChecked(sharedPreferences.getBoolean(key, false));
			} else if (getResources().getBoolean(R.bool.enable_offloader_setting_visible) &&
			   key.equals(HotspotService.SETTINGS_AUTO_CONNECT)) {
				CheckBoxPreference autoConnectEnablePref =
				    (CheckBoxPreference)findPreference(KEY_AUTO_CONNECT);
				autoConnectEnablePref.setChecked(sharedPreferences.getBoolean(key,
						getResources().getBoolean(R.bool.auto_connect_default)));
			} else if (getResources().getBoolean(R.bool.hnd_setting_visible) &&
				   key.equals(HotspotService.SETTINGS_HND_SERVER)) {
				CheckBoxPreference hndServerEnablePref =
				    (CheckBoxPreference)findPreference(KEY_HND_ENABLED);
				// HND shows as checked only when both the client and the server flag are true. The
				// client flag defaults to true, so on first change it follows the server flag
				// alone.
				hndServerEnablePref.setChecked(sharedPreferences.getBoolean(HotspotService.SETTINGS_HND_CLIENT,
						true) && sharedPreferences.getBoolean(key, false));
				hndServerEnablePref.setEnabled(sharedPreferences.getBoolean(key, false));
			} else if (key.equals(HotspotService.SETTINGS_PASSIVE_MODE)) {
				if (getResources().getBoolean(R.bool.cvn_setting_visible)) {
					CheckBoxPreference wifiEasywifiEnablePref =
					    (CheckBoxPreference)findPreference(KEY_EASYWIFI_ENABLE);
					wifiEasywifiEnablePref.setEnabled(!sharedPreferences.getBoolean(key,
							getResources().getBoolean(R.bool.passive_mode_default)));
				}

				if (getResources().getBoolean(R.bool.enable_offloader_setting_visible)) {
					CheckBoxPreference autoConnectEnablePref =
					    (CheckBoxPreference)findPreference(KEY_AUTO_CONNECT);
					autoConnectEnablePref.setEnabled(!sharedPreferences.getBoolean(key,
						getResources().getBoolean(R.bool.passive_mode_default)));

				}
			}
		}
	}

	private PreferencesChangeListener prefChangeListener = new PreferencesChangeListener();
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
							HotspotService.HOTSPOT_STATUS)) {
				// A broadcast without the extra yields -1. That value, like any status other than
				// 1, 7, 6 or 3, leaves mNetworkStatus unchanged.
				int status = intent.getIntExtra("status", HotspotService.HOTSPOT_STATUS_ERROR);
				// 1 and 7 mean the network is usable, 6 and 3 mean it is not
				if(status == HotspotService.HOTSPOT_STATUS_ONLINE ||
					     status == HotspotService.HOTSPOT_STATUS_CELLULAR) {
					// Only a false-to-true transition triggers a refresh, so repeated "usable"
					// broadcasts do not redo the preference work.
					boolean statusChange = false;
					if (!mNetworkStatus) {
						statusChange = true;
					}
					mNetworkStatus = true;
					if(statusChange) {
						refreshConnectivityRelatedSettings();
					}
				} else if (status == HotspotService.HOTSPOT_STATUS_NO_CONNECTIVITY ||
					status == HotspotService.HOTSPOT_STATUS_FAILED) {
					boolean statusChange = false;
					if (mNetworkStatus) {
						statusChange = true;
					}
					mNetworkStatus = false;
					if(statusChange) {
						refreshConnectivityRelatedSettings();
					}

				}
			}

			// Runs for every broadcast, so the title always matches the current network flag even
			// when no transition happened.
			if (!mNetworkStatus) {
				noConnectionMessage();
			} else {
				Window w = getWindow();
				w.setTitle(getString(R.string.app_name));
			}
		}
	};

	/**
	 * Full refresh, reached via serviceConnected on the UI thread. Several steps also attach this
	 * activity as the click listener, so a preference does not react to clicks until this has run.
	 */
	private void refreshSettings() {
		if(mServiceConnected) {
			refreshConnectivityRelatedSettings();
			refreshIxvirioUuid();
			refreshIxvirioVersion();
			refreshHelp();
			refreshAutoConnectEnable();
			refreshNotificationsEnabled();
			refreshHNDEnabled();
			refreshHomeNetwork();
		}
	}

	/**
	 * Updates the entries that depend on mNetworkStatus. It is called from the full refresh and
	 * from the receiver on each status transition.
	 */
	private void refreshConnectivityRelatedSettings() {
		if (mServiceConnected) {
			refreshEasywifiEnable();
			refreshPersonalAccounts();
			refreshReportLocationEnable();
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(!HotspotUtil.isCarrierAllowed(this)) {
			finish();
		}

		// Visibility flags from resources decide which optional checkboxes stay on the screen. The
		// refresh methods and the change listener check the same flags before touching them.
		addPreferencesFromResource(R.xml.hotspot_menu);

		if (!getResources().getBoolean(R.bool.hnd_setting_visible)) {
			Preference p = findPreference(KEY_HND_ENABLED);
			getPreferenceScreen().removePreference(p);
		}

		if (!getResources().getBoolean(R.bool.cvn_setting_visible)) {
			Preference p = findPreference(KEY_EASYWIFI_ENABLE);
			getPreferenceScreen().removePreference(p);
		}

		if (!getResources().getBoolean(R.bool.notification_setting_visible)) {
			Preference p = findPreference(KEY_NOTIFICATIONS_ENABLED);
			getPreferenceScreen().removePreference(p);
		}

		// The filter is built once here and reused for each register in onResume.
		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(HotspotService.HOTSPOT_STATUS);
	}

	protected void onResume() {
		super.onResume();

		// serviceConnected may arrive off the UI thread, so the refresh is posted with
		// runOnUiThread. mServiceConnected is set first, so the posted refresh passes its guard.
		mEasyWiFi = new EasyWiFiManager(this, new EasyWiFiManagerCallbacks() {
			@Override
			public void serviceConnected() {
				mServiceConnected = true;
				runOnUiThread (new Runnable() {
					public void run() {
						refreshSettings();
					}
				});
			}

			@Override
			public void serviceDisconnected() {
				mServiceConnected = false;
			}
		});

		registerReceiver(mReceiver, mIntentFilter);

		// Both files get the same listener instance so the
		// unregister in onPause matches.
		SharedPreferences prefs = getSharedPreferences("hotspot", MODE_PRIVATE);
		prefs.registerOnSharedPreferenceChangeListener(prefChangeListener);

		prefs = getSharedPreferences(HotspotService.SETTINGS_BUNDLE, MODE_PRIVATE);
		prefs.registerOnSharedPreferenceChangeListener(prefChangeListener);

		if (!mNetworkStatus) {
			noConnectionMessage();
		} else {
			Window w = getWindow();
			w.setTitle(getString(R.string.app_name));
		}
	}
			
	protected void onPause() {
		super.onPause();

		SharedPreferences prefs = getSharedPreferences("hotspot", MODE_PRIVATE);
		prefs.unregisterOnSharedPreferenceChangeListener(prefChangeListener);

		prefs = getSharedPreferences(HotspotService.SETTINGS_BUNDLE, MODE_PRIVATE);
		prefs.unregisterOnSharedPreferenceChangeListener(prefChangeListener);

		unregisterReceiver(mReceiver);

		if (mEasyWiFi != null) {
			// Clearing the flag before closing stops any later refresh from using the manager that
			// is being released.
			mServiceConnected = false;
			mEasyWiFi.close();
			mEasyWiFi = null;
		}
	}

	private void noConnectionMessage() {
		Window w = getWindow();
		w.setTitle(getString(R.string.app_name) + " [" + getString(R.string.offline) + "]");
	}

	/**
	 * The manager call runs on a worker thread and passes the signup-complete flag from "hotspot".
	 * The checkbox update is then posted back to the UI thread. The box shows the requested value
	 * even when the manager was null by the time the thread ran.
	 */
	private void setEasyWiFiNetworkEnabled(boolean enable) {
		final boolean enabled = enable;
		new Thread(new Runnable() {
			public void run() {
				// read once: onPause may close and null the field meanwhile
				EasyWiFiManager easyWiFi = mEasyWiFi;
				if (easyWiFi != null) {
					easyWiFi.setEasyWiFiNetworkEnabled(enabled, isSignupComplete());
				}

				runOnUiThread(new Runnable() {
					public void run() {
						CheckBoxPreference pref = (CheckBoxPreference) findPreference(KEY_EASYWIFI_ENABLE);
						pref.setChecked(enabled);
					}
				});
			}
		}).start();
	}
			
	/**
	 * Single click handler for every preference that a refresh registered it on, dispatched by
	 * key. It always returns true, so the click counts as handled.
	 */
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();

		SharedPreferences sp = getSharedPreferences(HotspotService.SETTINGS_BUNDLE, MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		if (key.equals(KEY_EASYWIFI_ENABLE)) {
			if (mEasyWiFi != null)
				setEasyWiFiNetworkEnabled(!mEasyWiFi.getEasyWiFiNetworkEnabled());
		} else if (key.equals(KEY_AUTO_CONNECT)) {
			boolean autoConnectEnabled;
			// Toggles the stored value, treating a missing key as the resource default. Example:
			// with the default true and no stored key, the first click stores false.
			if(!sp.getBoolean(HotspotService.SETTINGS_AUTO_CONNECT,
					getResources().getBoolean(R.bool.auto_connect_default))) {
				autoConnectEnabled = true;
			} else {
				autoConnectEnabled = false;
			}
			spe.putBoolean(HotspotService.SETTINGS_AUTO_CONNECT, autoConnectEnabled);
			spe.commit();

			if (getResources().getBoolean(R.bool.use_adaptive_auto_connect_setting)) {
				AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
				Intent doAlarm = new Intent(AUTO_CONNECT_BACK_ON_ALARM);
				doAlarm.setPackage(getPackageName());
				// An equal Intent with request code 0 gives a matching PendingIntent, so the
				// cancel below removes any alarm set by an earlier click before deciding again.
				PendingIntent pi = PendingIntent.getBroadcast(this, 0, doAlarm, 0);

				am.cancel(pi);
				// Switching off is recorded in the shutdown history first, so the check below
				// already counts this shutdown. The one-day re-enable alarm is set only if the
				// history does not meet the lasting-disable criteria. Switching on just leaves the
				// alarm cancelled.
				if(!autoConnectEnabled) {
					addAutoConnectShutdown();
					if(!isLastingDisablingCriteriaMet()) {
						am.set(AlarmManager.RTC,
						       System.currentTimeMillis() + 24*60*60*1000, pi);
					}
				}
			}
		} else if (key.equals(KEY_REPORT_LOCATION_ENABLE)) {
			CheckBoxPreference cbPref = (CheckBoxPreference)preference;
			// Missing key counts as enabled, matching the default used in
			// refreshReportLocationEnable.
			if(sp.getBoolean(HotspotService.SETTINGS_REPORT_LOCATIONS, true)) {
				spe.putBoolean(HotspotService.SETTINGS_REPORT_LOCATIONS, false);
				spe.commit();
				cbPref.setChecked(false);
			} else {
				spe.putBoolean(HotspotService.SETTINGS_REPORT_LOCATIONS, true);
				spe.commit();
				cbPref.setChecked(true);
			}
		} else if (key.equals(KEY_HELP)) {
			Intent myIntent = new Intent();
			myIntent.setClassName(getPackageName(), "com.ixvirio.offloader.HotspotHelpActivity");
			startActivity(myIntent);
		} else if (key.equals(KEY_PERSONAL_ACCOUNTS)) {
			Intent i = new Intent();
			i.setClassName(getPackageName(), "com.ixvirio.offloader.CredentialListActivity");
			startActivity(i);
		} else if (key.equals(KEY_IXVIRIO_UUID)) {
			if(mEasyWiFi != null) {
				// This is the deprecated android.text.ClipboardManager, which setText accepts
				// plain text on.
				ClipboardManager cm = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
				cm.setText(mEasyWiFi.uuid());
				Toast.makeText(this, getString(R.string.uuid_copied_to_clipboard),
						Toast.LENGTH_SHORT).show();
			}
		} else if (key.equals(KEY_NOTIFICATIONS_ENABLED)) {
			if (mEasyWiFi != null) {
				CheckBoxPreference cbPref = (CheckBoxPreference)preference;
				if(getNotificationsEnabled(this)) {
					setNotificationsEnabled(this, false);
					cbPref.setChecked(false);
					mEasyWiFi.hideServiceNotification();
				} else {
					setNotificationsEnabled(this, true);
					cbPref.setChecked(true);
					mEasyWiFi.showServiceNotification();
				}
			}
		} else if (key.equals(KEY_HND_ENABLED)) {
			CheckBoxPreference cbPref = (CheckBoxPreference)preference;
			// Only the client flag is toggled here; the server flag stays as it is and still
			// controls whether the box is enabled.
			if(HotspotService.isHNDClientEnabled(this)) {
				HotspotService.setHNDClientEnabled(this, false);
				cbPref.setChecked(false);
			} else {
				HotspotService.setHNDClientEnabled(this, true);
				cbPref.setChecked(true);
			}
		} else if (key.equals(KEY_HOME_NETWORK)) {
			Intent myIntent = new Intent();
			myIntent.setClassName(getPackageName(), "com.ixvirio.offloader.HotspotHomeNetworkActivity");
			startActivity(myIntent);
		}

		return true;
	}

	private void refreshIxvirioUuid() {
		if(mEasyWiFi != null) {
			Preference wifiIxvirioUuidPref = findPreference(KEY_IXVIRIO_UUID);
			String uuid = mEasyWiFi.uuid();
			String passive = "";

			SharedPreferences prefs = getSharedPreferences(HotspotService.SETTINGS_BUNDLE, MODE_PRIVATE);
			boolean passiveMode = prefs.getBoolean(HotspotService.SETTINGS_PASSIVE_MODE,
					getResources().getBoolean(R.bool.passive_mode_default));
			if(passiveMode) {
				passive = " passive";
			}

			// Summary is the UUID, or the "unavailable" string when it is null or empty, with "
			// passive" appended in passive mode; e.g. "abc passive".
			wifiIxvirioUuidPref.setSummary((TextUtils.isEmpty(uuid) ?
					getString(R.string.status_unavailable) :
					uuid) + passive);
			wifiIxvirioUuidPref.setOnPreferenceClickListener(this);
		}
	}

	private void refreshIxvirioVersion() {
		if(mEasyWiFi != null) {
			Preference p = findPreference(KEY_IXVIRIO_VERSION);
			p.setSummary(mEasyWiFi.version());
		}
	}

	private void refreshHelp() {
		Preference helpPref = findPreference(KEY_HELP);
		helpPref.setOnPreferenceClickListener(this);
	}

	private void refreshEasywifiEnable() {
		if(getResources().getBoolean(R.bool.cvn_setting_visible)) {
			if(mEasyWiFi != null) {
				CheckBoxPreference wifiEasywifiEnablePref =
						(CheckBoxPreference)findPreference(KEY_EASYWIFI_ENABLE);
	
				// Without a usable network the box is disabled and its click listener detached.
				// Its checked state still reflects the manager's current value.
				if(mNetworkStatus) {
					wifiEasywifiEnablePref.setEnabled(true);
					wifiEasywifiEnablePref.setOnPreferenceClickListener(this);
				} else {
					wifiEasywifiEnablePref.setEnabled(false);
					wifiEasywifiEnablePref.setOnPreferenceClickListener(null);
				}
	
				wifiEasywifiEnablePref.setChecked(mEasyWiFi.getEasyWiFiNetworkEnabled());
			}
		}
	}

	private void refreshReportLocationEnable() {
		if(getResources().getBoolean(R.bool.report_locations_setting_visible)) {
			CheckBoxPreference wifiReportLocationPref =
					(CheckBoxPreference)findPreference(KEY_REPORT_LOCATION_ENABLE);

			if(mNetworkStatus) {
				wifiReportLocationPref.setEnabled(true);
				wifiReportLocationPref.setOnPreferenceClickListener(this);
			} else {
				wifiReportLocationPref.setEnabled(false);
				wifiReportLocationPref.setOnPreferenceClickListener(null);
			}
	
			SharedPreferences sp = getSharedPreferences(HotspotService.SETTINGS_BUNDLE, MODE_PRIVATE);
			wifiReportLocationPref.setChecked(sp.getBoolean(HotspotService.SETTINGS_REPORT_LOCATIONS,
					true));
		}
	}

	private void refreshPersonalAccounts() {
		// The space check applies only while online. Offline, the entry is always disabled with
		// the normal summary, whatever storage state exists.
		HotspotDB db = new HotspotDB(this, false);
		Preference pref = findPreference(KEY_PERSONAL_ACCOUNTS);

		if (mNetworkStatus) {
			if (db.isSpaceAvailable(0)) {
				pref.setSummary(R.string.wifi_hotspot_personal_accounts_summary);
				pref.setEnabled(true);
				pref.setOnPreferenceClickListener(this);
			} else {
				pref.setSummary(getString(R.string.sdcard_full_or_not_present));
				pref.setEnabled(false);
				pref.setOnPreferenceClickListener(null);
			}
		} else {
			pref.setSummary(R.string.wifi_hotspot_personal_accounts_summary);
			pref.setEnabled(false);
			pref.setOnPreferenceClickListener(null);
		}
	}

	private void refreshAutoConnectEnable() {
		if(getResources().getBoolean(R.bool.enable_offloader_setting_visible)) {
			CheckBoxPreference p = (CheckBoxPreference) findPreference(KEY_AUTO_CONNECT);
			p.setOnPreferenceClickListener(this);
			SharedPreferences sp = getSharedPreferences(HotspotService.SETTINGS_BUNDLE, MODE_PRIVATE);
			p.setChecked(sp.getBoolean(HotspotService.SETTINGS_AUTO_CONNECT,
					getResources().getBoolean(R.bool.auto_connect_default)));
			// Uses the same passive rule as the change listener, so the box state agrees whichever
			// path updated it last.
			p.setEnabled(!sp.getBoolean(HotspotService.SETTINGS_PASSIVE_MODE,
					getResources().getBoolean(R.bool.passive_mode_default)));
		}
	}

	private void refreshNotificationsEnabled() {
		if(getResources().getBoolean(R.bool.notification_setting_visible)) {
			CheckBoxPreference p = (CheckBoxPreference)findPreference(KEY_NOTIFICATIONS_ENABLED);
			p.setOnPreferenceClickListener(this);
			p.setChecked(getNotificationsEnabled(this));
		}
	}

	private void refreshHNDEnabled() {
		if(getResources().getBoolean(R.bool.hnd_setting_visible)) {
			CheckBoxPreference p = (CheckBoxPreference)findPreference(KEY_HND_ENABLED);
			p.setOnPreferenceClickListener(this);
			p.setChecked(HotspotService.isHNDClientEnabled(this) && HotspotService.isHNDServerEnabled(this));
			// Checked needs both client and server flags, while enabled follows the server flag
			// alone. This mirrors the "hnd-server-enabled" branch of the change listener.
			p.setEnabled(HotspotService.isHNDServerEnabled(this));
		}
	}
	
	private void refreshHomeNetwork() {
		Preference p = findPreference(KEY_HOME_NETWORK);
		p.setOnPreferenceClickListener(this);
	}

	/**
	 * Static so that other components can read the flag without this activity; missing key means
	 * notifications are on.
	 */
	public static boolean getNotificationsEnabled(Context c) {
		SharedPreferences prefs = c.getSharedPreferences(HotspotService.SETTINGS_BUNDLE, MODE_PRIVATE);
		return prefs.getBoolean(HotspotService.SETTINGS_NOTIFICATIONS, true);
	}

	public static void setNotificationsEnabled(Context c, boolean enabled) {
		SharedPreferences prefs = c.getSharedPreferences(HotspotService.SETTINGS_BUNDLE, MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putBoolean(HotspotService.SETTINGS_NOTIFICATIONS, enabled);
		prefedit.commit();
	}

	private boolean isSignupComplete() {
		SharedPreferences prefs = getSharedPreferences("hotspot", MODE_PRIVATE);

		return prefs.getBoolean("signup-complete", false);
	}

	/**
	 * Prepends the current time, so the list stays newest first. Example: "200" becomes "300 200"
	 * when switched off at time 300.
	 */
	private void addAutoConnectShutdown() {
		SharedPreferences prefs = getSharedPreferences(HotspotService.SETTINGS_BUNDLE, MODE_PRIVATE);
		String alreadyThere = prefs.getString(AUTO_CONNECT_SHUTDOWNS, null);
		SharedPreferences.Editor prefedit = prefs.edit();

		if (alreadyThere != null) {
			prefedit.putString(AUTO_CONNECT_SHUTDOWNS,
					   System.currentTimeMillis() + " " + alreadyThere);
		} else {
			prefedit.putString(AUTO_CONNECT_SHUTDOWNS,
					   System.currentTimeMillis() + "");
		}
		prefedit.commit();
	}

	/**
	 * Returns true once enough pairs of shutdowns lie at least a day apart. The threshold is one
	 * less than the adaptive max-disabling resource. A missing or empty history, or any token that
	 * is not a number, gives false.
	 */
	private boolean isLastingDisablingCriteriaMet() {
		SharedPreferences prefs = getSharedPreferences(HotspotService.SETTINGS_BUNDLE, MODE_PRIVATE);
		String alreadyThere = prefs.getString(AUTO_CONNECT_SHUTDOWNS, null);

		if (alreadyThere == null) {
			return false;
		}

		StringTokenizer st = new StringTokenizer(alreadyThere, " ");
		long times[] = new long[st.countTokens()];
		int i = 0;
		while (st.hasMoreTokens()) {
			try {
				String next = st.nextToken();
				long next_l = Long.parseLong(next);
				times[i] = next_l;
				i++;
			} catch (NumberFormatException e) {
				return false;
			}
		}

		int min = getResources().getInteger(R.integer.adaptive_auto_connect_setting_max_disabling);
		int len = times.length;

		int left = 0;
		int right = 0;
		int num_daily = 0;

		// count shutdowns that have an earlier shutdown at least a day before them
		for (left = 0; left < len - 1; left++) {
			for (right = left + 1; right < len; right++) {
				// The inner scan stops at the first older entry (the list is newest first) that is
				// at least 86,400,000 ms earlier than times[left]. Example with threshold 3 and
				// times [2d, 1d, 0]: left 0 pairs with 1d (count 1), left 1 pairs with 0 (count 2)
				// and returns true.
				if (times[left] < times[right] + 24*60*60*1000)
					continue;
				num_daily++;
				if (num_daily == min - 1) {
					return true;
				}
				break;
			}
			if (right == left) {
				left++;
			}
		}
		return false;
	}
}
