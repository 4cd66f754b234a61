/*
 * Shows a list of training classes fetched from the server in one of four modes chosen by an
 * intent extra, falling back to the user's enrolled classes. onCreate picks the mode, sets the
 * title and sends the matching query with classesCallback, and a loading dialog stays up until
 * that callback or the icon task dismisses it. A non-empty result has its icons resolved on a
 * background task, from a bundled drawable first and a download otherwise, before the adapter and
 * click listener are installed. Choosing a row opens ClassVideoActivity with that class, and in
 * enrolled-classes mode a login change or a resume after a pending sign-in reloads the list.
 */
package com.galrelin.common.divecomputertraining.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.galrelin.common.divecomputertraining.DctClass;
import com.galrelin.common.divecomputertraining.DctClassAdapter;
import com.galrelin.common.divecomputertraining.DctServerCommunicator;
import com.galrelin.common.divecomputertraining.R;
import com.galrelin.common.license.LicenseUtils;
import com.galrelin.common.networking.ImageLoader;
import com.galrelin.common.networking.LoadingDialog;
import com.galrelin.common.networking.ResultCallback;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;

public class ClassesListActivity extends MainMenuActivity2 {

	public enum ClassGetMode {
		MyClasses,
		ManufacturerClasses,
		RecentClasses,
		PopularClasses
	}
		
	/**
	 * Holds the last non-empty result and is null after an empty one; row positions index it
	 * directly.
	 */
	private List<DctClass> classes;
	private ClassGetMode mode;
	
	private ResultCallback<List<DctClass>> classesCallback = new ResultCallback<List<DctClass>>() {
		@Override
		public void onResult(List<DctClass> data) {
			// An empty result shows one placeholder row and drops the click listener, since no
			// class stands behind that row.
			if (data.size() > 0) {
				classes = data;
				loadClassImages();
			}
			else {
				classes = null;
				String[] classNames = new String[1];
				classNames[0] = getString(R.string.class_none);
				setListAdapter( new ArrayAdapter<String>(ClassesListActivity.this, android.R.layout.simple_list_item_1, classNames));
				listView.setOnItemClickListener(null);
				LoadingDialog.dismissDialog();
			}
		}

		@Override
		public void onError(String errorMessage) {
			// On error the activity closes instead of showing an empty list.
			finish();
			LoadingDialog.dismissDialog();
		}
	};
	
