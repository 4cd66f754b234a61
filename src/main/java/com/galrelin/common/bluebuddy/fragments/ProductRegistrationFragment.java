/*
 * Collects and submits a product registration that combines device data read over the active
 * connection, owner details fetched from an account service, and store details typed in by the
 * user. A RegistrationService must be set before onCreate, which looks up every preference, shows
 * placeholder summaries and opens a login screen when the user is not logged in. onResume starts
 * two asynchronous loads: the owner fetch, and a device readout whose info callback then requests
 * the activation date and any existing registration for the device. The flags alreadySubmitted,
 * ownerLoaded and registrationLoaded are shared by these callbacks and drive updateEnabledState.
 * Submitting validates every field, builds a RegistrationData object and reports the server result
 * to an optional RegistrationListener.
 */
package com.galrelin.common.bluebuddy.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.format.DateFormat;

import com.galrelin.common.bluebuddy.DeviceInfoCallback;
import com.galrelin.common.bluebuddy.R;
import com.galrelin.common.bluebuddy.communication.BasicBuddyCommManager;
import com.galrelin.common.bluebuddy.communication.bluebuddy.BuddyCommsService;
import com.galrelin.common.bluebuddy.communication.dcbuddy.DcBuddyCommunicationManager;
import com.galrelin.common.networking.LoadingDialog;
import com.galrelin.common.networking.ResultCallback;
import com.galrelin.common.networking.login.LoginActivity;
import com.galrelin.common.ui.preferences.DatePreference;
import com.galrelin.common.util.ActivityUtil;
import com.galrelin.common.util.DateTime;
import com.galrelin.common.util.StreamUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

public class ProductRegistrationFragment extends PreferenceFragment {

	/**
	 * Notified after the server answers a submission, whether it reports the device as in use or
	 * the registration as done; it is not called on error.
	 */
	public interface RegistrationListener {
		public void onRegistrationSubmitted();
	}

	/**
	 * The backend, supplied by the host through setRegistrationService; onCreate and onResume call
	 * it without a null check, so it must be set before the fragment is created. The fetch methods
	 * deliver lists that the callbacks below read by index, eight entries each.
	 */
	public interface RegistrationService {
		public boolean isLoggedIn();
		public boolean fetchRegistration( ResultCallback<List<String>> callback );
		public boolean fetchDeviceRegistration( String deviceUid, String deviceUpc,
				ResultCallback<List<String>> callback );
		public boolean submitRegistration( RegistrationData data, ResultCallback<String> callback );
	}

	private Preference productNamePref, uidPref, upcPref;
	private Preference activationTimePref;
	private DatePreference purchaseDatePref;
	private EditTextPreference storeNamePref, storeAddressPref, storeCityPref, storeZipPref, storeStatePref,
			storeCountryPref, storeWebsitePref;
	private EditTextPreference ownerFirstNamePref, ownerLastNamePref, ownerAddressPref, ownerCityPref, ownerZipPref,
			ownerStatePref, ownerCountryPref, ownerEmailPref;
	private Preference submitPref;

	/**
	 * Whichever manager was connected at the last onResume, or null; the device callbacks are
	 * registered on it and unregistered from it in onPause.
	 */
	private BasicBuddyCommManager buddyManager;

	private RegistrationListener registrationListener;
	private RegistrationService registrationService;

	// Data load
	private DeviceInfoCallback.DeviceInfo deviceInfo;
	private DateTime activation;

	/**
	 * Shared load state. alreadySubmitted locks all editable fields; ownerLoaded and
	 * registrationLoaded mark each server fetch as finished, whether data was found or not, and
	 * the submit item is enabled only when both are set.
	 */
	private boolean alreadySubmitted, ownerLoaded, registrationLoaded;

