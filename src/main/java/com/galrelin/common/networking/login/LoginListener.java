/*
 * Receives a loaded LicenseInfo profile, and the username and hashed password once they are saved.
 */
package com.galrelin.common.networking.login;

import com.galrelin.common.license.LicenseInfo;

public interface LoginListener {
		public void onProfileLoaded(LicenseInfo user);
		public void onCredentialsSaved(String username, String hashedPassword);
}
