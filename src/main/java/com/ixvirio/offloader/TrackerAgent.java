/*
 * Receives hotspot broadcasts and acts on two of them. A seen-hotspot event becomes either a
 * tappable notification or a direct service request, chosen by a configured integer, and an alarm
 * turns the auto-connect preference back on. On the notification path, all extras of the incoming
 * intent are copied into the click and delete broadcasts, so the ssid and the cancelled flag
 * travel onward. A static counter shared by all instances gives each PendingIntent and each
 * notification its own id.
 */
package com.ixvirio.offloader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.widget.RemoteViews;

import com.ixvirio.hotspot.Hotspot;
import com.ixvirio.hotspot.HotspotService;

import java.util.Random;

public class TrackerAgent extends BroadcastReceiver {
	private static final String TAG = "TrackerAgent";	

	/**
	 * Advanced three times per posted notification: for the click intent, the delete intent, then
	 * the notification itself. Starting at N, the notification gets N+2 and the counter ends at
	 * N+3, so notificationId-1 names the last notification posted.
	 */
	private static int notificationId = new Random().nextInt()+1000;
	
	private static final int RESPOND_BY_NOTIFICATION = 1;
	private static final int RESPOND_BY_GLOBAL_DIALOG = 2;
	
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Hotspot.hotspotLog(TAG, "Received: " + action);
		
		if (action.equals("com.ixvirio.hotspot.LOGIN_SUCCESSFUL") ||
			action.equals("com.ixvirio.hotspot.LOGIN_NONE_REQUIRED")) {
			
		} else if (action.equals(HotspotService.HOTSPOT_STATUS)) {
			int status = intent.getIntExtra("status", HotspotService.HOTSPOT_STATUS_ERROR);
			boolean passive = intent.getBooleanExtra("passive", false);
			if (passive && status == HotspotService.HOTSPOT_STATUS_ONLINE) {

			}
		} else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			NetworkInfo netInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			if (netInfo.getType() == ConnectivityManager.TYPE_WIFI
					&& netInfo.getState() == NetworkInfo.State.CONNECTED) {
				

			}
		} else if (action.equals(Intent.ACTION_SHUTDOWN)) {

		} else if (action.equals(HotspotService.OFT_SEEN_HOTSPOT)) {
			
			String ssid = intent.getStringExtra("ssid");
			
			// Only the value 1 selects a notification; any other configured value takes the
			// direct-service branch.
			if (context.getResources().getInteger(R.integer.hnd_network_response) == RESPOND_BY_NOTIFICATION) {
				// see if we should close any notification
				if (intent.getBooleanExtra("cancelled", false)) {
					NotificationManager n = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
					// Cancels only the most recently posted notification; earlier ones posted by
					// this receiver keep their ids and stay up.
					n.cancel(notificationId-1);
					Hotspot.hotspotLog(TAG, "Cancelling notification");
				} else {
					String msg = context.getString(R.string.tap_to_connect_to) + " " + ssid;
					Hotspot.hotspotLog(TAG, "Posting notification for ssid " + ssid);
					Notification n = new Notification(R.drawable.terms_icon, context.getString(R.string.home_wifi_found) + "?", 0);
					Intent ni = new Intent(HotspotService.DO_OFT_SEEN_HOTSPOT_FLOW);
					ni.putExtras(intent);
					ni.setPackage(context.getPackageName());
					// Distinct request codes keep the click and delete PendingIntents from
					// matching each other, so each one keeps its own action and extras.
					PendingIntent pi = PendingIntent.getBroadcast(context,
							notificationId++, ni, 0);
					n.setLatestEventInfo(context, context.getString(R.string.app_name), msg, pi);
					Intent deleteIntent = new Intent(HotspotService.DO_OFT_SEEN_HOTSPOT_NOTICE_CLEARED);
					deleteIntent.putExtras(intent);
					deleteIntent.setPackage(context.getPackageName());
					n.deleteIntent = PendingIntent.getBroadcast(context,
							notificationId++, deleteIntent, 0);
					// now for the icon layout.
			    	/*
					 * The device named "SCH-I500" gets its own notification layout
					 */
					if(android.os.Build.MODEL.equals("SCH-I500"))
					{
						// One device model gets its own layout; both layouts must define the
						// title, text and icon ids that are filled in below.
						n.contentView = new RemoteViews(context.getPackageName(), R.layout.notification_usc_1500);
					}
					else
					{
				        n.contentView = new RemoteViews(context.getPackageName(), R.layout.notification);
					}
		
			        n.contentView.setTextViewText(R.id.notification_title, context.getString(R.string.home_wifi_found) + "?");
			        n.contentView.setTextViewText(R.id.notification_text, msg);
			        n.contentView.setImageViewResource(R.id.notification_icon, R.drawable.terms_icon);
					// Auto-cancel removes the notification when it is tapped; if the user clears
					// it instead, the delete intent fires.
					n.flags = Notification.FLAG_AUTO_CANCEL;
					NotificationManager notifyManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
					notifyManager.notify(notificationId++, n);					
				}
			} else { /* RESPOND_BY_GLOBAL_DIALOG */
				// hand the flow directly to the hotspot service.
				Hotspot.hotspotLog(TAG, "Direct invocation for ssid " + ssid);
				Intent i = new Intent(HotspotService.SERVICE_OFT_SEEN_HOTSPOT);
				i.putExtras(intent);
				i.setPackage(context.getPackageName());
				context.startService(i);
			}
			
		} else if (action.equals(HotspotSettingsActivity.AUTO_CONNECT_BACK_ON_ALARM)) {
			// This is the same preferences file StartActivity reads.
			// commit() writes synchronously before the receiver returns.
			SharedPreferences sp = context.getSharedPreferences(HotspotService.SETTINGS_BUNDLE, Context.MODE_PRIVATE);
	        SharedPreferences.Editor spe = sp.edit();
	        spe.putBoolean(HotspotService.SETTINGS_AUTO_CONNECT, true);
	        spe.commit();
		}
	}
}
