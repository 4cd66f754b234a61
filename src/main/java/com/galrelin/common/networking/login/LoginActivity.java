/*
 * Shows a username and password screen that signs in through the static accountHandler and returns
 * RESULT_OK or RESULT_CANCELED to the caller. The static hooks must be set before launch, because
 * without accountHandler the activity finishes at once. Pressing login hashes the password in
 * attemptLogin and calls authenticate with loginCallback. A validated LicenseInfo then goes to
 * completeLogin, which may defer to loginHandler before it saves credentials and finishes.
 * Optional buttons open registration, password recovery and a second login activity, and the
 * finished flag stops onStop from overwriting a result already chosen.
 */
package com.galrelin.common.networking.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.galrelin.common.license.LicenseInfo;
import com.galrelin.common.license.LicenseUtils;
import com.galrelin.common.networking.AppResources;
import com.galrelin.common.networking.LoadingDialog;
import com.galrelin.common.networking.ResultCallback;
import com.galrelin.common.util.ActivityUtil;
import com.galrelin.common.util.StreamUtil;

public class LoginActivity extends AppCompatActivity {
    /**
     * Only running completion saves the credentials and finishes the activity; completeLogin
     * ignores the returned boolean.
     */
    public static interface LoginHandler {
        boolean handleLogin(Context context, String user, LicenseInfo info,
                int loginMethod, Runnable completion);
    }

    /**
     * These static hooks are shared by every instance. onCreate reads accountHandler once to
     * decide whether the screen stays open, and registerActivityClass picks the activity behind
     * the register button.
     */
    public static LoginHandler loginHandler = null;
    public static AccountService accountHandler = null;
    public static Class<? extends Activity> registerActivityClass = RegisterAccountActivity.class;

    /**
     * Holds the last hash from attemptLogin, which completeLogin later stores as
     * "hashed_password". Because it is protected, a subclass can preset it, and a password field
     * equal to it is then sent unchanged.
     */
    protected String hashedPassword;
    /**
     * Set whenever this activity calls finish after picking its own result, so onStop leaves that
     * result alone.
     */
    protected boolean finished;

    private EditText usernameField, passwordField;
    /**
     * Set only after a validated login, so onStop can report RESULT_OK if the activity stops while
     * loginHandler is still deferring completion.
     */
    private LicenseInfo loginResult;
    private Intent registerIntent, padiIntent;

