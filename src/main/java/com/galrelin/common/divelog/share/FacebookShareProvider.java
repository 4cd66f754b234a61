/*
 * Posts a dive log to Facebook in two requests: the rendered profile image is uploaded as a photo
 * named after the log, then the share text is added as a comment on that photo. share reuses or
 * opens a Facebook session. When the session must be opened or lacks publish permissions, the flow
 * resumes in statusCallback, which calls postToFacebook once the session is open with both
 * permissions. Errors are reported through onShared with a message, and the end of the comment
 * request through onCancelled.
 */
package com.galrelin.common.divelog.share;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.galrelin.common.divelog.DiveLogPrefs;
import com.galrelin.common.divelog.R;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.util.StreamUtil;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class FacebookShareProvider implements ShareProvider
{
	/**
	 * Both permissions must be present in the session before anything is posted.
	 */
	private static final List<String> publishPermissions = Arrays.asList(
			"publish_actions",
			"publish_stream");
	
	protected Context context;
	/**
	 * Set either in share or by statusCallback once the publish permissions are confirmed, and
	 * reused on later shares.
	 */
	protected Session session;
	
	private DiveLogHeader header;
	private boolean useMetric;
	
	private ShareCallback callback;
	
	Session.StatusCallback statusCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception)
		{
			Log.i("FacebookSharingProvider", "State change: " + state.toString());
			
			if (exception != null) {
				Log.i("FacebookSharingProvider", "    Exception: " + exception.getMessage());
			}
			
			// An exception ends the share; otherwise only an opened session continues, and other
			// state changes are just logged.
			if (exception != null) {
				FacebookShareProvider.this.callback.onShared(exception.getMessage());
			} else if (session.isOpened()) {
				// check if we have the appropriate permissions
				List<String> sessionPermissions = session.getPermissions();
				// Missing permissions trigger a request and nothing more; the post happens only on
				// a later call of this callback that finds all of them.
				if (!sessionPermissions.containsAll(publishPermissions)) {
					// request the appropriate permissions
					Session.NewPermissionsRequest request = new Session.NewPermissionsRequest((Activity)context, publishPermissions);
					request.setRequestCode(100);
					session.requestNewPublishPermissions(request);
				} else {
					FacebookShareProvider.this.session = session;
					postToFacebook();
				}
			}
		}
	};
	
	private void postToFacebook()
	{
		Log.i("FacebookSharingProvider", "doStatusPost");
		// The text and image are built before any request, using the unit choice made in share.
		final String message = DiveLogShareHelper.getShareText(header, useMetric, context);
		Bitmap image = DiveLogShareHelper.renderProfileBitmap(header, context);
	    
	    // create the photo request with a profile in it.
	    Bundle params = new Bundle();
	    params.putString("name", context.getString(R.string.header_divelog_gen_log) + ": " + header.getDisplayName());
	    params.putParcelable("source", image);
	    
	    Request.Callback photoCallback = new Request.Callback() {
	        public void onCompleted(Response response) {
	            
	        	FacebookRequestError error = response.getError();
	        	
	        	if (error != null) {
	        		FacebookShareProvider.this.callback.onShared(error.getErrorMessage());
	        	} else {
	        		// The photo id from the response becomes the target of the comment; an empty
	        		// id is reported as an unknown error.
	        		JSONObject obj = response.getGraphObject().getInnerJSONObject();
	        		String id = obj.optString("id");
	        		if (!StreamUtil.isEmpty(id)) {
	        			Bundle params = new Bundle();
	        			params.putString("message", message);
	        			
	        			Request.Callback callback = new Request.Callback() {
	        				@Override
	        				public void onCompleted(Response response)
	        				{	        					
	        					FacebookShareProvider.this.callback.onCancelled();
	        				}
						};
	        			
	        			Request r = new Request(session, "/" + id + "/comments", params, HttpMethod.POST, callback);
	        			Request.executeBatchAsync(r);
	        			
	        		} else {
	        			FacebookShareProvider.this.callback.onShared("Unknown error.");
	        		}
	        	}
	        }
	    };
	    
	    Request r = new Request(session, "/me/photos", params, HttpMethod.POST, photoCallback);
	    Request.executeBatchAsync(r);
	}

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
		Log.i("FacebookSharingProvider", "beginSharing");
		this.header = header;
		
		// The context must be an Activity. Only a null context is reported through onShared below.
		Activity activity = (Activity)context;
		if (activity != null)
			useMetric = DiveLogPrefs.isFlagEnabled(context, activity.getIntent(), "com.galrelin.common.divelog.activities.PrefMetric");
		
		// A stored session is reused. Otherwise the active one is taken, and when there is none a
		// new one is opened and the flow continues in statusCallback.
		if (session == null) {
			if (activity == null) {
				callback.onShared("Invalid context for sharing, must be an activity");
				return;
			}
			session = Session.getActiveSession();
			if (session == null) {
				Session.openActiveSession(activity, true, statusCallback);
				return;
			}
		}
		
		if (session.isOpened()) {
			postToFacebook();
		} else if (session.isClosed()) {
			callback.onShared("Facebook session has already been closed.");
		} else {
			// A session that is neither open nor closed is opened for publishing, with the same
			// status callback.
			Session.OpenRequest request = new Session.OpenRequest(activity);
			request.setCallback(statusCallback);
			session.openForPublish(request);
		}
	}
}
