package com.galrelin.common.divecomputertraining.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import com.galrelin.common.divecomputertraining.DctClass;
import com.galrelin.common.divecomputertraining.DctServerCommunicator;
import com.galrelin.common.divecomputertraining.R;
import com.galrelin.common.license.LicenseInfo;
import com.galrelin.common.networking.LoadingDialog;
import com.galrelin.common.networking.ResultCallback;
import com.galrelin.common.networking.login.LoginActivity;
import com.galrelin.common.serialize.PropertyStore;
import com.galrelin.common.serialize.xml.XmlDomArchive;
import com.galrelin.common.ui.activities.DelegatingListActivity;
import com.galrelin.common.ui.activities.InfoActivity;

/**
 * Top level main menu activity.
 */
public class MainMenuActivity2 extends DelegatingListActivity {


	/////////////////////////////////////////////////////////////////////////////////////////////
	// Fields

	/**
	 * List view hosted by this activity.
	 */
	protected ListView listView;
	
	/**
	 * Flag indicating that a pending sign in operation is executing.
	 */
	protected boolean pendingSignIn;
	

	/////////////////////////////////////////////////////////////////////////////////////////////
	// Listeners

	/**
	 * Callback for a login attempt.
	 */
	protected ResultCallback<LicenseInfo> signedInListener = new ResultCallback<LicenseInfo>() {

		@Override
		public void onResult(LicenseInfo result) {

			// If we are now logged in...
			if (result.validated) {
				
				// This re-runs onPrepareOptionsMenu, which swaps the sign-in and sign-out groups,
				// before subclasses react. A result that is not validated changes nothing here.
				invalidateOptionsMenu();
				onLoginStateChanged(result.validated);
			}
		}

		@Override
		public void onError(String errorMessage) {
			
			// A failed login only shows the message. The menu and stored credentials stay as they
			// were.
			Toast.makeText(MainMenuActivity2.this, errorMessage, Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * Callback for a logout attempt.
	 */
	protected ResultCallback<LicenseInfo> signedOutListener = new ResultCallback<LicenseInfo>() {

		@Override
		public void onResult(LicenseInfo result) {

			// If we are now logged out...
			if (!result.validated) {
				
				// Only a result that is no longer validated refreshes the menu. A result that is
				// still validated leaves the sign-out group showing.
				invalidateOptionsMenu();
				onLoginStateChanged(result.validated);
			}
		}

		@Override
		public void onError(String errorMessage) {
			
			Toast.makeText(MainMenuActivity2.this, errorMessage, Toast.LENGTH_LONG).show();
		}
	};


	/////////////////////////////////////////////////////////////////////////////////////////////
	// Functions

	protected void onLoginStateChanged(boolean signedIn) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Attach to the ListView control which we are hosting
		listView = getListView();
		// A fresh instance starts with no pending sign in, so onResume does not refresh until sign
		// in is chosen.
		pendingSignIn = false;
	}


	/**
	 * Handles requests to create an options menu in response to the MENU button.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return true;
	}

	/**
	 * Instances of this class handle selection events on menu items.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		if (menuItem.getItemId() == R.id.mnu_account_signin) {

			//  we handle sign in activity by launching the login activity
			startActivityForResult(new Intent(getBaseContext(), LoginActivity.class), 0);			
			// The flag makes onResume refresh the options menu once on return from the login
			// screen, so the sign-in and sign-out groups match the new login state.
			pendingSignIn = true;
		}
		else if (menuItem.getItemId() == R.id.mnu_account_signout) {

			// Use the settings store
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

			// We handle signout by launching a confirmation dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.button_signout);
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {

					// Perform a logout
					DctServerCommunicator.getInstance().fetchProfile(signedOutListener);
					
					// Forget the stored password
					SharedPreferences.Editor edit = prefs.edit();
					// Putting null removes the key. The launch to the dive computer app then finds
					// no password and sends no credentials. commit writes synchronously, so the
					// value is gone before the dialog closes.
					edit.putString("hashed_password", null);
					edit.commit();
					
					dialog.dismiss();
				}
			});
			builder.setIcon(R.drawable.ic_dialog_logout);
			builder.setMessage(String.format(getString(R.string.dialogue_signout),
					DctServerCommunicator.getInstance().getSessionToken()));
			builder.show();
		}
		else if (menuItem.getItemId() == R.id.mnu_idc) {
			
			// Construct the intent
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// This limits resolution to that one package. If it is not installed, startActivity
			// throws the exception caught below.
			intent.setPackage("com.galrelin.idivecomputer");

			// Intent style launch from IDC
			intent.setDataAndType(Uri.parse(
					"content://com.galrelin.idivecomputer/computer/galrelin/dn_basic_mobile.dvcp"),
					"vnd.android.cusror.item/vnd.galrelin.divecomputer");
			
			// Get user credentials if set
			SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(this);
        	String user = config.getString("user", null);
        	String password = config.getString("hashed_password", null);
			// Credentials are sent only as a pair. If either value is missing, neither extra is
			// added.
			if ((user != null) && (password != null)) {
				
				intent.putExtra("com.galrelin.idivecomputer.Login", user);
				intent.putExtra("com.galrelin.idivecomputer.HashedPassword",
						password);
			}
			
			// Look up optional manufacturer restrictions
			int mfrNameId = getResources().getIdentifier("limit_mfr_name", "string",
					getPackageName());
			int mfrIdcIdId = getResources().getIdentifier("limit_mfr_idc_id", "string",
					getPackageName());
			int mfrNameListId = getResources().getIdentifier("limit_mfr_name_list", "array",
					getPackageName());
			int mfrIdcIdListId = getResources().getIdentifier("limit_mfr_idc_id_list", "array",
					getPackageName());
			// getIdentifier returns 0 for a missing resource, so a positive id means the resource
			// exists. A complete single name and id pair wins. The lists are used only when that
			// pair is incomplete, and both lists must exist.
			if ((mfrNameId > 0) && (mfrIdcIdId > 0)) {
				
				intent.putExtra("com.galrelin.idivecomputer.ManufacturerName",
						getString(mfrNameId));
				intent.putExtra("com.galrelin.idivecomputer.ManufacturerID",
						getString(mfrIdcIdId));
			}
			else if ((mfrNameListId > 0) && (mfrIdcIdListId > 0)) {
				
				intent.putExtra("com.galrelin.idivecomputer.ManufacturerNameList",
						getResources().getStringArray(mfrNameListId));
				intent.putExtra("com.galrelin.idivecomputer.ManufacturerIDList",
						getResources().getStringArray(mfrIdcIdListId));
			}

			// Try to launch
			try {
				
				startActivity(intent);
			}
			catch (ActivityNotFoundException ex) {
				
				// No app handles the intent. Go to Market to install iDC
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=com.galrelin.idivecomputer")));
			}
		}
		else if (menuItem.getItemId() == R.id.mnu_tutorial) {

			// Load the tutorial class description
			PropertyStore proxy = new XmlDomArchive(getResources().openRawResource(R.raw.tutorial_class));
			DctClass clazz = new DctClass();
			proxy.readObject("class", clazz);
			
			// Launch the activity to play the tutorial video
			Intent intent = new Intent(getBaseContext(), ClassVideoActivity.class);
			// This putExtra overload needs DctClass to be Serializable or Parcelable.
			intent.putExtra("com.galrelin.common.divecomputertraining.Class", clazz);
			startActivity(intent);
		}
		else if (menuItem.getItemId() == R.id.mnu_support) {
			
			// Go to external browser showing support forum
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://www.support.example/forum/viewforum.php?f=21")));
		}
		else if (menuItem.getItemId() == R.id.mnu_about_app) {
			
			// Go to info activity
			startActivity(new Intent(this, InfoActivity.class));
		}
		else {
			
			// Let someone else handle it
			return super.onOptionsItemSelected(menuItem);
		}

		// Every branch handled above consumes the event.
		return true;
	}

	@Override
	protected void onPause() {

		// Close loading dialog if showing
		if (LoadingDialog.isShowing()) {

			LoadingDialog.dismissDialog();
		}

		super.onPause();
	}

	/**
	 * Called when the activity needs to update the visibility of related menu items due to
	 * the opening of the options menu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		if (menu != null) {

			// With no communicator instance, both account groups are hidden, so neither sign in
			// nor sign out can be chosen.
			if (DctServerCommunicator.getInstance() != null) {

				// Only show menu group with sign in when not yet signed in
				menu.setGroupVisible(R.id.menugroup_signin,
						!DctServerCommunicator.getInstance().isLoggedIn());
				menu.setGroupVisible(R.id.menugroup_signout,
						DctServerCommunicator.getInstance().isLoggedIn());
			}
			else {
				
				// Not running signed in
				menu.setGroupVisible(R.id.menugroup_signin, false);
				menu.setGroupVisible(R.id.menugroup_signout, false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {

		super.onResume();

		// If there is a pending sign in operation...
		if (pendingSignIn) {

			// Request invalidate so the menu refreshes
			invalidateOptionsMenu();
			// Clearing the flag limits the refresh to one per sign-in attempt.
			pendingSignIn = false;
		}
	}
}
