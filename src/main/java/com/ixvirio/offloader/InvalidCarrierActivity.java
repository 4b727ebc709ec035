/*
 * Tells the user that the app does not work with the phone's carrier.
 */
package com.ixvirio.offloader;

import android.app.Activity;
import android.os.Bundle;

public class InvalidCarrierActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invalid_carrier_splash);
	}
}