	/**
	 * Applies the flags to the editable items. Owner fields are touched only after the owner fetch
	 * has finished, so until then they keep the disabled state set in onCreate; submit is touched
	 * only after both fetches have finished. Example: owner loaded, registration still pending,
	 * nothing submitted: the owner and store fields become enabled and submit stays as it was.
	 */
	private void updateEnabledState() {
		boolean state = !alreadySubmitted;

		if( ownerLoaded ) {
			ownerFirstNamePref.setEnabled( state );
			ownerLastNamePref.setEnabled( state );
			ownerAddressPref.setEnabled( state );
			ownerCityPref.setEnabled( state );
			ownerZipPref.setEnabled( state );
			ownerStatePref.setEnabled( state );
			ownerCountryPref.setEnabled( state );
			ownerEmailPref.setEnabled( state );
		}

		purchaseDatePref.setEnabled( state );
		storeNamePref.setEnabled( state );
		storeAddressPref.setEnabled( state );
		storeCityPref.setEnabled( state );
		storeZipPref.setEnabled( state );
		storeStatePref.setEnabled( state );
		storeCountryPref.setEnabled( state );
		storeWebsitePref.setEnabled( state );

		if( registrationLoaded && ownerLoaded ) {
			submitPref.setEnabled( state );
		}
	}

	public void setRegistrationListener( RegistrationListener listener ) {
		this.registrationListener = listener;
	}

	public void setRegistrationService( RegistrationService registrationService ) {
		this.registrationService = registrationService;
	}

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		addPreferencesFromResource( R.xml.prefs_product_registration );

		// Find all preferences
		productNamePref = findPreference( "product_reg.product_name" );
		uidPref = findPreference( "product_reg.uid" );
		upcPref = findPreference( "product_reg.upc" );
		activationTimePref = findPreference( "product_reg.activation_time" );
		purchaseDatePref = (DatePreference) findPreference( "product_reg.purcahse_time" );

		// Store
		storeNamePref = (EditTextPreference) findPreference( "product_reg.store.name" );
		storeAddressPref = (EditTextPreference) findPreference( "product_reg.store.address" );
		storeCityPref = (EditTextPreference) findPreference( "product_reg.store.city" );
		storeZipPref = (EditTextPreference) findPreference( "product_reg.store.zip" );
		storeStatePref = (EditTextPreference) findPreference( "product_reg.store.state" );
		storeCountryPref = (EditTextPreference) findPreference( "product_reg.store.country" );
		storeWebsitePref = (EditTextPreference) findPreference( "product_reg.store.website" );

		// Owner
		ownerFirstNamePref = (EditTextPreference) findPreference( "product_reg.owner.name_first" );
		ownerLastNamePref = (EditTextPreference) findPreference( "product_reg.owner.name_last" );
		ownerAddressPref = (EditTextPreference) findPreference( "product_reg.owner.address" );
		ownerCityPref = (EditTextPreference) findPreference( "product_reg.owner.city" );
		ownerZipPref = (EditTextPreference) findPreference( "product_reg.owner.zip" );
		ownerStatePref = (EditTextPreference) findPreference( "product_reg.owner.state" );
		ownerCountryPref = (EditTextPreference) findPreference( "product_reg.owner.country" );
		ownerEmailPref = (EditTextPreference) findPreference( "product_reg.owner.email" );

		// Submit
		submitPref = findPreference( "product_reg.submit" );

		// By default, disable preferences that must be driven by the bluebuddy readout.
		productNamePref.setEnabled( false );
		uidPref.setEnabled( false );
		upcPref.setEnabled( false );
		activationTimePref.setEnabled( false );

		// Owner fields stay disabled until the owner data is loaded.
		ownerFirstNamePref.setEnabled( false );
		ownerLastNamePref.setEnabled( false );
		ownerAddressPref.setEnabled( false );
		ownerCityPref.setEnabled( false );
		ownerZipPref.setEnabled( false );
		ownerStatePref.setEnabled( false );
		ownerCountryPref.setEnabled( false );
		ownerEmailPref.setEnabled( false );

		alreadySubmitted = false;
		ownerLoaded = false;
		registrationLoaded = false;

		// Placeholders for device and owner data while loading.
		productNamePref.setSummary( R.string.connecting );
		uidPref.setSummary( R.string.connecting );
		upcPref.setSummary( R.string.connecting );
		activationTimePref.setSummary( R.string.connecting );
		// Calling the summary listener directly shows the stored value as the summary; a DateTime
		// is formatted, and a null value gives an empty summary.
		summaryChangeListener.onPreferenceChange( purchaseDatePref, purchaseDatePref.getSelectedDate() );

