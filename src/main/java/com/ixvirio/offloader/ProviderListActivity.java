/*
 * Searches the providers that personal accounts can be added for, lists them, and opens
 * ProviderAddActivity for the one picked.
 */
package com.ixvirio.offloader;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.ixvirio.hotspot.EasyWiFiManager;
import com.ixvirio.hotspot.EasyWiFiManagerCallbacks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Keeps the last search result in mProviders so that a list position maps back to its provider
 * map.
 */
public class ProviderListActivity extends ListActivity {
	private EasyWiFiManager mEasyWiFi = null;
	/**
	 * Index i of this list matches row i of the adapter, because showProviders builds the names in
	 * the same order.
	 */
	private List<Map<String, Object>> mProviders = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.provider_list);
		Button searchButton = (Button) findViewById(R.id.provider_list_search_button);
		searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				search(((EditText) findViewById(R.id.provider_list_search_box)).getText().toString().trim());
			}
		});
	}

	public void onResume() {
		super.onResume();
		mEasyWiFi = new EasyWiFiManager(this, new EasyWiFiManagerCallbacks() {
			public void serviceConnected() {
			}
			public void serviceDisconnected() {
			}
		});
	}

	protected void onPause() {
		super.onPause();
		if (mEasyWiFi != null) {
			mEasyWiFi.close();
			mEasyWiFi = null;
		}
	}

	private void search(final String query) {
		// A query that is empty after trimming only shows a prompt and starts no thread.
		if (query.length() == 0) {
			Toast.makeText(this, getString(R.string.enter_search_query), Toast.LENGTH_SHORT).show();
			return;
		}
		// Copied so the worker keeps the client current at click time. If it is null, the result
		// is null and is shown as no results.
		final EasyWiFiManager easyWiFi = mEasyWiFi;
		new Thread(new Runnable() {
			public void run() {
				final List<Map<String, Object>> providers = easyWiFi == null ? null : easyWiFi.providerList(query);
				runOnUiThread(new Runnable() {
					public void run() {
						showProviders(providers);
					}
				});
			}
		}).start();
	}

	/**
	 * Runs on the UI thread. A null list and an empty list both give an empty adapter and the
	 * no-results toast, and mProviders is replaced either way.
	 */
	private void showProviders(List<Map<String, Object>> providers) {
		mProviders = providers;
		List<String> names = new ArrayList<String>();
		if (providers != null) {
			for (Map<String, Object> p : providers) {
				names.add((String) p.get("name"));
			}
		}
		if (names.isEmpty()) {
			Toast.makeText(this, getString(R.string.no_results_found), Toast.LENGTH_SHORT).show();
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	public void onListItemClick(ListView l, View v, int position, long id) {
		// Uses the position directly as an index into the list the adapter was built from.
		Map<String, Object> provider = mProviders.get(position);
		Intent i = new Intent(this, ProviderAddActivity.class);
		// Only string values that are present become extras. Absent keys stay absent, so, for
		// example, ProviderAddActivity falls back to its own username label.
		for (String key : new String[] {"name", "description", "type", "help", "usernameLabel", "tncLabel", "tncUrl"}) {
			if (provider.get(key) != null) {
				i.putExtra(key, (String) provider.get(key));
			}
		}
		// Goes through Number, so a provId of 2001 stored as an Integer or a Long becomes the same
		// int extra, 2001.
		for (String key : new String[] {"authType", "provId"}) {
			if (provider.get(key) != null) {
				i.putExtra(key, ((Number) provider.get(key)).intValue());
			}
		}
		startActivity(i);
	}
}
