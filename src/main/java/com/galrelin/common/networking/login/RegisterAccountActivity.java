/*
 * Collects registration details and checks them locally. It then shows the terms text from a raw
 * resource, and only after the user accepts it sends the username, the MD5 hex of the password,
 * the email and the names to the static accountService. The result comes back to
 * registerResultListener: success saves the username and hash to the default shared preferences
 * and finishes, optionally through registrationHandler, while errors become toasts keyed by server
 * code. Both static hooks must be set before launch, and onStop reports RESULT_CANCELED unless
 * registration succeeded.
 */
package com.galrelin.common.networking.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.galrelin.common.networking.AppResources;
import com.galrelin.common.networking.LoadingDialog;
import com.galrelin.common.networking.ResultCallback;
import com.galrelin.common.util.ActivityUtil;
import com.galrelin.common.util.StreamUtil;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class RegisterAccountActivity extends AppCompatActivity {

	/**
	 * Lets the app act on a new account before the activity closes; actualLogin saves the
	 * credentials and finishes, so an implementation must run it for either to happen, and its
	 * boolean result is ignored here.
	 */
	public static interface RegistrationHandler {
		public abstract boolean handleRegistered(Context context, String username, Runnable actualLogin);
	}
	
	/**
	 * Static hooks shared by every instance and set from outside before launch; onCreate finishes
	 * at once when accountService is null.
	 */
	public static RegistrationHandler registrationHandler = null;
	public static AccountService accountService = null;
	
	private EditText usernameField;
	private EditText emailField;
	private EditText passwordField;
	private EditText confirmPasswordField;
	private EditText firstNameField;
	private EditText lastNameField;
	private CheckBox acceptTosBox;
	
	/**
	 * Captured when the terms dialog is accepted, not when the form is read, and persisted by the
	 * success callback.
	 */
	private String enteredUsername;
	private String enteredHash;
	
	/**
	 * Cleared in onCreate and set on success, so that onStop leaves RESULT_OK in place.
	 */
	private boolean registrationSucceeded;
	
	private ResultCallback<String> registerResultListener = new ResultCallback<String>() {
		
		@Override
		public void onResult(String result) {
			// The loading dialog opened on terms acceptance is closed first on success, but last
			// on error.
			LoadingDialog.dismissDialog();
			Runnable onComplete = new Runnable() {
				@Override
				public void run() {
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("hashed_password", enteredHash);
					editor.putString("user", enteredUsername);
					// commit writes synchronously, so the credentials are stored before finish
					// runs.
					editor.commit();
					RegisterAccountActivity.this.finish();
				}
			};
			// Set before the handler runs, so even if onComplete is delayed, onStop will not
			// replace RESULT_OK.
			registrationSucceeded = true;
			setResult(RESULT_OK);
			Toast successmsgtoast = Toast.makeText(RegisterAccountActivity.this, AppResources.StringIds.register_success, Toast.LENGTH_LONG);
			successmsgtoast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 20);
			successmsgtoast.show();
			if (registrationHandler != null) {
				registrationHandler.handleRegistered(RegisterAccountActivity.this, usernameField.getText().toString(), onComplete);
			} else {
				onComplete.run();
			}
		}
		
		@Override
		public void onError(String msg) {
			Toast toast;
			// A null message and any unlisted code both fall back to the generic failure text; for
			// example "username_taken" shows the name-taken text.
			if (msg == null) {
				toast = Toast.makeText(RegisterAccountActivity.this, getString(AppResources.StringIds.register_failed_unknown), Toast.LENGTH_LONG);
			} else if (msg.equals("all_fields_required")) {
				toast = Toast.makeText(RegisterAccountActivity.this, getString(AppResources.StringIds.register_failed_incomplete), Toast.LENGTH_LONG);
			} else if (msg.equals("email_in_use")) {
				toast = Toast.makeText(RegisterAccountActivity.this, getString(AppResources.StringIds.register_failed_emailtaken), Toast.LENGTH_LONG);
			} else if (msg.equals("username_taken")) {
				toast = Toast.makeText(RegisterAccountActivity.this, getString(AppResources.StringIds.register_failed_nametaken), Toast.LENGTH_LONG);
			}  else if (msg.equals("username_bad_length")) {
				toast = Toast.makeText(RegisterAccountActivity.this, getString(AppResources.StringIds.register_failed_namelength), Toast.LENGTH_LONG);
			} else {
				toast = Toast.makeText(RegisterAccountActivity.this, getString(AppResources.StringIds.register_failed_unknown), Toast.LENGTH_LONG);
			}
			toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
			toast.show();
			LoadingDialog.dismissDialog();					
		}
	
	};
	
	private OnClickListener tosClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://www.appvendor.example/tos"));
			RegisterAccountActivity.this.startActivity(viewIntent);
		}
	};
	
	private OnClickListener cancelClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			RegisterAccountActivity.this.finish();
		}
	};
	
	private OnClickListener registerClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Checks run in order, and the first failure shows one toast and returns without
			// contacting the service.
			final String username = usernameField.getText().toString();
			String password = passwordField.getText().toString();
			String confirmPassword = confirmPasswordField.getText().toString();
			final String email = emailField.getText().toString();
			final String firstName = firstNameField.getText().toString();
			final String lastName = lastNameField.getText().toString();
			boolean tosAccepted = acceptTosBox.isChecked();
						
			if ((StreamUtil.isEmpty(username)) || (StreamUtil.isEmpty(password)) || (StreamUtil.isEmpty(confirmPassword)) || (StreamUtil.isEmpty(email)) || (StreamUtil.isEmpty(firstName)) || (StreamUtil.isEmpty(lastName))) {
				Toast.makeText(RegisterAccountActivity.this, AppResources.StringIds.register_failed_incomplete, Toast.LENGTH_LONG).show();
				return;
			}
			
			// Usernames must be 6 to 20 characters inclusive: "abcde" (5) is rejected as too
			// short, and a 21-character name as too long.
			if (username.length() < 6) {
				Toast.makeText(RegisterAccountActivity.this, AppResources.StringIds.register_failed_nameshort, Toast.LENGTH_LONG).show();
				return;
			}
			
			if (username.length() > 20) {
				Toast.makeText(RegisterAccountActivity.this, AppResources.StringIds.register_failed_namelong, Toast.LENGTH_LONG).show();
				return;
			}					

			// Only the password's length is checked here; the confirmation must then match it
			// exactly.
			if (password.length() < 6) {
				Toast.makeText(RegisterAccountActivity.this, AppResources.StringIds.register_failed_pwshort, Toast.LENGTH_LONG).show();
				return;
			}				

			if (!password.equals(confirmPassword)) {
				Toast.makeText(RegisterAccountActivity.this, AppResources.StringIds.register_failed_pwmatch, Toast.LENGTH_LONG).show();
				return;
			}

			int atIndex = email.indexOf('@');
			if (atIndex <= 1) {
				Toast.makeText(RegisterAccountActivity.this, AppResources.StringIds.register_failed_emailinvalid, Toast.LENGTH_LONG).show();
				return;
			}					

			int dotIndex = email.indexOf('.', atIndex);
			if ((dotIndex <= (atIndex + 2)) || (dotIndex == (email.length() - 2))) {
				Toast.makeText(RegisterAccountActivity.this, AppResources.StringIds.register_failed_emailinvalid, Toast.LENGTH_LONG).show();
				return;
			}					
				
			// The checkbox must be ticked, and the terms dialog below is still shown afterwards
			// for a second acceptance.
			if (!tosAccepted) {
				Toast.makeText(RegisterAccountActivity.this, AppResources.StringIds.register_tos_not_accepted, Toast.LENGTH_LONG).show();
				return;
			}
			
			// The password is sent as a hex-encoded MD5 digest
			String x = "";
			MessageDigest md;
			try {
				md = MessageDigest.getInstance("MD5");
				byte[] array = md.digest(password.getBytes("UTF-8"));
			    // %02x prints a byte's unsigned value as two lowercase hex digits, so byte -85
			    // becomes "ab" and the 16-byte digest yields 32 characters.
			    for (int i = 0; i < array.length; ++i) {
			        x += String.format("%02x", array[i]);
			    }
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			// A final copy, because the dialog's anonymous listener can only capture final locals.
			final String finalHash = x;
			
	    	AlertDialog.Builder alert2 = new AlertDialog.Builder(RegisterAccountActivity.this);
	    	alert2.setTitle(getString(AppResources.StringIds.tos_title));
	    	// The dialog text is the terms raw resource, read through StreamUtil.readStream.
	    	alert2.setMessage(StreamUtil.readStream(RegisterAccountActivity.this.getResources().openRawResource(AppResources.MiscIds.tos), 256));
	    	alert2.setPositiveButton(AppResources.StringIds.tos_accept, new DialogInterface.OnClickListener() {
	    	  public void onClick(DialogInterface dialog, int whichButton) {
				// Only accepting here records the entered values and sends the request; the
				// loading dialog stays until registerResultListener dismisses it.
				LoadingDialog.show(RegisterAccountActivity.this);
				enteredUsername = username;
				enteredHash = finalHash;
		        if (accountService != null) {
		        	accountService.registerAccount(username, finalHash, email, firstName, lastName, registerResultListener);
		        }	    		
	    	  }
	    	});
	    	// Declining just closes the dialog and leaves the form filled in for another attempt.
	    	alert2.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
	    	  public void onClick(DialogInterface dialog, int whichButton) {
	    	  }
	    	});
	    	alert2.show();

		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(AppResources.LayoutIds.register);
		
		// This button triggers registration, despite its name.
		Button loginButton = (Button) findViewById(AppResources.ViewIds.button_login);
		Button cancelButton = (Button) findViewById(AppResources.ViewIds.button_cancel);
		View tosButton = findViewById(AppResources.ViewIds.txt_view_tos);
		usernameField = (EditText) findViewById(AppResources.ViewIds.edit_username);
		passwordField = (EditText) findViewById(AppResources.ViewIds.edit_password);
		confirmPasswordField = (EditText) findViewById(AppResources.ViewIds.edit_password_confirm);
		emailField = (EditText) findViewById(AppResources.ViewIds.edit_email);
		firstNameField = (EditText) findViewById(AppResources.ViewIds.edit_firstname);
		lastNameField = (EditText) findViewById(AppResources.ViewIds.edit_lastname);
		acceptTosBox = (CheckBox) findViewById(AppResources.ViewIds.chk_accept_tos);
				
		cancelButton.setOnClickListener(cancelClickListener);
		loginButton.setOnClickListener(registerClickListener);
		tosButton.setOnClickListener(tosClickListener);
		
		// finish() does not end onCreate, so the remaining setup still runs before the activity
		// closes.
		if (accountService == null) {
			finish();
		}	
				
		registrationSucceeded = false;
		
		ActivityUtil.enableHomeUp(this);
	}
	
	@Override
	protected void onStop() {
		// Any stop without a successful registration, including the cancel button, reports
		// RESULT_CANCELED.
		if (!registrationSucceeded) {
			setResult(RESULT_CANCELED);
		}
		super.onStop();
	}

}
