/*
 * Screen shown after signup registration, whose continue button opens the global terms activity
 * with FLAG_ACTIVITY_CLEAR_TOP and finishes this one. It keeps HotspotService informed through
 * "EulaScreenState" service intents: displayed true on each resume and false when paused without
 * finishing. On destroy it also sends false, unless the user left through the button.
 */
package com.ixvirio.offloader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.ixvirio.hotspot.HotspotService;

/*
 * Shown once signup registration has completed.
 */
public class HotspotSignupRegistrationCompleteActivity extends Activity {
	/**
	 * Reset on every resume and set only by the continue button, so onDestroy can tell leaving via
	 * the button from other exits.
	 */
	private boolean mContinue;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.offloader_initial_screen);

		Button continueButton = (Button)findViewById(R.id.signup_registration_completed_continue_button);
		continueButton.setOnClickListener(new View.OnClickListener () {
			public void onClick(View view) {
				Intent myIntent = new Intent();
				myIntent.setClassName(getPackageName(),
						"com.ixvirio.hotspot.HotspotDisplayGlobalTCActivity");
				myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(myIntent);
				mContinue = true;
				finish();
			}
		});
	}

	public void onResume() {
		super.onResume();

		Intent i = new Intent(HotspotService.SERVICE_EULA_SCREEN_STATE);
		i.setPackage(getPackageName());
		i.putExtra("displayed", true);
		startService(i);

		mContinue = false;
	}

	public void onPause() {
		super.onPause();

		// A finishing activity skips this, leaving the final report to onDestroy.
		if(!isFinishing()) {
			Intent i = new Intent(HotspotService.SERVICE_EULA_SCREEN_STATE);
			i.setPackage(getPackageName());
			i.putExtra("displayed", false);
			startService(i);
		}
	}

	public void onDestroy() {
		super.onDestroy();

		if (!mContinue) { // unless the user continued, tell the service the screen is no longer displayed
			Intent i = new Intent(HotspotService.SERVICE_EULA_SCREEN_STATE);
			i.setPackage(getPackageName());
			i.putExtra("displayed", false);
			startService(i);
		}
	}
}
