/*
 * Adds a personal account for the provider in its extras, or, with editing, updates or removes
 * the account, through the service.
 */
package com.ixvirio.offloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvirio.hotspot.EasyWiFiManager;
import com.ixvirio.hotspot.EasyWiFiManagerCallbacks;

/**
 * Builds its form in code from the intent extras. The service client is made in onResume and
 * closed in onPause, and each button hands its work to run.
 */
public class ProviderAddActivity extends Activity {
	private EasyWiFiManager mEasyWiFi = null;
	private EditText mUsername;
	private EditText mPassword;
	private int mProvId;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.provider_add_with_credential);
		final Intent in = getIntent();
		// An absent provId extra becomes 0, which is then passed to the service as is.
		mProvId = in.getIntExtra("provId", 0);
		// The editing flag picks credentialEdit or credentialAdd for Save, and decides whether a
		// Delete button exists at all.
		final boolean editing = in.getBooleanExtra("editing", false);
		LinearLayout layout = (LinearLayout) findViewById(R.id.provider_add_layout);
		addText(layout, in.getStringExtra("name"));
		addText(layout, in.getStringExtra("description"));
		String usernameLabel = in.getStringExtra("usernameLabel");
		// Falls back to the generic username label when the provider gives none.
		addText(layout, usernameLabel != null ? usernameLabel : getString(R.string.username));
		mUsername = new EditText(this);
		mUsername.setSingleLine();
		layout.addView(mUsername);
		addText(layout, getString(R.string.password));
		mPassword = new EditText(this);
		mPassword.setSingleLine();
		mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		layout.addView(mPassword);
		// The terms link is added only when a tncLabel extra exists. The url extra it forwards is
		// null if tncUrl was not supplied.
		if (in.getStringExtra("tncLabel") != null) {
			TextView tnc = addText(layout, in.getStringExtra("tncLabel"));
			tnc.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent();
					i.setClassName(getPackageName(), "com.ixvirio.hotspot.HotspotTCTextActivity");
					i.putExtra("url", in.getStringExtra("tncUrl"));
					startActivity(i);
				}
			});
		}
		Button save = new Button(this);
		save.setText(R.string.save);
		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The username is trimmed but the password is not, so spaces around a password are
				// kept.
				final String user = mUsername.getText().toString().trim();
				final String secret = mPassword.getText().toString();
				if (editing) {
					run(R.string.credential_updated_successfully, R.string.failed_to_update_credential, new Call() {
						public boolean call(EasyWiFiManager e) { return e.credentialEdit(mProvId, user, secret); }
					});
				} else {
					run(R.string.credential_added_successfully, R.string.failed_to_add_credential_to_account, new Call() {
						public boolean call(EasyWiFiManager e) { return e.credentialAdd(mProvId, user, secret); }
					});
				}
			}
		});
		layout.addView(save);
		if (editing) {
			Button delete = new Button(this);
			delete.setText(R.string.delete);
			delete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Delete first asks for confirmation. "No" has a null listener, so it only
					// dismisses the dialog.
					new AlertDialog.Builder(ProviderAddActivity.this)
						.setMessage(R.string.are_you_sure)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								run(R.string.credential_removed_successfully, R.string.failed_to_delete_credential, new Call() {
									public boolean call(EasyWiFiManager e) { return e.credentialDelete(mProvId); }
								});
							}
						})
						.setNegativeButton(R.string.no, null)
						.show();
				}
			});
			layout.addView(delete);
		}
	}

	public void onResume() {
		super.onResume();
		// A fresh client is made on every resume. Both callbacks are empty, so nothing here tracks
		// whether the service has connected before a button is pressed.
		mEasyWiFi = new EasyWiFiManager(this, new EasyWiFiManagerCallbacks() {
			public void serviceConnected() {
			}
			public void serviceDisconnected() {
			}
		});
	}

	protected void onPause() {
		super.onPause();
		// Clearing the field means a run started after onPause sees null and reports failure
		// instead of using a closed client.
		if (mEasyWiFi != null) {
			mEasyWiFi.close();
			mEasyWiFi = null;
		}
	}

	private TextView addText(LinearLayout layout, String text) {
		TextView tv = new TextView(this);
		tv.setText(text);
		layout.addView(tv);
		return tv;
	}

	/**
	 * Lets run apply the same threading, toast and finish handling to add, edit and delete.
	 */
	private interface Call {
		boolean call(EasyWiFiManager easyWiFi);
	}

	/** Makes the call on a worker thread, says its outcome, and closes the screen on success. */
	private void run(final int success, final int failure, final Call call) {
		// The client is copied before the thread starts, so the thread keeps the one current at
		// click time even if onPause clears the field. A null client skips the call and counts as
		// failure.
		final EasyWiFiManager easyWiFi = mEasyWiFi;
		new Thread(new Runnable() {
			public void run() {
				final boolean ok = easyWiFi != null && call.call(easyWiFi);
				// The toast and finish must happen on the UI thread, so the outcome is posted back
				// there.
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(ProviderAddActivity.this, getString(ok ? success : failure), Toast.LENGTH_SHORT).show();
						if (ok) {
							finish();
						}
					}
				});
			}
		}).start();
	}
}
