/*
 * Main menu: a list built from a string array resource, where tapping a row opens a class list
 * chosen by the row index. Row 1 browses by manufacturer, going straight to one manufacturer's
 * classes when single-manufacturer resources exist. Rows 2 and 3 show recent and popular classes.
 * Any other row shows the user's own classes and sets pendingSignIn. No row opens while the server
 * communicator reports itself busy.
 */
package com.galrelin.common.divecomputertraining.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.galrelin.common.divecomputertraining.DctServerCommunicator;
import com.galrelin.common.divecomputertraining.R;
import com.galrelin.common.ui.preferences2.WhatsNewDialog;

public class MainMenuActivity extends MainMenuActivity2 
{
	/**
	 * Refuses with a centred toast while a server request is in progress, so the list opens only
	 * when the communicator is idle.
	 */
	protected void openMenuOption(int position) {
		if (DctServerCommunicator.getInstance().isBusy()) {
			Toast toast = Toast.makeText(this, R.string.error_login_inprogress, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return;
		}
		
		Intent intent = null;
		
		switch(position) {
		case 1:
			// getIdentifier returns 0 for missing resources, so these values tell which
			// manufacturer limits this build defines.
			int limit_mfr_name = getResources().getIdentifier("limit_mfr_name", "string", getPackageName());
			int limit_mfr_dct_id = getResources().getIdentifier("limit_mfr_dct_id", "string", getPackageName());
			int limit_mfr_name_list = getResources().getIdentifier("limit_mfr_name_list", "array", getPackageName());
			int limit_mfr_dct_id_list = getResources().getIdentifier("limit_mfr_dct_id_list", "array", getPackageName());
			
			// A single name and id pair skips the manufacturer list. Otherwise the list opens,
			// filtered by the name and id arrays when both exist.
			if (limit_mfr_name > 0 && limit_mfr_dct_id > 0) {
				intent = new Intent(getBaseContext(), ClassesListActivity.class);
				intent.putExtra("com.galrelin.common.divecomputertraining.ClassGetMode", ClassesListActivity.ClassGetMode.ManufacturerClasses);
				intent.putExtra("com.galrelin.common.divecomputertraining.ManufacturerName", getString(limit_mfr_name));
				intent.putExtra("com.galrelin.common.divecomputertraining.ManufacturerID", getString(limit_mfr_dct_id));
			} else {
				intent = new Intent(getBaseContext(), ManufacturerListActivity.class);
				if (limit_mfr_name_list > 0 && limit_mfr_dct_id_list > 0) {
					intent.putExtra("com.galrelin.common.divecomputertraining.ManufacturerNameList", getResources().getStringArray(limit_mfr_name_list));
					intent.putExtra("com.galrelin.common.divecomputertraining.ManufacturerIDList", getResources().getStringArray(limit_mfr_dct_id_list));
				}
			}
			break;
		case 2:
			intent = new Intent(getBaseContext(), ClassesListActivity.class);
			intent.putExtra("com.galrelin.common.divecomputertraining.ClassGetMode", ClassesListActivity.ClassGetMode.RecentClasses);
			break;
		case 3:
			intent = new Intent(getBaseContext(), ClassesListActivity.class);
			intent.putExtra("com.galrelin.common.divecomputertraining.ClassGetMode", ClassesListActivity.ClassGetMode.PopularClasses);
			break;
		// Every row other than 1, 2 and 3, including 0, lands here.
		default:
			intent = new Intent(getBaseContext(), ClassesListActivity.class);
			intent.putExtra("com.galrelin.common.divecomputertraining.ClassGetMode", ClassesListActivity.ClassGetMode.MyClasses);
			this.pendingSignIn = true;
			break;	
		}
		
		startActivity(intent);
	}
	
	private AdapterView.OnItemClickListener itemClickListener =  new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			openMenuOption(position);
		}		
	};

	/**
	 * The adapter and listView come from MainMenuActivity2. The What's New dialog opens only when
	 * WhatsNewDialog.isUpToDate reports false.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		/* Make sure to replace the options IN RESOURCES */
		String options[] = getResources().getStringArray(R.array.main_screen_options);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, options);
		this.setListAdapter(adapter);		
		listView.setOnItemClickListener(itemClickListener);
		
		if (!WhatsNewDialog.isUpToDate(this))
			WhatsNewDialog.show(this);
	}

	/**
	 * Adds no items of its own and keeps the superclass menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override 
	protected void onDestroy() {
		super.onDestroy();
	}
}
