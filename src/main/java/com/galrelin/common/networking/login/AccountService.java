/*
 * Declares the account operations the login screens depend on: registering, password reminders,
 * device login, authentication, profile fetch and session state. Request methods report their
 * outcome through a ResultCallback and also return a boolean; PadiLoginActivity passes
 * loginWithDevice's boolean straight back from attemptLogin.
 */
package com.galrelin.common.networking.login;

import com.galrelin.common.license.LicenseInfo;
import com.galrelin.common.networking.ResultCallback;

public interface AccountService {
	public boolean isLoggedIn();
		
	public boolean registerAccount(String username, String hashedPassword, String email, String firstName, String lastName, ResultCallback<String> resultListener);
	
	public boolean sendPasswordReminder(String email, ResultCallback<String> resultListener);	
	
	public String getSessionToken();
	
	public boolean loginWithDevice(String username, String hashedPassword, String deviceId, ResultCallback<LicenseInfo> resultListener);
	
	public boolean authenticate(String username, String hashedPassword, String deviceId, ResultCallback<LicenseInfo> resultListener);
	
	public boolean fetchProfile(ResultCallback<LicenseInfo> resultListener);
}
