/*
 * Shows the Wi-Fi status legend and, on continue, opens HotspotDisplayGlobalTCActivity and
 * finishes. It keeps the HotspotService EulaScreenState in step the same way as the description
 * screen. It sends displayed true on each resume and false on a pause that is not finishing. It
 * also sends false on destroy unless the continue button set mContinue.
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
 * Displays the Wi-Fi status legend screen for the offloader.
 */	
public class HotspotOffloaderLegendActivity extends Activity {
	private boolean mContinue;

	@Override
	public void onCreate(Bundle savedInstanceState) {	

		super.onCreate(savedInstanceState);
		setContentView(R.layout.offload_legend);

		//Handle when the continue button is clicked.
		Button continueButton = (Button) findViewById(R.id.offload_legend_continue_button);
		continueButton.setOnClickListener( new View.OnClickListener() {
			public void onClick( View v ) {

				Intent myIntent = new Intent();
				myIntent.setClassName(getPackageName(), 
				"com.ixvirio.hotspot.HotspotDisplayGlobalTCActivity");   
				startActivity(myIntent); 
				// Set before finish so onDestroy skips the hidden update while the terms screen
				// takes over.
				mContinue = true;
				finish();
			}
		});	
	}

	/**
	 * Called by the system when the activity resumes
	 *
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Update the EULA screen state in the HotspotService
		Intent i = new Intent( HotspotService.SERVICE_EULA_SCREEN_STATE );
		i.setPackage(getPackageName());
		i.putExtra( "displayed", true );
		startService(i);
		// Cleared on every resume, so only a continue tap made while the screen is visible can
		// suppress the hidden update in onDestroy.
		mContinue = false;
	}

	/**
	 * Called by the system when the activity is paused.
	 */
	@Override
	public void onPause() {
		super.onPause();
		// A finishing pause is covered by onDestroy, which sends the hidden update unless the user
		// continued.
		if( isFinishing() == false ) {
			// Update the EULA screen state in the HotspotService
			Intent i = new Intent( HotspotService.SERVICE_EULA_SCREEN_STATE );
			i.setPackage(getPackageName());
			i.putExtra( "displayed", false );
			startService(i);
		}
	}


	/**
	 * The activity is getting destroyed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if( mContinue == false) {
			// Update the EULA screen state in the HotspotService
			Intent i = new Intent( HotspotService.SERVICE_EULA_SCREEN_STATE );
			i.setPackage(getPackageName());
			i.putExtra( "displayed", false );
			startService(i);
		}	
	}
}
