/*
 * Shows a list of manufacturers and opens the class list of whichever one is tapped. Names come
 * either from two parallel string-array extras on the intent or, when those are absent, from a
 * server query. Both paths end in manufacturersCallback, which stores the id/name pairs and
 * displays the names. The sign-in and sign-out menu groups are always hidden here.
 */
package com.galrelin.common.divecomputertraining.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.galrelin.common.divecomputertraining.DctServerCommunicator;
import com.galrelin.common.divecomputertraining.R;
import com.galrelin.common.networking.LoadingDialog;
import com.galrelin.common.networking.ResultCallback;

import java.util.ArrayList;
import java.util.List;

public class ManufacturerListActivity extends MainMenuActivity2 {
	
	/**
	 * Holds (id, name) pairs in display order, so a row position indexes it directly.
	 */
	private List<Pair<String, String>> manufacturers;

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	Intent intent = new Intent(getBaseContext(), ClassesListActivity.class);
        	intent.putExtra("com.galrelin.common.divecomputertraining.ClassGetMode", ClassesListActivity.ClassGetMode.ManufacturerClasses);
        	intent.putExtra("com.galrelin.common.divecomputertraining.ManufacturerName",manufacturers.get(position).second);
        	intent.putExtra("com.galrelin.common.divecomputertraining.ManufacturerID", manufacturers.get(position).first);
        	startActivity(intent);
		}
	};

	private ResultCallback<List<Pair<String, String>>> manufacturersCallback = new ResultCallback<List<Pair<String, String>>>() {
		@Override
		public void onResult(List<Pair<String, String>> data) {
			manufacturers = data;
			// Only names are displayed; the ids stay in manufacturers for the click handler.
			String[] manufactureNameArray = new String[data.size()];
			for (int i=0; i<manufactureNameArray.length; i++)
				manufactureNameArray[i] = data.get(i).second;
			setListAdapter(new ArrayAdapter<String>(ManufacturerListActivity.this, android.R.layout.simple_list_item_1, manufactureNameArray));
			LoadingDialog.dismissDialog();
		}

		@Override
		public void onError(String errorMessage) {
			LoadingDialog.dismissDialog();
		}
	};
	


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.pref_act_allclasses);

        // The listener is set before any data arrives and is attached only if the base class
        // created the list view.
        if (listView != null)
	        listView.setOnItemClickListener(itemClickListener);
        
        Intent intent = getIntent(); 
        if (intent.hasExtra("com.galrelin.common.divecomputertraining.ManufacturerIDList") && intent.hasExtra("com.galrelin.common.divecomputertraining.ManufacturerNameList")) {
        	String[] manufacturerIds = intent.getStringArrayExtra("com.galrelin.common.divecomputertraining.ManufacturerIDList");
        	String[] manufacturerNames = intent.getStringArrayExtra("com.galrelin.common.divecomputertraining.ManufacturerNameList");
        	List<Pair<String, String>> results = new ArrayList<Pair<String, String>>();
        	// Arrays of unequal length are cut to the shorter one; for example, 3 ids and 2 names
        	// give 2 rows.
        	for (int i=0; i<manufacturerIds.length && i<manufacturerNames.length; i++)
        		results.add(new Pair<String, String>(manufacturerIds[i], manufacturerNames[i]));				
        	// Reuses the display path without a server call; no dialog was shown, so its dismissal
        	// here has nothing to close.
        	manufacturersCallback.onResult(results);
        } else {

	        DctServerCommunicator comm = DctServerCommunicator.getInstance();
	        // A missing communicator counts as a failed query, which gives the user a toast and
	        // closes the activity.
	        boolean querySent = (comm != null ? comm.loadManufacturers(manufacturersCallback) : false);
	        if (querySent)
	        	LoadingDialog.show(this);
	        else {
	        	Toast.makeText(ManufacturerListActivity.this, R.string.error_connection_failed, Toast.LENGTH_LONG).show();
	        	finish();
	        }
        }
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean ret = super.onPrepareOptionsMenu(menu);
		if (ret) {
			// Both groups are hidden whenever the base menu is shown, regardless of login state.
			menu.setGroupVisible(R.id.menugroup_signin, false);
			menu.setGroupVisible(R.id.menugroup_signout, false);
		}
		return ret;
	}

}
