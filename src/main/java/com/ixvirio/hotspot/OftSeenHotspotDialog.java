/*
 * Asks whether the user knows the password for the hotspot named by the ssid and bssid extras, and
 * acts on the answer through HotspotOftSeenStore. createDialog starts the activity from any
 * context. onCreate builds the first AlertDialog; its positive button opens a password dialog that
 * reads the stored security level, checks the entry and calls addNetwork. Every exit, including
 * leaving or pausing the activity, goes through finishUp, which clears the pending-notification
 * flag and finishes the activity. Each store access opens its own database handle and closes it in
 * a finally block.
 */
package com.ixvirio.hotspot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

/**
 * OftSeenHotspotDialog is invoked as part of HND notifications and asks the
 * user whether they have the password for an often seen hotspot.
 *
 * On "Yes" a password entry dialog is shown and, if the password is accepted,
 * the network is added and the hotspot is moved to the monitoring state.
 * "No" moves the hotspot to the ignore state, "Help" opens the help screen and
 * "Later" just closes the dialog. State is kept in HotspotOftSeenStore.
 */
public class OftSeenHotspotDialog extends Activity
{
    private static final String TAG = OftSeenHotspotDialog.class.getSimpleName();

    /**
     * Network name with control characters removed; together with bssid it is the key for every
     * HotspotOftSeenStore call made here.
     */
    private String ssid;
    private String bssid;

    /**
     * Stays null until Yes is clicked; kept in a field so the Connect handler can dismiss it after
     * a successful add, while error dialogs leave it open.
     */
    private AlertDialog passwordDialog;

    /**
     * NEW_TASK lets startActivity work from a non-activity context such as a service.
     * MULTIPLE_TASK and EXCLUDE_FROM_RECENTS start the dialog in its own task and keep it off the
     * recent-apps list.
     */
    private static final int LAUNCH_FLAGS = Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS;

    public OftSeenHotspotDialog()
    {
        passwordDialog = null;
    }

    /**
     * setup: starts this activity with the extras of the given intent
     */
    public static void createDialog(Context context, Intent src)
    {
        Intent myIntent = new Intent( context, OftSeenHotspotDialog.class );
        // Copies every extra of the source intent, so the ssid and bssid extras reach onCreate
        // unchanged.
        myIntent.putExtras( src );
        myIntent.addFlags( LAUNCH_FLAGS );
        context.startActivity( myIntent );
    }

