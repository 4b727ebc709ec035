/*
 * Shows a home network setup screen whose one button opens a system Wi-Fi screen and then closes
 * this activity.
 */
package com.ixvirio.offloader;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

public class HotspotHomeNetworkActivity extends Activity {
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_network_wizard);
		
		Button homeNetworkButton = (Button) findViewById(R.id.home_network_button);
		homeNetworkButton.setOnClickListener( new View.OnClickListener() {
			public void onClick( View v ) {
				Intent myIntent;
				// Devices whose model string contains "Motorola" get the general Wi-Fi settings
				// screen; all others get the PICK_WIFI_NETWORK action.
				if (Build.MODEL.contains("Motorola")) {
					myIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
				} else {
					myIntent = new Intent("android.net.wifi.PICK_WIFI_NETWORK");
				}
				startActivity(myIntent);
				finish();
			}
		});
	}

}