		// Store
		summaryChangeListener.onPreferenceChange( storeNamePref, storeNamePref.getText() );
		summaryChangeListener.onPreferenceChange( storeAddressPref, storeAddressPref.getText() );
		summaryChangeListener.onPreferenceChange( storeCityPref, storeCityPref.getText() );
		summaryChangeListener.onPreferenceChange( storeZipPref, storeZipPref.getText() );
		summaryChangeListener.onPreferenceChange( storeStatePref, storeStatePref.getText() );
		summaryChangeListener.onPreferenceChange( storeCountryPref, storeCountryPref.getText() );
		summaryChangeListener.onPreferenceChange( storeWebsitePref, storeWebsitePref.getText() );

		// Owner
		ownerFirstNamePref.setSummary( R.string.connecting );
		ownerLastNamePref.setSummary( R.string.connecting );
		ownerAddressPref.setSummary( R.string.connecting );
		ownerCityPref.setSummary( R.string.connecting );
		ownerZipPref.setSummary( R.string.connecting );
		ownerStatePref.setSummary( R.string.connecting );
		ownerCountryPref.setSummary( R.string.connecting );
		ownerEmailPref.setSummary( R.string.connecting );

		// Add the summary update listener on editable preferences.
		purchaseDatePref.setOnPreferenceChangeListener( summaryChangeListener );
		storeNamePref.setOnPreferenceChangeListener( summaryChangeListener );
		storeAddressPref.setOnPreferenceChangeListener( summaryChangeListener );
		storeCityPref.setOnPreferenceChangeListener( summaryChangeListener );
		storeZipPref.setOnPreferenceChangeListener( summaryChangeListener );
		storeStatePref.setOnPreferenceChangeListener( summaryChangeListener );
		storeCountryPref.setOnPreferenceChangeListener( summaryChangeListener );
		storeWebsitePref.setOnPreferenceChangeListener( summaryChangeListener );
		ownerFirstNamePref.setOnPreferenceChangeListener( summaryChangeListener );
		ownerLastNamePref.setOnPreferenceChangeListener( summaryChangeListener );
		ownerAddressPref.setOnPreferenceChangeListener( summaryChangeListener );
		ownerCityPref.setOnPreferenceChangeListener( summaryChangeListener );
		ownerZipPref.setOnPreferenceChangeListener( summaryChangeListener );
		ownerStatePref.setOnPreferenceChangeListener( summaryChangeListener );
		ownerCountryPref.setOnPreferenceChangeListener( summaryChangeListener );
		ownerEmailPref.setOnPreferenceChangeListener( summaryChangeListener );