    /** 
     * setup: reads the ssid and bssid extras and strips control characters from the ssid.
     * user interaction: shows the initial dialog and its buttons
     * user interaction: on "Yes" shows the password entry dialog
     * functionality: adds the network when a password is accepted
     * */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);
        Intent src = getIntent();
        // Newline, carriage return, tab, backspace and form feed are removed, so the name shows on
        // one line in the message and title. Example: "Cafe\nNet" becomes "CafeNet". The cleaned
        // name, not the raw extra, is what later goes to the store and to addNetwork.
        ssid = src.getStringExtra( "ssid" );
        ssid = ssid.replace( "\n", "" );
        ssid = ssid.replace( "\r", "" );
        ssid = ssid.replace( "\t", "" );
        ssid = ssid.replace( "\b", "" );
        ssid = ssid.replace( "\f", "" );
        bssid = src.getStringExtra( "bssid" );

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The message reads as the localized question, a space, the ssid and " ?".
        builder.setMessage(getResources().getString(R.string.do_you_have_wifi_password)
                + " " + ssid + " ?");
        builder.setPositiveButton(getResources().getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Hotspot.hotspotLog(TAG, "X-HND-Reporting Hit Yes on HND-Notification sent dialog");
                        final AlertDialog.Builder builder =
                            new AlertDialog.Builder( OftSeenHotspotDialog.this );
                        builder.setTitle(ssid);
                        builder.setMessage(OftSeenHotspotDialog.this.getResources()
                                .getString(R.string.please_enter_password));
                        // The field is single-line and masked, and it asks the keyboard not to
                        // offer suggestions, so the typed password is neither shown nor suggested
                        // back.
                        final EditText input = new EditText(OftSeenHotspotDialog.this);
                        input.setSingleLine();
                        input.setTransformationMethod(new PasswordTransformationMethod() {} );
                        input.setInputType(input.getInputType() | InputType.TYPE_TEXT_VARIATION_PASSWORD |
                                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS );
                        builder.setView(input);
                        // The null listener only creates the Connect button; its real handler is
                        // attached after show().
                        builder.setPositiveButton(OftSeenHotspotDialog.this.getResources()
                                .getString(R.string.connect),
                                null );
                        // Cancel and Back both end through finishUp(true), so the time of the last
                        // sent notification is recorded even though nothing was added.
                        builder.setNegativeButton( OftSeenHotspotDialog.this.getResources()
                                .getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        Hotspot.hotspotLog(TAG, "Hit Cancel on the password entry dialog");
                                        finishUp( true );
                                    }
                                });
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel( DialogInterface dialog )
                            {
                                Hotspot.hotspotLog(TAG, "Hit Back on the password entry dialog");
                                finishUp( true );
                            }
                        });
                        // The security level is read once, before the password dialog is shown,
                        // and the Connect handler below uses it for the length check. If the
                        // database cannot be opened, the activity finishes and no password dialog
                        // appears.
                        HotspotOftSeenStore store = new HotspotOftSeenStore(OftSeenHotspotDialog.this);
                        int secureLevel;
                        try {
                            if (store.dbOpen() == false) {
                                finishUp( true );
                                return;
                            }
                            secureLevel = store.getSecurity(ssid, bssid);
                        } finally {
                            store.dbClose();
                        }

                        passwordDialog = builder.create();
                        passwordDialog.show();
                        // set the Connect listener after show() so the dialog stays open on errors
                        passwordDialog.findViewById( android.R.id.button1).setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v)
                            {
                                Hotspot.hotspotLog(TAG, "Hit Connect on the password entry dialog");
                                // An entry of only spaces counts as empty and gets the "make an
                                // entry" error; any other entry is kept as typed, spaces included.
                                String password = input.getText().toString();
                                if( password.trim().length() == 0 ) {
                                	//user feedback, validation - this validates password or error, not network login
                                    Hotspot.hotspotLog(TAG, "Password too short: 0 length");
                                    showError(OftSeenHotspotDialog.this.getResources()
                                            .getString(R.string.too_short),
                                            OftSeenHotspotDialog.this.getResources()
                                            .getString(R.string.please_make_entry));
                                } else if( (secureLevel == 2 || secureLevel == 3 ) && password.length() < 8 ) {
                                    Hotspot.hotspotLog(TAG, "Password too short: < 8");
                                    showError(OftSeenHotspotDialog.this.getResources()
                                            .getString(R.string.too_short),
                                            OftSeenHotspotDialog.this.getResources()
                                            .getString(R.string.password_must_be_8_chars));
                                } else {
                                    WifiManager wm = (WifiManager) OftSeenHotspotDialog.this.getSystemService( Context.WIFI_SERVICE );
                                    // A null WifiManager skips this check and goes straight to
                                    // addNetwork.
                                    if( wm != null && !wm.isWifiEnabled() ) {
                                        Hotspot.hotspotLog(TAG, "WiFi disabled");
                                        showError(OftSeenHotspotDialog.this.getResources()
                                                .getString(R.string.wifi_disabled),
                                                OftSeenHotspotDialog.this.getResources()
                                                .getString(R.string.cant_add_wifi_radio_disabled));
                                    } else {
                                        // A false result from addNetwork covers a refused network
                                        // entry and also a database that could not be opened. In
                                        // both cases the error is shown and the password dialog
                                        // stays open for another try.
                                        if( !addNetwork(ssid, bssid, password) ) {
                                            Hotspot.hotspotLog(TAG, "Incorrect password");
                                            showError(OftSeenHotspotDialog.this.getResources()
                                                    .getString(R.string.incorrect_password),
                                                    OftSeenHotspotDialog.this.getResources()
                                                    .getString(R.string.please_try_again));
                                        } else {
                                            // On success the password dialog is closed and the
                                            // reporting counters are reset. finishUp(false) then
                                            // ends the activity without recording a last-sent
                                            // time.
                                            passwordDialog.dismiss();
                                            HotspotOftSeenStore oftseenstore = new HotspotOftSeenStore(OftSeenHotspotDialog.this);
                                            try {
                                                if( oftseenstore.dbOpen() )
                                                	oftseenstore.resetReportingCounters( ssid, bssid );
                                            } finally {
                                                oftseenstore.dbClose();
                                            }
                                            finishUp( false );
                                        }           
                                     }
                                }
                            }
                        });
                    }
                }
        );
        // A resource flag decides whether the neutral button is "No" or "Later". No's handler
        // resets the counters and sets the ignore state before finishing.
        if( getResources().getBoolean( R.bool.hnd_no_response_available ) )
            builder.setNeutralButton( getResources().getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int id) {
                    Hotspot.hotspotLog(TAG, "X-HND-Reporting Hit No on HND-Notification sent dialog");
                    move_to_ignore_state( ssid, bssid );
                    finishUp( true );
                }
            });
        
        builder.setNegativeButton( getResources().getString(R.string.help),
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int id) {
                Hotspot.hotspotLog(TAG, "Hit help on the initial dialog");
                Intent myIntent = new Intent();
                // The help activity's class name comes from a resource string and is resolved in
                // this app's own package.
                myIntent.setClassName( getPackageName(),
                                       getResources().getString( R.string.hnd_help_screen_class ) );
                startActivity( myIntent );
                finishUp( true );
            }
        });
        
        // Clicking "Later" should not send the user to Wi-Fi settings
        if( !getResources().getBoolean( R.bool.hnd_no_response_available ) )
            builder.setNeutralButton( getResources().getString(R.string.later),
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int id) {
                    Hotspot.hotspotLog(TAG, "X-HND-Reporting Hit Later on HND-Notification sent dialog");
                    finishUp( true );
                }
            });

        // Back on the first dialog ends the same way as Later: finishUp(true), with no change to
        // the hotspot's state.
        builder.setOnCancelListener( new DialogInterface.OnCancelListener() 
        {
            public void onCancel( DialogInterface dialog) {
                Hotspot.hotspotLog(TAG, "Hit Back on the initial dialog");
                finishUp( true );
            }
        });                

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * cleanup
     */
    @Override
    public void onUserLeaveHint(){
        // Runs when the user leaves by choice, for example with Home. The activity ends here so
        // the dialog does not stay behind.
        Hotspot.hotspotLog(TAG, "onUserLeaveHint: passwordDialog= " + passwordDialog );
        finishUp( true );
    }

    /**
     * cleanup:
     * logging, makes sure that finishUp has run
     */
    @Override
    public void onPause()
    {
        super.onPause();
        Hotspot.hotspotLog(TAG, "onPause" );
        // isFinishing is true once finishUp has called finish(), so this branch runs only when the
        // activity is paused for another reason. Example: after Help, finishUp has already run and
        // the store is not written a second time.
        if( !isFinishing() ) {
            finishUp( true );
        }
    }

    /**
     * user interaction:
     * displays generic error message
     * @param title title of the error dialog
     * @param message text of the error dialog
     */
    private void showError(String title, String message) {
        // The error dialog is stacked on top of the password dialog; its OK button has no
        // listener, so it only closes itself and the password entry can be retried.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(getResources().getString(R.string.ok), null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * cleanup
     * respond to selecting the No option: reset the reporting counters and
     * move the hotspot to the ignore state
     * @param ssid name of network
     * @param bssid address of the access point
     */
    private void move_to_ignore_state(String ssid, String bssid)
    {
        // Counters are reset before the state is changed, and both happen under one open handle.
        // If opening fails, neither change is made.
        HotspotOftSeenStore store = new HotspotOftSeenStore(this);
        try {
            if (store.dbOpen() == false) {
                finishUp( true );
                return;
            }
            store.resetReportingCounters( ssid, bssid );
            store.setState(ssid, bssid, 3);  // go to ignore state
        } finally {
            store.dbClose();
        }
    }

    /**
     * Functionality
     * builds a profile for the network and adds it as a network entry
     * 
     * @param ssid Service set identifier
     * @param bssid basic service set identifier
     * @param password user inputed password
     * @return true if the network entry was added
     */
    private boolean addNetwork(String ssid, String bssid, String password)
    {
        Hotspot.hotspotLog( TAG, "addNetwork ssid: " + ssid + " bssid: " + bssid  );
        boolean rc = false;     // assume failure
        
        // The security level is read again here from the store rather than taken from the dialog.
        HotspotOftSeenStore oftseenstore = new HotspotOftSeenStore(this);
        try {
            if( oftseenstore.dbOpen() ) {
                ProfileXMLHandler.HotspotProfile prof = new ProfileXMLHandler.HotspotProfile();
                // The SSID goes into the profile hex-encoded, the same form HotspotUtil.hexString
                // gives the PSK below.
                prof.ssid = HotspotUtil.hexString(ssid);
                
                int secureLevel = oftseenstore.getSecurity( ssid, bssid );
                
                // WEP keys are stored as entered, any other password is a hex encoded PSK
                if( secureLevel == 1 ) {
                    Hotspot.hotspotLog(TAG, "addNetwork: wep");
                    prof.wepkey = password;
                }
                else {
                    Hotspot.hotspotLog(TAG, "addNetwork: wpa");
                    prof.psk = HotspotUtil.hexString(password);
                }
                
                if( secureLevel == 3 ) {
                    Hotspot.hotspotLog(TAG, "addNetwork: rsn");
                    prof.rsn = true;
                }
                // A negative result from addNetworkEntry counts as failure. On success the store
                // state is set to 2, which the log calls MONITORING.
                if( HotspotUtil.addNetworkEntry( this, prof, true ) < 0 )
                    rc = false;
                else {
                    rc = true;
                    Hotspot.hotspotLog(TAG, "addNetwork success, moving to MONITORING state");
                    oftseenstore.setState( ssid, bssid, 2 );
                }
                
            }
        } finally {
            oftseenstore.dbClose();
        }
        return rc;
    }

    /**
     * cleanup
     * clears the pending notification, optionally records when the
     * notification was last sent, and finishes the activity
     * @param setLastSentIntent whether to record the time of the last sent notification
     */
    private void finishUp ( boolean setLastSentIntent )
    {
        // Every path ends in finish(): on the early return, the finally block still runs, and a
        // thrown store error still finishes the activity. The pending flag is cleared with null
        // keys rather than this hotspot's ssid and bssid.
        HotspotOftSeenStore store = new HotspotOftSeenStore(this);
        try {
            if (store.dbOpen() == false) {
                finish();
                return;
            }
            store.setNotificationPending( null, null, false );
            // Only when the flag is true does this record the current time from
            // HotspotUtil.timeNow() for this ssid and bssid; the successful-add path passes false.
            if( setLastSentIntent )
            	store.setLastSentIntent( ssid, bssid, HotspotUtil.timeNow() );
        } finally {
            store.dbClose();
            finish();
        }
    }
}
