/*
 * Share target that sends the user to log in. share opens LoginActivity when the device can
 * resolve it, then reports the login-failure message through onShared whether or not the activity
 * started. The header is not used.
 */
package com.galrelin.common.divelog.share;

import android.content.Context;
import android.content.Intent;

import com.galrelin.common.divelog.R;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.networking.login.LoginActivity;
import com.galrelin.common.util.ActivityUtil;

public class LoginRequiredProvider implements ShareProvider
{
	private Context context;
	private ShareCallback callback;

	@Override
	public void setContext(Context context)
	{
		this.context = context;
	}

	@Override
	public void setCallback(ShareCallback callback)
	{
		this.callback = callback;
	}

	@Override
	public void share(DiveLogHeader header)
	{
		Intent intent = new Intent(context, LoginActivity.class);
		
		if (ActivityUtil.hasActivityFor(context, intent)) {
			context.startActivity(intent);
		}
		
		callback.onShared(context.getString(R.string.error_share_failed_login));
	}
}
