/*
 * Shows the hotspot provider accounts the user has added as a list, and opens an edit screen for
 * the one tapped. Each resume shows a cancelable progress dialog and clears the list. It then
 * either reuses an open EasyWiFiManager or creates one whose serviceConnected callback starts the
 * query. onPause and onDestroy close and null the manager. The query runs on a worker thread that
 * turns the maps from credentialList into CredentialEntry objects and posts an adapter to the UI
 * thread. The queryInterrupted flag, set when the dialog is canceled, is shared by the dialog and
 * that thread and makes the thread skip binding.
 */
package com.ixvirio.offloader;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.ixvirio.hotspot.EasyWiFiManager;
import com.ixvirio.hotspot.EasyWiFiManagerCallbacks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Displays the list of hotspot provider accounts that the user has added. 
 *
 */
public class CredentialListActivity extends ListActivity {

	//Stores the data that is displayed in the list view.
	ArrayList <CredentialEntry> credentials = null;

	//Progress dialog when generating the credential list.
	private ProgressDialog mProgress = null;

	//EasyWiFi API object
	private EasyWiFiManager mEasyWiFi = null;

	//Flag set when the query for the credential list is canceled by the user.
	private volatile boolean queryInterrupted = false;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.credential_list);

		// The add account button opens the provider list.
		Button addCredentialButton = (Button) findViewById(R.id.credential_list_layout_add_button);
		addCredentialButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showAddAccountActivity();
			}
		});

		/* A "Done" button is only shown when requested by the caller.
		 * If this button is clicked, then it goes on to the usage screen.
		 */
		if(getIntent().getBooleanExtra(
				"show_registration_done_button", false) == true) {
			Button doneButton = (Button) findViewById(R.id.credential_list_layout_done_button);
			doneButton.setVisibility(View.VISIBLE);
			doneButton.setOnClickListener( new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent();
					i.setClassName(getPackageName(),
							"com.ixvirio.offloader.HotspotUsageScreenActivity");
					startActivity(i);
					// Finishing here removes this list, so backing out of the usage screen does
					// not return to it.
					finish();
				}
			});
		}
	}

	protected void onPause() {
		super.onPause();
		if( mEasyWiFi != null ) {
			mEasyWiFi.close();
			mEasyWiFi=null;
		}
		hideProgress();
	}	

	public void onDestroy() {
		super.onDestroy();
		if( mEasyWiFi != null ) {
			mEasyWiFi.close();
			mEasyWiFi=null;
		}
	}

	public void onResume() {
		super.onResume();

		// Cleared on each resume so that a cancel from an earlier dialog does not suppress this
		// query.
		queryInterrupted=false;
		showProgress();

		//Reset the the list data while the new query is running.
		setListAdapter(null);

		// The manager is reused only when no onPause has closed it since it was created; otherwise
		// the query waits for the service connection callback.
		if( mEasyWiFi != null)
			onResumeContinued();
		else {
			mEasyWiFi = new EasyWiFiManager(this, new EasyWiFiManagerCallbacks() {
				public void serviceConnected() {
					onResumeContinued();

				}
				public void serviceDisconnected() {
				}
			});
		}
	}	

	//Queries the credential list once the EasyWiFi service is available.
	public void onResumeContinued() {
		//Run this in a new thread since it may take a few seconds.
		new Thread( new Runnable() {
			public void run() {
				if(!queryInterrupted) {
					parseCredentialList();
					// Binding is skipped when the user canceled during parsing or the list is null
					// or empty, leaving the null adapter set in onResume; for example three
					// credential maps give three rows, each labelled by its entry's name.
					if(!queryInterrupted && credentials != null && credentials.size() > 0) {
						final ArrayAdapter <CredentialEntry> arrayAdapter = 
							new ArrayAdapter <CredentialEntry>(CredentialListActivity.this,
									android.R.layout.simple_list_item_1,  credentials);
						runOnUiThread( new Runnable() {
							public void run() {
								setListAdapter(arrayAdapter);
							}
						});
					}
				}
				// Reset after every run so the next query starts uninterrupted; hideProgress then
				// dismisses, on the UI thread, any dialog still showing.
				queryInterrupted=false;
				runOnUiThread( new Runnable() {
					public void run() {
						hideProgress();
					}
				});
			}
		}).start();
	}

	public void onListItemClick(ListView l, View v, int position, long id) {
		// The item is the CredentialEntry bound by the adapter; string fields are passed only when
		// non-null, while authType and provId are always sent and are 0 when their keys were
		// missing.
		CredentialEntry credEntry = (CredentialEntry) l.getItemAtPosition(position);
		Intent i = new Intent();
		i.setClassName(getPackageName(), ProviderAddActivity.class.getName());  
		
		// Extras used to populate the page when editing an added credential.
		if (credEntry.name != null) {
			i.putExtra("name", credEntry.name);
		}
		if (credEntry.description != null) {
			i.putExtra("description", credEntry.description);
		}
		if (credEntry.type != null) {
			i.putExtra("type", credEntry.type);
		}
		if (credEntry.help != null) {
			i.putExtra("help", credEntry.help);
		}
		if (credEntry.usernameLabel != null) {
			i.putExtra("usernameLabel", credEntry.usernameLabel);
		}
		if (credEntry.tncLabel != null) {
			i.putExtra("tncLabel", credEntry.tncLabel);
		}
		if (credEntry.tncUrl != null) {
			i.putExtra("tncUrl", credEntry.tncUrl);
		}
		i.putExtra("authType", credEntry.authType);
		i.putExtra("provId", credEntry.provId);
		i.putExtra("editing", true);
		startActivity(i);
	}

	/*************************************************************
	 * PRIVATE METHODS
	 *************************************************************/

	//Opens the provider list so the user can add an account.
	private void showAddAccountActivity() {
		Intent i = new Intent(this, ProviderListActivity.class);
		startActivity(i);
	}

	/*
	 * Parse the data returned from the API into a list of credential entries
	 * so it can be bound to the list view.
	 */
	private void parseCredentialList() {
		// May return null, in which case credentials becomes null and the worker thread binds
		// nothing. The manager is read once: onPause may close and null it meanwhile.
		EasyWiFiManager easyWiFi = mEasyWiFi;
		List<? extends Map<String, ?> > creds = easyWiFi == null ? null : easyWiFi.credentialList();

		if(creds != null) {
			credentials = new ArrayList <CredentialEntry> ();
			int credSize = creds.size();
			for(int i=0; i <  credSize; i++ ) {
				Map <String, ?> cred = creds.get(i);
				CredentialEntry credEntry = new CredentialEntry();
				// Each key is copied only when present, so a missing key leaves the Java default:
				// null for the strings, 0 for the int fields; values are cast, so one of another
				// type throws on the worker thread.
				if(cred.get("name") != null) {
					credEntry.name =(String) cred.get("name");
				}					
				if(cred.get("description") != null) {
					credEntry.description =(String) cred.get("description");
				}
				if(cred.get("type") != null) {
					credEntry.type =(String) cred.get("type");
				}
				if(cred.get("help") != null) {
					credEntry.help =(String) cred.get("help");
				}
				if(cred.get("usernameLabel") != null) {
					credEntry.usernameLabel =(String) cred.get("usernameLabel");
				}
				if(cred.get("tncLabel") != null) {
					credEntry.tncLabel =(String) cred.get("tncLabel");
				}
				if(cred.get("tncUrl") != null) {
					credEntry.tncUrl =(String) cred.get("tncUrl");
				}
				if(cred.get("authType") != null) {
					credEntry.authType = (Integer) cred.get("authType");
				}
				if(cred.get("provId") != null) {
					credEntry.provId = (Integer) cred.get("provId");
				}
				credentials.add(credEntry);
			}
		} else {
			credentials = null;
		}
	}

	//Show a progress dialog. 
	private void showProgress() {
		//Only create a dialog if one isn't already showing.
		if(mProgress == null) {
			// The dialog is indeterminate and cancelable; canceling it clears mProgress and sets
			// queryInterrupted so the running thread discards its result.
			mProgress = ProgressDialog.show(this, null, getString(R.string.loading),
					true, true,
					new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					mProgress=null;
					queryInterrupted=true;
				}
			});
		}
	}

	//Get rid of the progress dialog
	private void hideProgress() {
		// The null check lets onPause and the worker thread's post both call this without a
		// double dismiss.
		if(mProgress != null ) {
			mProgress.dismiss();
			mProgress=null;
		}		
	}

	/****************************************************************************
	 * DATA TYPES
	 ****************************************************************************/

	/*
	 * Used to store the fields belonging to a credential entry.
	 */
	private static class CredentialEntry {
		/**
		 * Filled only by parseCredentialList; toString returns name, which the simple_list_item_1
		 * row shows as its text.
		 */
		String name;
		String description;
		String type;
		String help;
		String usernameLabel;
		String tncLabel;
		String tncUrl;
		int authType;
		int provId;

		@Override
		public String toString() {
			return name;
		}
	}
}