		// Login service check
		if( !registrationService.isLoggedIn() ) {
			Intent login = new Intent( getActivity(), LoginActivity.class );

			if( ActivityUtil.hasActivityFor( getActivity(), login ) ) {
				getActivity().startActivity( login );
			}

			ActivityUtil.showToast( getActivity(), R.string.toast_error_registration_login );
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Unregisters from the manager chosen in onResume so that no device callback reaches this
		// fragment while it is paused; onResume registers again.
		if( buddyManager != null ) {
			buddyManager.unregisterDeviceInfoListener( deviceInfoCallback );
			buddyManager.unregisterDateListener( activationCallback );
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Fill owner data if present.
		if( registrationService.isLoggedIn() ) {
			registrationService.fetchRegistration( ownerFetchCallback );
			alreadySubmitted = false;
			submitPref.setSummary( "" );
		} else {
			// If not logged in, disable since there's nothing to send to.
			alreadySubmitted = true;
			submitPref.setSummary( R.string.pref_register_submit_login );
			updateEnabledState();
		}

		// For information fetching, find if either device is connected.
		if( BuddyCommsService.getInstance() != null && BuddyCommsService.getInstance().isConnected() ) {
			buddyManager = BuddyCommsService.getInstance();
		} else if( DcBuddyCommunicationManager.getInstance() != null
				&& DcBuddyCommunicationManager.getInstance().isConnected() ) {
			buddyManager = DcBuddyCommunicationManager.getInstance();
		} else {
			// If no device present, warn the user in case this is unintentional.
			buddyManager = null;
			ActivityUtil.showToast( getActivity(), R.string.toast_error_registration_no_buddy );
		}

		if( buddyManager != null ) {
			// Start loading the device data.
			buddyManager.registerDeviceInfoListener( deviceInfoCallback );
			buddyManager.registerDateListener( activationCallback );

			// The listeners are registered before this request so that the reply reaches
			// deviceInfoCallback.
			buddyManager.getDeviceInfo();
		}

		// Add a click handler to the submit button to collect the data and send it.
		submitPref.setOnPreferenceClickListener( submitClickListener );
		submitPref.setEnabled( false );
	}

	/**
	 * First step of the device chain: shows the readout, requests the activation date if the
	 * device is still connected, and asks the service for any registration of this device. The id
	 * sent drops the colons from the address, so "00:11:22" becomes "001122"; the UPC is only
	 * trimmed.
	 */
	private BasicBuddyCommManager.DeviceInfoListener deviceInfoCallback = new BasicBuddyCommManager.DeviceInfoListener() {
		public void onDeviceInfo( DeviceInfoCallback.DeviceInfo info ) {
			// First stage: fill in the content.
			deviceInfo = info;
			upcPref.setSummary( info.vendorInfo );
			uidPref.setSummary( info.address );
			productNamePref.setSummary( info.modelNumber );

			// Start fetching the activation date.
			if( buddyManager.isConnected() )
				buddyManager.getActivationDate();

			// Initiate registration data load for the device.
			String uid = info.address.trim().replaceAll( ":", "" );
			String upc = info.vendorInfo.trim();
			registrationService.fetchDeviceRegistration( uid, upc, registrationFetchCallback );
		}
	};

	/**
	 * Stores the activation date for the submit check and shows it in the device's medium date
	 * format.
	 */
	private BasicBuddyCommManager.DateListener activationCallback = new BasicBuddyCommManager.DateListener() {
		public void onDate( DateTime date ) {
			activation = date;
			SimpleDateFormat format = (SimpleDateFormat) DateFormat.getMediumDateFormat( getActivity() );
			activationTimePref.setSummary( date.formatWithFormat( format ) );
		}
	};

	// Callback for device registration fetching
	private ResultCallback<List<String>> registrationFetchCallback = new ResultCallback<List<String>>() {

		// A registration is recognised only as a list of exactly eight entries: purchase time
		// first, then store name, address, city, zip, state, country and website. Any other size,
		// or null, counts as no registration and leaves the form editable.
		public void onResult( List<String> data ) {
			if( data != null && data.size() == 8 ) {
				// Registration found, load it.
				DateTime purchaseTime;
				try {
					// The purchase time must match this year-month-day hour:minute:second pattern;
					// if it does not, the method returns before registrationLoaded is set.
					purchaseTime = new DateTime( data.get( 0 ), "yyyy-MM-dd HH:mm:ss" );
				} catch( ParseException e ) {
					return;
				}
				// Only the summaries change here, not the stored values, so the submit check still
				// reads what the user entered.
				summaryChangeListener.onPreferenceChange( purchaseDatePref, purchaseTime );
				storeNamePref.setSummary( data.get( 1 ) );
				storeAddressPref.setSummary( data.get( 2 ) );
				storeCityPref.setSummary( data.get( 3 ) );
				storeZipPref.setSummary( data.get( 4 ) );
				storeStatePref.setSummary( data.get( 5 ) );
				storeCountryPref.setSummary( data.get( 6 ) );
				storeWebsitePref.setSummary( data.get( 7 ) );

				// Marking the form as submitted makes updateEnabledState lock it.
				alreadySubmitted = true;
				submitPref.setSummary( R.string.pref_register_submit_already );
			}

			registrationLoaded = true;
			updateEnabledState();
		};

		// A failed lookup is treated like a missing registration, so the form still unlocks.
		public void onError( String message ) {
			// Continue without device registration data.
			registrationLoaded = true;
			updateEnabledState();
		};
	};

	// User registration fetch callback
	private ResultCallback<List<String>> ownerFetchCallback = new ResultCallback<List<String>>() {

		// Owner lists are read at indices 0 to 7: first name, last name, address, city, zip,
		// state, country, email. Both the summary and the stored text are set, so the submit check
		// finds these fields filled.
		public void onResult( List<String> data ) {
			// Found registration data! Load it.
			ownerFirstNamePref.setSummary( data.get( 0 ) );
			ownerLastNamePref.setSummary( data.get( 1 ) );
			ownerAddressPref.setSummary( data.get( 2 ) );
			ownerCityPref.setSummary( data.get( 3 ) );
			ownerZipPref.setSummary( data.get( 4 ) );
			ownerStatePref.setSummary( data.get( 5 ) );
			ownerCountryPref.setSummary( data.get( 6 ) );
			ownerEmailPref.setSummary( data.get( 7 ) );

			ownerFirstNamePref.setText( data.get( 0 ) );
			ownerLastNamePref.setText( data.get( 1 ) );
			ownerAddressPref.setText( data.get( 2 ) );
			ownerCityPref.setText( data.get( 3 ) );
			ownerZipPref.setText( data.get( 4 ) );
			ownerStatePref.setText( data.get( 5 ) );
			ownerCountryPref.setText( data.get( 6 ) );
			ownerEmailPref.setText( data.get( 7 ) );

			ownerLoaded = true;
			updateEnabledState();
		};

		// Marks the owner data as loaded even on failure, so the owner fields unlock for manual
		// entry.
		public void onError( String message ) {
			// If no registration is found, show user a warning toast.
			ActivityUtil.showToast( getActivity(), R.string.toast_error_registration_no_owner );

			// Clear the placeholder summaries.
			ownerFirstNamePref.setSummary( "" );
			ownerLastNamePref.setSummary( "" );
			ownerAddressPref.setSummary( "" );
			ownerCityPref.setSummary( "" );
			ownerZipPref.setSummary( "" );
			ownerStatePref.setSummary( "" );
			ownerCountryPref.setSummary( "" );
			ownerEmailPref.setSummary( "" );

			ownerLoaded = true;
			updateEnabledState();
		};
	};

	// Summary listeners for all data loading/saving.
	private Preference.OnPreferenceChangeListener summaryChangeListener = new Preference.OnPreferenceChangeListener() {

		// Copies a value into the summary: DateTime values use the medium date format, other
		// non-null values use toString, and null gives an empty summary. Returning true lets the
		// preference keep the edited value.
		public boolean onPreferenceChange( Preference preference, Object newValue ) {
			if( newValue instanceof DateTime ) {
				DateTime date = (DateTime) newValue;
				SimpleDateFormat format = (SimpleDateFormat) DateFormat.getMediumDateFormat( getActivity() );
				preference.setSummary( date.formatWithFormat( format ) );
			} else if( newValue != null ) {
				preference.setSummary( newValue.toString() );
			} else {
				preference.setSummary( "" );
			}

			return true;
		}
	};

	// Click handler for the submission button
	private Preference.OnPreferenceClickListener submitClickListener = new Preference.OnPreferenceClickListener() {

		// Shows the missing-field toast with the field name inserted into the localised format
		// string, and returns false so that callers can return its result directly.
		private boolean reportMissing( String field ) {
			String error = getString( R.string.toast_error_registration_field_missing );
			String message = String.format( error, field );
			ActivityUtil.showTextToast( getActivity(), message );
			return false;
		}

		// A field counts as missing when StreamUtil.isEmpty is true for its text; the preference
		// title names the field in the toast.
		private boolean checkPreference( EditTextPreference pref ) {
			String text = pref.getText();
			if( StreamUtil.isEmpty( text ) ) {
				return reportMissing( pref.getTitle().toString() );
			} else {
				return true;
			}
		}

		public boolean onPreferenceClick( Preference preference ) {
			RegistrationData data = new RegistrationData();
			// Checks run in this order: activation date, device info, purchase date, then the text
			// fields. The first gap ends the click with a single toast.
			if( activation == null ) {
				return reportMissing( "Device Activation" );
			} else {
				data.activationTime = activation;
			}

			if( deviceInfo == null ) {
				return reportMissing( "Device Information" );
			} else {
				data.uid = deviceInfo.address.trim();

				// Get rid of all colons
				while( data.uid.contains( ":" ) ) {
					data.uid = data.uid.replace( ":", "" );
				}

				data.upc = deviceInfo.vendorInfo.trim();
			}

			if( purchaseDatePref.getSelectedDate() == null ) {
				return reportMissing( purchaseDatePref.getTitle().toString() );
			} else {
				data.purchaseTime = purchaseDatePref.getSelectedDate();
			}

			// Stops at the first missing field, so only one toast is shown.
			boolean allFilled = true;

			allFilled = allFilled && checkPreference( storeNamePref );
			allFilled = allFilled && checkPreference( storeAddressPref );
			allFilled = allFilled && checkPreference( storeCityPref );
			allFilled = allFilled && checkPreference( storeZipPref );
			allFilled = allFilled && checkPreference( storeStatePref );
			allFilled = allFilled && checkPreference( storeCountryPref );
			allFilled = allFilled && checkPreference( storeWebsitePref );

			allFilled = allFilled && checkPreference( ownerFirstNamePref );
			allFilled = allFilled && checkPreference( ownerLastNamePref );
			allFilled = allFilled && checkPreference( ownerAddressPref );
			allFilled = allFilled && checkPreference( ownerCityPref );
			allFilled = allFilled && checkPreference( ownerZipPref );
			allFilled = allFilled && checkPreference( ownerStatePref );
			allFilled = allFilled && checkPreference( ownerCountryPref );
			allFilled = allFilled && checkPreference( ownerEmailPref );

			if( !allFilled )
				return false;

			// Else, all data was entered, so let's build the data object.
			data.ownerAddress = ownerAddressPref.getText();
			data.ownerCity = ownerCityPref.getText();
			data.ownerCountry = ownerCountryPref.getText();
			data.ownerEmail = ownerEmailPref.getText();
			data.ownerFirstName = ownerFirstNamePref.getText();
			data.ownerLastName = ownerLastNamePref.getText();
			data.ownerState = ownerStatePref.getText();
			data.ownerZip = ownerZipPref.getText();
			data.storeAddress = storeAddressPref.getText();
			data.storeCity = storeCityPref.getText();
			data.storeCountry = storeCountryPref.getText();
			data.storeName = storeNamePref.getText();
			data.storeState = storeStatePref.getText();
			data.storeWebsite = storeWebsitePref.getText();
			data.storeZip = storeZipPref.getText();

			// The loading dialog stays up until registerCallback dismisses it on a result or an
			// error.
			LoadingDialog.show( getActivity() );

			// Submit the registration.
			registrationService.submitRegistration( data, registerCallback );

			// Every path returns false, so the click is never reported as handled.
			return false;
		}
	};

	/**
	 * Dismisses the loading dialog opened by the submit click, then shows a toast for the outcome.
	 */
	private ResultCallback<String> registerCallback = new ResultCallback<String>() {

		public void handleRegistrationResult( String result ) {
			LoadingDialog.dismissDialog();

			if( result.equals( "in_use" ) ) {
				// "in_use" means the device is already registered.
				ActivityUtil.showToast( getActivity(), R.string.toast_error_registration_already_done );
			} else {
				// Any other result counts as a successful registration.
				ActivityUtil.showToast( getActivity(), R.string.toast_registration_completed );
			}

			if( registrationListener != null ) {
				registrationListener.onRegistrationSubmitted();
			}
		};

		public void onError( String message ) {
			LoadingDialog.dismissDialog();
			ActivityUtil.showTextToast( getActivity(), message );
		};

		public void onResult( String data ) {
			handleRegistrationResult( data );
		};
	};

	/**
	 * A plain holder filled by the submit click and passed to submitRegistration; uid has its
	 * colons removed, and the other text fields hold the entered text unchanged.
	 */
	public static class RegistrationData {
		public String upc;
		public String uid;

		public DateTime activationTime;
		public DateTime purchaseTime;

		public String storeName;
		public String storeAddress;
		public String storeCity;
		public String storeState;
		public String storeCountry;
		public String storeZip;
		public String storeWebsite;

		public String ownerFirstName;
		public String ownerLastName;
		public String ownerEmail;
		public String ownerAddress;
		public String ownerCity;
		public String ownerZip;
		public String ownerState;
		public String ownerCountry;
	}
}
