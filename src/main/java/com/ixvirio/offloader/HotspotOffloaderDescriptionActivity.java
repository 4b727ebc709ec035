/*
 * Shows the opening description of the offloader and, on continue, opens the legend screen. While
 * it is in front it tells HotspotService, through an EulaScreenState intent limited to this
 * package, that the screen is displayed. It reports the screen hidden when paused without
 * finishing, or when destroyed without a continue. mContinue is set by the button and cleared on
 * each resume, and it decides whether destruction sends the hidden update.
 */
package com.ixvirio.offloader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.ixvirio.hotspot.HotspotService;

/**
 * 
 * Displays the opening screen describing the offloader.
 */
public class HotspotOffloaderDescriptionActivity extends Activity {
	private boolean mContinue;

	/****************************************************************************
	 * OVERRIDDEN METHODS
	 ****************************************************************************/

	@Override
	public void onCreate(Bundle savedInstanceState) {	

		super.onCreate(savedInstanceState);
		setContentView(R.layout.offloader_description_screen);

		//Handle when the continue button is clicked.
		Button continueButton = (Button) findViewById(R.id.signup_registration_completed_continue_button);
		continueButton.setOnClickListener( new View.OnClickListener() {
			public void onClick( View v ) {

				Intent myIntent = new Intent();
				myIntent.setClassName(getPackageName(), 
				"com.ixvirio.offloader.HotspotOffloaderLegendActivity");   
				// CLEAR_TOP removes any activities above an existing legend instance so that
				// instance comes to the top.
				myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(myIntent);  
				mContinue = true;
				finish();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Update the EULA screen state in the HotspotService
		Intent i = new Intent( HotspotService.SERVICE_EULA_SCREEN_STATE );
		i.setPackage(getPackageName());
		i.putExtra( "displayed", true );
		startService(i);
		mContinue = false;
	}

	@Override
	public void onPause() {
		super.onPause();
		// A finishing pause sends nothing here; the hidden update for that case is left to
		// onDestroy.
		if( isFinishing() == false ) {
			// Update the EULA screen state in the HotspotService
			Intent i = new Intent( HotspotService.SERVICE_EULA_SCREEN_STATE );
			i.setPackage(getPackageName());
			i.putExtra( "displayed", false );
			startService(i);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// After a continue no hidden update is sent, since the legend screen reports displayed on
		// its own resume.
		if( mContinue == false) {
			// Update the EULA screen state in the HotspotService
			Intent i = new Intent( HotspotService.SERVICE_EULA_SCREEN_STATE );
			i.setPackage(getPackageName());
			i.putExtra( "displayed", false );
			startService(i);
		}

	}
}
