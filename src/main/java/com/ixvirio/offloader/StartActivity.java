/*
 * Acts as the app's launch screen: it tells the hotspot service that the EULA screen is showing,
 * optionally shows a splash layout for a configured number of seconds, then routes to one of three
 * activities. A background thread waits on its own monitor; onDestroy notifies that monitor to end
 * the wait early, and onPause sets the interrupted flag so a thread woken that way skips the
 * routing. An unsupported carrier goes to the invalid-carrier screen, a user who has not accepted
 * the global terms goes to the intro sequence, and everyone else goes to the primary activity.
 * After routing, this activity always finishes.
 */
package com.ixvirio.offloader;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.ixvirio.hotspot.Hotspot;
import com.ixvirio.hotspot.HotspotService;
import com.ixvirio.hotspot.HotspotUtil;

public class StartActivity extends Activity
{
    /**
     * Application splash screen activity
     *
     */
    private static final String TAG = "StartActivity";
    
    /**
     * Cleared by the thread itself when it ends, so onDestroy only notifies a thread that may
     * still be waiting.
     */
    private Thread mSplashThread;
    // This modifieable field is used to communicate from the splash screen
    // thread to the main thread regarding whether the splash screen has been
    // interrupted.
    private boolean interrupted = false;
    
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Keep track of whether the EULA screen is being displayed
        Intent i = new Intent(HotspotService.SERVICE_EULA_SCREEN_STATE);

        // Explicitly set package name to prevent starting random broadcast receivers
        i.setPackage(getPackageName());
            
        i.putExtra("displayed", true);
        startService(i);

        if (getResources().getBoolean(R.bool.have_application_splash_screen))
        {

            Hotspot.hotspotLog(TAG, "Displaying Application Splash screen");
            setContentView(R.layout.splash);
            interrupted = false;

            // Wait for the configured timeout seconds before launching the main
            // activity of the app.
            mSplashThread = new Thread()
            {
                public void run()
                {
                    try
                    {
                        // The thread waits on its own monitor, which is the same object onDestroy
                        // locks and notifies through mSplashThread. A configured timeout of 3
                        // gives a 3000 ms wait, while a timeout of 0 makes wait() block until it
                        // is notified.
                        synchronized (this)
                        {
                            // The timeout is configured in seconds and
                            // converted to milliseconds for the call to
                            // wait().
                            wait(getResources().getInteger(R.integer.application_splash_screen_timeout) * 1000);
                        }
                    } catch (InterruptedException ex)
                    {
                    }

                    // If this activity hasn't already been paused, then go
                    // ahead and start the next activity.
                    if (!interrupted)
                    {
                    	// Reached both after the full timeout and after an early notify; only the
                    	// interrupted flag, set by onPause, tells these two cases apart.
                    	postApplicationSplashScreen();
                    }
                    
                    mSplashThread = null;
                }
            };

            mSplashThread.start();

        } else
        {
            // Not configured to display an application splash screen.
            // Go ahead and start the main activity.
        	postApplicationSplashScreen();
        }
    }
    
    private void postApplicationSplashScreen()
    {
    	// Every branch ends in finish(), so this activity never stays on the back stack after
    	// routing.
    	if (!HotspotUtil.isCarrierAllowed(this))
        {
            Hotspot.hotspotLog(TAG,"Displaying Invalid Carrier Splash screen");
            
            // Launch the invalid carrier splash screen activity
            Intent myIntent = new Intent();
            myIntent.setClassName(getPackageName(), getResources().getString(R.string.invalid_carrier_splash_screen_activity_class));                                               
            // The new-task and multiple-task flags open the invalid-carrier screen in a task of
            // its own, and it is kept out of the recents list.
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                              Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                              Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

            startActivity(myIntent);     	
        } else
        {
        	// If we have not shown them the Global T&C screen, then show them that Activity
        	// If we have already shown them the T&Cs, then skip to the primary activity
        	if( !getGlobalTCAccepted() ) 
        	{
        		showIntroSequence();
        	} else
        	{
        		startPrimaryActivity();
        	}
        	
        }
        
        finish();    	
    }
    
    private void startPrimaryActivity()
    {
    	Hotspot.hotspotLog(TAG,"Starting primary activity" );
    	
    	// Launch the primary activity
        Intent myIntent = new Intent();
               
        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        myIntent.setClassName(getPackageName(), getResources().getString(R.string.signup_primary_activity_class));                                               

        startActivity(myIntent);
    }
    
    private void showIntroSequence()
    {
    	Hotspot.hotspotLog(TAG,"Going through Intro Sequence" );

        Intent myIntent = new Intent();
        myIntent.setClassName(getPackageName(), getResources().getString(R.string.intro_sequence_activity_class));                                               

        startActivity(myIntent);
    }
    
    /**
     * Returns true without reading preferences when the global terms are not required. Otherwise
     * only a stored value of exactly 1 counts as accepted; a missing key reads as 0.
     */
    private boolean getGlobalTCAccepted()
    {
    	// Assume accepted if not required
    	if(!getResources().getBoolean(R.bool.global_tc_required))
    	{
    		return true;
    	}
    	
    	SharedPreferences settings = getSharedPreferences(HotspotService.SETTINGS_BUNDLE, MODE_PRIVATE);

        // Accepted is saved as an integer, 1 means true
        int gTCAccepted = settings.getInt(HotspotService.SETTINGS_GLOBAL_TC_ACCEPTED, HotspotService.GLOBAL_TC_UNKNOWN); // 0 default is not accepted
        if( gTCAccepted == HotspotService.GLOBAL_TC_ACCEPTED ) return true;
        
    	return false;
    }

    
    /**
     * Marks the splash screen as interrupted so the splash screen thread
     * does not start the next activity, and finishes this activity.
     */
    public void onPause()
    {
        super.onPause();
        
        // Set before finishing so that a splash thread waking afterwards does not launch the next
        // activity.
        interrupted = true;
        
        // If the user clicks away, finish() this off
        if( !isFinishing() )
        {
            // Finish the activity always
            finish();
        }
    }

    public void onDestroy()
    {
        super.onDestroy();

        // Null once the thread has ended, or when no splash screen was configured; in either case
        // there is nothing to wake. Read once, as the thread clears the field when it ends.
        Thread splashThread = mSplashThread;
        if (splashThread != null)
        {
            synchronized (splashThread)
            {
                splashThread.notify();
            }
        }
    }

}
