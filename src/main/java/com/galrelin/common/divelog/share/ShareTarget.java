/*
 * Shares a dive log through one installed Android activity, found earlier as a ResolveInfo.
 * toShareItem turns that activity's label and icon into a list row whose provider is this object.
 * setContext stores the context and, when it is an Activity, reads from its launch intent whether
 * the text should carry a summary. share builds an ACTION_SEND intent aimed at exactly that
 * activity. What goes into the intent depends on whether the activity's class name contains
 * "facebook" or "twitter".
 */
package com.galrelin.common.divelog.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.galrelin.common.divelog.AppResources;
import com.galrelin.common.divelog.DiveLogPrefs;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.util.StreamUtil;

/**
 * Defines a class to use an Android activity as a share target.
 */
public class ShareTarget implements ShareProvider
{
	private ResolveInfo resolveInfo;
	protected Context   context;
	private boolean withSummary;

	public ShareTarget(ResolveInfo resolveInfo)
	{
		this.resolveInfo = resolveInfo;
		// A summary is included by default; setContext replaces this only when the context is an
		// Activity.
		this.withSummary = true;
	}

	public ShareItem toShareItem(PackageManager pm)
	{
		String caption = resolveInfo.loadLabel(pm).toString();
		Drawable icon = resolveInfo.loadIcon(pm);
		return new ShareItem(this, caption, icon);
	}

	@Override
	public void setContext(Context context)
	{
		this.context = context;		
		
		try {
			// A context that is not an Activity throws here, and the catch leaves withSummary
			// unchanged.
			Activity activity = (Activity)this.context;
			Intent settings = activity.getIntent();
			setWithSummary(DiveLogPrefs.isFlagEnabled(context, settings, "com.galrelin.common.divelog.activities.PrefMetric"));
		}
		catch (ClassCastException cce) {
			//Suppress this error: we aren't in an activity
		}
	}
	
	public void setWithSummary(boolean withSummary)
	{
		this.withSummary = withSummary;
	}

	/**
	 * The callback is ignored; this target never reports back once the intent is started.
	 */
	@Override
	public void setCallback(ShareCallback callback)
	{
	}

	@Override
	public void share(DiveLogHeader header)
	{
		Intent intent = new Intent();

		intent.setAction(Intent.ACTION_SEND);
		intent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
		// NEW_TASK lets the intent start from a context that is not an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

		boolean includeProfileImage = true;
		
		// Now we have to add the data.
		if (resolveInfo.activityInfo.name.contains("facebook")) {
			// No text extras are added for Facebook.
		}
		else if (resolveInfo.activityInfo.name.contains("twitter")) {
			// Twitter gets only the short title, and the profile image only when the log has no
			// log id.
			intent.putExtra(Intent.EXTRA_TEXT, DiveLogShareHelper.getShareTitle(header));

			includeProfileImage = StreamUtil.isEmpty(header.getLogId());
		}
		else {
			// Any other target gets a subject of the log heading plus display name, and the full
			// share text.
			intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(AppResources.string.header_divelog_gen_log) + ": " + header.getDisplayName());
			intent.putExtra(Intent.EXTRA_TEXT, DiveLogShareHelper.getShareText(header, withSummary, context));
		}

		if (includeProfileImage) {
			// The type stays image/png even when saveProfileImage returns null and no stream is
			// attached.
			intent.setType("image/png");

			// Save the profile image and attach it to the intent.
			Uri uri = DiveLogShareHelper.saveProfileImage(header, context);
			if (uri != null)
				intent.putExtra(Intent.EXTRA_STREAM, uri);
		}
		else {
			intent.setType("text/plain");
		}
		
		context.startActivity(intent);
	}

}