    private View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setResult(RESULT_CANCELED);
            finished = true;
            finish();
        }
    };

    private View.OnClickListener registerListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The service is handed over through RegisterAccountActivity's static field even when
            // registerActivityClass names another activity. Request code 3 is matched in
            // onActivityResult.
            RegisterAccountActivity.accountService = accountHandler;
            startActivityForResult(registerIntent, 3);
        }
    };

    private View.OnClickListener forgotPasswordListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {// show forgot password dialog
            LayoutInflater li = LayoutInflater.from(LoginActivity.this);
            View view = li.inflate(
                    AppResources.LayoutIds.dialog_password_recovery, null);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                    LoginActivity.this);

            alertDialogBuilder
                    .setTitle(AppResources.StringIds.recovery_title);
            alertDialogBuilder.setView(view);

            final EditText usernameInput = (EditText) view
                    .findViewById(AppResources.ViewIds.edit_email);

            alertDialogBuilder.setPositiveButton(
                    AppResources.StringIds.submit,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            String email = usernameInput.getText().toString();
                            // Empty input gets its own message. Otherwise the only check is that
                            // '@' and '.' both appear somewhere, so "a.b@c" passes and "a@b" is
                            // rejected.
                            if (StreamUtil.isEmpty(email)) {
                                Toast.makeText(
                                        LoginActivity.this,
                                        AppResources.StringIds.recovery_failed_no_entry,
                                        Toast.LENGTH_LONG).show();
                            } else if (email.indexOf('@') >= 0
                                    && email.indexOf('.') >= 0) {
                                // recoveryCallback dismisses this loading dialog on both success
                                // and error.
                                LoadingDialog.show(LoginActivity.this);
                                accountHandler.sendPasswordReminder(email,
                                        recoveryCallback);
                            } else {
                                Toast.makeText(
                                        LoginActivity.this,
                                        AppResources.StringIds.recovery_failed_invalid_entry,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    });
            alertDialogBuilder.setNegativeButton(android.R.string.cancel, null);
            alertDialogBuilder.show();
        }
    };

    private View.OnClickListener padiListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivityForResult(padiIntent, 4);
        }
    };

    private View.OnClickListener loginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String username = usernameField.getText().toString();
            String password = passwordField.getText().toString();

            // The dialog appears only when attemptLogin returns true; loginCallback later
            // dismisses it on every outcome.
            if (attemptLogin(username, password)) {
                LoadingDialog.show(LoginActivity.this);
            }
        }
    };

    protected ResultCallback<LicenseInfo> loginCallback = new ResultCallback<LicenseInfo>() {
        @Override
        public void onResult(LicenseInfo result) {
            LoadingDialog.dismissDialog();
            // An answer that is not validated is handled as an error with no code, so the generic
            // failure message appears.
            if (result.validated) {
                completeLogin(result);
                loginResult = result;
            } else {
                onError((String) null);
            }
        }

        @Override
        public void onError(String error) {
            // Maps server error codes to localized messages, with both incorrect-login codes
            // sharing one. A null code and an unrecognized code both get the generic text, but
            // only the unrecognized one is logged.
            Toast theToast;
            if (error == null) {
                theToast = Toast.makeText(LoginActivity.this, getString(AppResources.StringIds.login_failed_unknown),
                        Toast.LENGTH_LONG);
            } else if (error.equals("incorrect_login")
                    || error.equals("incorrect_padi_login")) {
                theToast = Toast.makeText(LoginActivity.this,getString(AppResources.StringIds.login_failed_invalid),
                        Toast.LENGTH_LONG);
            } else if (error.equals("missing_parameters")) {
                theToast = Toast.makeText(LoginActivity.this,getString(AppResources.StringIds.login_failed_missingparam),
                        Toast.LENGTH_LONG);
            } else if (error.equals("banned_user")) {
                theToast = Toast.makeText(LoginActivity.this,getString(AppResources.StringIds.login_failed_banneduser),
                        Toast.LENGTH_LONG);
            } else if (error.equals("banned_ip")) {
                theToast = Toast.makeText(LoginActivity.this,getString(AppResources.StringIds.login_failed_bannedip),
                        Toast.LENGTH_LONG);
            } else if (error.equals("too_many_devices")) {
                theToast = Toast.makeText(LoginActivity.this,getString(AppResources.StringIds.login_failed_devicelimit),
                        Toast.LENGTH_LONG);
            } else if (error.equals("padi_user_not_linked_to_divepal_user")) {
                theToast = Toast.makeText(LoginActivity.this,getString(AppResources.StringIds.login_failed_padiusernotlinked),
                        Toast.LENGTH_LONG);
            } else if (error.equals("user_not_enrolled_in_program")) {
                theToast = Toast.makeText(LoginActivity.this,getString(AppResources.StringIds.login_failed_padiusernotenrolled),
                        Toast.LENGTH_LONG);
            } else {
                theToast = Toast.makeText(LoginActivity.this, getString(AppResources.StringIds.login_failed_unknown),
                        Toast.LENGTH_LONG);
                Log.w("LoginActivity",
                        "Login failure for unknown reason:");
                Log.w("LoginActivity", "    " + error);
            }
            // Every branch ends here, centering the toast and dismissing the loading dialog.
            theToast.setGravity(Gravity.CENTER, 0, 0);
            theToast.show();
            LoadingDialog.dismissDialog();
        }
    };

    private ResultCallback<String> recoveryCallback = new ResultCallback<String>() {
        @Override
        public void onResult(String result) {
            showRecoveryComplete(result);
        }

        @Override
        public void onError(String error) {
            Toast theToast;
            // Two known codes get specific messages; null and anything else get the generic one,
            // and unknown codes are logged.
            if (error == null) {
                theToast = Toast.makeText(LoginActivity.this, getString(AppResources.StringIds.recovery_failed_unknown),
                        Toast.LENGTH_LONG);
            } else if (error.equals("all_fields_required")) {
                theToast = Toast.makeText(LoginActivity.this, getString(AppResources.StringIds.recovery_failed_all_field_required),
                        Toast.LENGTH_LONG);
            } else if (error.equals("email_does_not_exist")) {
                theToast = Toast.makeText(LoginActivity.this, getString(AppResources.StringIds.recovery_failed_email_does_not_exist),
                        Toast.LENGTH_LONG);
            } else {
                theToast = Toast.makeText(LoginActivity.this, getString(AppResources.StringIds.recovery_failed_unknown),
                        Toast.LENGTH_LONG);
                Log.w("LoginActivity",
                        "Password recovery failure for unknown reason:");
                Log.w("LoginActivity", "    " + error);
            }
            theToast.setGravity(Gravity.CENTER, 0, 0);
            theToast.show();
            LoadingDialog.dismissDialog();
        }

        // Shows a fixed title and fixed instructions whatever the response text says.
        public void showRecoveryComplete(String responseText) {
            LoadingDialog.dismissDialog();

            AlertDialog.Builder alert = new AlertDialog.Builder(
                    LoginActivity.this);
            alert.setTitle(AppResources.StringIds.recovery_complete_title);
            alert.setMessage(AppResources.StringIds.recovery_complete_instructions);
            alert.setNegativeButton(android.R.string.ok, null);
            alert.show();
        }
    };

    /**
     * The completion step stores "user", read from the username field when the step runs, along
     * with the hash and login_type 1, then finishes with RESULT_OK. When loginHandler is set it
     * decides when that step runs; otherwise the step runs immediately.
     */
    protected void completeLogin(LicenseInfo result) {
        Runnable completion = new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("user", usernameField.getText().toString());
                editor.putString("hashed_password", hashedPassword);
                editor.putInt("login_type", 1);
                // apply updates the in-memory preferences at once and writes them to disk in the
                // background.
                editor.apply();

                setResult(RESULT_OK);
                finished = true;
                finish();
            }
        };

        if (loginHandler != null) {
            loginHandler.handleLogin(LoginActivity.this,
                    usernameField.getText().toString(), result,
                    1, completion);
        } else {
            completion.run();
        }
    }

    /**
     * Sends the device id from LicenseUtils.getDeviceId2 along with the hash. The result is
     * whatever authenticate returns, and false when there is no accountHandler.
     */
    protected boolean attemptLogin(String username, String password) {
        // Reuse the stored hash when the field already holds it; otherwise
        // hash the entered password.
        if (hashedPassword == null || !password.equals(hashedPassword)) {
            hashedPassword = LicenseUtils.md5Hex(password);
        }

        if (accountHandler != null) {
            return accountHandler.authenticate(username, hashedPassword,
                    LicenseUtils.getDeviceId2(getBaseContext()), loginCallback);
        }
        return false;
    }

    /**
     * A subclass may return another layout, but it must still contain the login and cancel buttons
     * and both edit fields, since onCreate uses them without null checks.
     */
    protected int getLayoutId() {
        return AppResources.LayoutIds.login;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For code 3 (registration), success refills the username field from the "user"
        // preference. For code 4 (the activity in padiIntent), success becomes this activity's own
        // result.
        if (requestCode == 3 && resultCode == RESULT_OK) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            String username = prefs.getString("user", null);
            if (username != null) {
                usernameField.setText(username);
            }
        } else if (requestCode == 4 && resultCode == RESULT_OK) {
            setResult(resultCode);
            finished = true;
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());

        Button loginButton = (Button) findViewById(AppResources.ViewIds.button_login);
        Button cancelButton = (Button) findViewById(AppResources.ViewIds.button_cancel);
        Button registerButton = (Button) findViewById(AppResources.ViewIds.button_register);
        Button recoverPasswordButton = (Button) findViewById(AppResources.ViewIds.button_forgot_password);
        Button padiButton = (Button) findViewById(AppResources.ViewIds.button_padi);
        // padiLayout is touched only when padiButton exists and no activity answers padiIntent, so
        // a layout with that button must also contain layout_padi.
        View padiLayout = findViewById(AppResources.ViewIds.layout_padi);
        usernameField = (EditText) findViewById(AppResources.ViewIds.edit_username);
        passwordField = (EditText) findViewById(AppResources.ViewIds.edit_password);

        // Cancel and login are wired before the accountHandler check, while the optional buttons
        // are wired only when it is set.
        cancelButton.setOnClickListener(cancelListener);
        loginButton.setOnClickListener(loginListener);

        registerIntent = new Intent(LoginActivity.this,
                registerActivityClass);
        padiIntent = new Intent(LoginActivity.this, PadiLoginActivity.class);

        // check if the user name needs to be pre-populated
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        String username = prefs.getString("user", null);

        // Cannot log in if account handler not specified
        if (accountHandler == null) {
            // finish runs with no setResult and with finished still false, so onStop reports
            // RESULT_CANCELED because loginResult is null.
            finish();
        } else {
            if (registerButton != null) {
                registerButton.setOnClickListener(registerListener);
                // The button is hidden when nothing installed handles registerIntent, though it
                // keeps its listener.
                if (!ActivityUtil.hasActivityFor(this, registerIntent)) {
                    registerButton.setVisibility(View.GONE);
                }
            }

            if (padiButton != null) {
                if (ActivityUtil.hasActivityFor(this, padiIntent)) {
                    padiButton.setOnClickListener(padiListener);
                } else {
                    padiLayout.setVisibility(View.GONE);
                }
            }

            if (recoverPasswordButton != null) {
                recoverPasswordButton.setOnClickListener(forgotPasswordListener);
            }
            if (username != null) {
                usernameField.setText(username);
            }
            ActivityUtil.enableHomeUp(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Window window = getWindow();
        // Hides the soft keyboard each time the screen returns to the foreground.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    protected void onStop() {
        // Covers leaving without an explicit finish, such as back or home. The result is RESULT_OK
        // only when loginResult holds a validated login.
        if (!finished) {
            if (loginResult == null) {
                setResult(RESULT_CANCELED);
            } else {
                setResult(RESULT_OK);
            }
        }
        super.onStop();
    }
}