	private AdapterView.OnItemClickListener classClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> av, View v, int index, long id) {
			// The index matches because the adapter is built from this same list in the same
			// order.
			DctClass selClass = classes.get(index);
			
			Intent intent = new Intent(getBaseContext(), ClassVideoActivity.class);
	        // The object extra requires DctClass to be Serializable or Parcelable.
	        intent.putExtra("com.galrelin.common.divecomputertraining.Class", selClass);
	        startActivity(intent);
		}
	};


	private void loadClassImages() {
		
		
		new AsyncTask<Object, Integer, Boolean>() {
			@Override 
			protected Boolean doInBackground(Object... params) { 
				Resources res = getResources();
				for (int i=0; i<classes.size(); i++) {
					DctClass dctClass = classes.get(i);
					// Only classes without a resource id yet are looked up.
					if (dctClass.iconResId == 0) {
						// Takes the file name after the last slash. For example,
						// ".../Dive-Basics.PNG" becomes "dive-basics.png", then "dive_basics_png",
						// and is looked up as drawable "ic_class_dive_basics_png".
						String caption = dctClass.imageUrl.substring(dctClass.imageUrl.lastIndexOf('/')+1).toLowerCase().replace('.', '_').replace('-', '_');
						// getIdentifier returns 0 when no drawable has that name.
						int id = res.getIdentifier("ic_class_"+caption, "drawable", getPackageName());
						if (id != 0) 
							dctClass.iconResId = id;
						else { //resources missing, fallback to internet download
							// Download failures are only logged, so the icon stays unset and the
							// list still shows.
							try {
								dctClass.icon = ImageLoader.loadBitmap(dctClass.imageUrl);
							} catch (MalformedURLException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
				// Always reports success, so the list is built even if some icons failed.
				return true;
			} 
	
			// Runs on the UI thread, where the adapter may be replaced.
			public void onPostExecute(Boolean result) {
				onImagesLoaded(result);
			}
	
			public void onImagesLoaded(Boolean result) {
				// classes is checked again because a newer empty result may have set it to null
				// while the task ran.
				if (result && classes != null && classes.size() > 0) {
					DctClass[] classArray = new DctClass[classes.size()];
					classes.toArray(classArray);
					setListAdapter( new DctClassAdapter(ClassesListActivity.this, R.layout.class_list, classArray));
					LoadingDialog.dismissDialog();
					listView.setOnItemClickListener(classClickListener);
				}
				// Runs in every case, so the dialog closes even when the list is left as it was.
				LoadingDialog.dismissDialog();
			} 
		}.execute();
	}
	
	@Override
	protected void onLoginStateChanged(boolean loggedIn) {
		// Only the enrolled-classes list depends on who is signed in.
		if (mode == ClassGetMode.MyClasses) {
	        // Queues the reload on this thread's looper rather than running it inside the
	        // login-state callback.
	        Handler handler = new Handler();
	        handler.post(new Runnable() {
	                  @Override
	                  public void run() {
	                	  DctServerCommunicator.getInstance().loadEnrolledClasses(LicenseUtils.getDeviceId2(ClassesListActivity.this), classesCallback);
	                  }
	        });	
	        LoadingDialog.show(this);
		}
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean querySent = false;
		
		Intent intent = getIntent(); //check what kind of class list is requested
		// A missing intent or extra means the user's own classes.
		if (intent != null && intent.hasExtra("com.galrelin.common.divecomputertraining.ClassGetMode"))
			mode = (ClassGetMode)intent.getExtras().get("com.galrelin.common.divecomputertraining.ClassGetMode");
		else
			mode = ClassGetMode.MyClasses;
        
        DctServerCommunicator comm = DctServerCommunicator.getInstance();
        // With no communicator querySent stays false, which leads to the connection-error path
        // below.
        if (comm != null) {
        	switch (mode) {
        	case MyClasses:
    			setTitle(R.string.pref_act_myclasses);
    			querySent = comm.loadEnrolledClasses(LicenseUtils.getDeviceId2(this), classesCallback);
        		break;
        	case ManufacturerClasses:
        		// These extras are the ones ManufacturerListActivity puts on the intent.
        		String manufacturerId = intent.getStringExtra("com.galrelin.common.divecomputertraining.ManufacturerID");
    			setTitle(intent.getStringExtra("com.galrelin.common.divecomputertraining.ManufacturerName"));
    			querySent = comm.loadClassesForManufacturer(manufacturerId, LicenseUtils.getDeviceId2(this), classesCallback);
        		break;
        	case RecentClasses:
    			setTitle(R.string.pref_act_recentclasses);
    			querySent = comm.loadRecentClasses(LicenseUtils.getDeviceId2(this), classesCallback);
        		break;
        	case PopularClasses:
    			setTitle(R.string.pref_act_mostviewedclasses);
    			querySent = comm.loadMostCommonClasses(LicenseUtils.getDeviceId2(this), classesCallback);
        		break; 
        	}
        }

        // When no query was sent no callback will arrive, so instead of a dialog the user gets a
        // toast and the activity closes.
        if (querySent)
        	LoadingDialog.show(this);
        else
        {
        	Toast.makeText(ClassesListActivity.this, R.string.error_connection_failed, Toast.LENGTH_LONG).show();
        	finish();
        }
        
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean ret = super.onPrepareOptionsMenu(menu);
		if (ret) {
			if (mode != ClassGetMode.MyClasses) { //hide sign in and sign out outside the my-classes view
				menu.setGroupVisible(R.id.menugroup_signin, false);
				menu.setGroupVisible(R.id.menugroup_signout, false);
			}
		}
		return ret;
	}
	
	
	@Override
	protected void onResume() {
		// After returning from a sign-in started here, the enrolled list is reloaded using the
		// current login state.
		if (pendingSignIn && mode == ClassGetMode.MyClasses) {
			DctServerCommunicator comm = DctServerCommunicator.getInstance();
			onLoginStateChanged(comm.isLoggedIn());
			LoadingDialog.show(this);
		}
		super.onResume();
	}


}
