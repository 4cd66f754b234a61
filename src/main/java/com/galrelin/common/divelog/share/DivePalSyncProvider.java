/*
 * Synchronizes one dive log with the log service, either downloading the server copy or uploading
 * the local one. The header's sync state decides the direction, or the user decides through a
 * conflict dialog. A download sends the profile and user data requests together. Their callbacks
 * record 0 for pending, 1 for success or -1 for failure, and checkSyncResults acts only once both
 * are settled. Every path ends by dismissing the loading dialog and reporting through the share
 * callback: failures and cancellation through onShared with a message, and success through
 * onCancelled.
 */
package com.galrelin.common.divelog.share;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.galrelin.common.divelog.R;
import com.galrelin.common.divelog.comm.DiveLogService;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.log.DiveLogHeader.SyncState;
import com.galrelin.common.divelog.log.DiveLogProfile;
import com.galrelin.common.divelog.log.DiveLogUserData;
import com.galrelin.common.divelog.log.GasSupply;
import com.galrelin.common.networking.LoadingDialog;
import com.galrelin.common.networking.ResultCallback;
import com.galrelin.common.util.StreamUtil;

import java.util.List;

public class DivePalSyncProvider implements ShareProvider
{
	/**
	 * Cancelling any dialog in the flow, or pressing its cancel button, ends the sync as a
	 * failure.
	 */
	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog)
		{
			finishWithError("Sync operation canceled by user.");
		}
	};
	
	private DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			cancelListener.onCancel(dialog);
		}
	};
	
	/**
	 * Second step after choosing to get the server copy: a confirmation dialog before
	 * fetchFromServer replaces the header's profile and user data.
	 */
	private DialogInterface.OnClickListener overwriteConfirmListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			alert.setTitle(R.string.dialog_conflictconfirm_title);
			alert.setMessage(R.string.dialog_conflictconfirm_download_message);
			alert.setCancelable(true);
			alert.setOnCancelListener(cancelListener);
			
			alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					fetchFromServer();
				}
			});
			alert.setNegativeButton(android.R.string.cancel, negativeListener);
			alert.show();
		}
	};
	
	/**
	 * Second step after choosing to send: a confirmation dialog whose yes button runs
	 * uploadToServer.
	 */
	private DialogInterface.OnClickListener uploadConfirmListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			alert.setTitle(R.string.dialog_conflictconfirm_title);
			alert.setMessage(R.string.dialog_conflictconfirm_upload_message);
			alert.setCancelable(true);
			alert.setOnCancelListener(cancelListener);
			
			alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					uploadToServer();
				}
			});
			alert.setNegativeButton(android.R.string.cancel, negativeListener);
			alert.show();
		}
	};
	
	private ResultCallback<DiveLogProfile> profileCallback = new ResultCallback<DiveLogProfile>() {

		@Override
		public void onResult(DiveLogProfile result)
		{
			profileState = 1;
			header.setProfile(result);
			checkSyncResults();
		}

		@Override
		public void onError(String message)
		{
			profileState = -1;
			checkSyncResults();
		}
	};
	
	/**
	 * When the user data reports dive events, userDataState stays 0 until logsCallback finishes,
	 * so checkSyncResults keeps waiting for this third request.
	 */
	private ResultCallback<DiveLogUserData> userDataCallback = new ResultCallback<DiveLogUserData>() {
		@Override
		public void onResult(DiveLogUserData result)
		{
			header.setUserData(result);
			
			// get embedded dive events
			if (result.hasDiveEvents()) {
				syncClient.getLogItems(header.getProfileId(), logsCallback);
			} else {
				userDataState = 1;
				checkSyncResults();
			}
		}

		@Override
		public void onError(String message)
		{
			userDataState = -1;
			checkSyncResults();
		}
	};
	
	private ResultCallback<List<GasSupply>> logsCallback = new ResultCallback<List<GasSupply>>() {

		@Override
		public void onError(String message)
		{
			// A failed event fetch is counted as a user data failure.
			userDataState = -1;
			checkSyncResults();
		}

		@Override
		public void onResult(List<GasSupply> result)
		{
			// The fetched list is applied to the profile only once both the profile and the user
			// data have succeeded.
			pendingEvents = result;
			userDataState = 1;
			checkSyncResults();
		}
	};
	
	private ResultCallback<Void> uploadCallback = new ResultCallback<Void>() {

		@Override
		public void onError(String message)
		{
			finishWithError(message);
		}

		@Override
		public void onResult(Void result)
		{
			// Marks the log as stored and in sync only after the server has accepted the upload.
			header.setActionStore();
			header.setSyncState(SyncState.Sync);
			onSyncComplete();
		}
	};
	
	/**
	 * Null when the no-argument constructor is used; fetchFromServer and uploadToServer then send
	 * nothing.
	 */
	private DiveLogService syncClient = null;
	private Context context = null;
	private ShareCallback callback = null;
	private DiveLogHeader header = null;
	/**
	 * Both states are reset by fetchFromServer, so a repeated fetch starts from pending.
	 */
	private int profileState = 0;
	private int userDataState = 0;
	private List<GasSupply> pendingEvents = null;
	
	public DivePalSyncProvider()
	{
	}
	
	public DivePalSyncProvider(DiveLogService syncClient, Context context)
	{
		this();
		this.syncClient = syncClient;
		this.context = context;
	}
	
	private void startSync()
	{
		// OutOfSync asks the user which side wins. Server and ServerNewer download, and any other
		// state, Local and Sync included, uploads.
		switch (header.getSyncState()) {
		case OutOfSync:
			showConflictDialog();
			break;
		case Server:
		case ServerNewer:
			fetchFromServer();
			return;
		default:
			uploadToServer();
		}
	}
	
	private void notifyError(String message)
	{
		if (callback != null) {
			callback.onFailed(message);
		}
	}
	
	private void showConflictDialog()
	{
		// the log has been modified locally, give them a choice to update from/send to the server
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(R.string.dialog_conflict_title);
		alert.setMessage(R.string.dialog_conflict_message);
		alert.setCancelable(true);
		alert.setPositiveButton(R.string.dialog_conflict_button_send, uploadConfirmListener);
		alert.setNegativeButton(R.string.dialog_conflict_button_get, overwriteConfirmListener);
		alert.setOnCancelListener(cancelListener);
		alert.show();
	}
	
	private void finishWithError(String message)
	{
		LoadingDialog.dismissDialog();
		if (callback != null) {
			callback.onShared(message);
		}
	}
	
	private void fetchFromServer()
	{		
		if (syncClient != null) {
			// State must be cleared before the requests are sent, so that a reply is never checked
			// against the previous fetch's results.
			pendingEvents = null;
			profileState = 0;
			userDataState = 0;
			syncClient.getLogProfile(header.getLogId(), profileCallback);
			syncClient.getUserData(header.getLogId(), userDataCallback);
			LoadingDialog.show(context);
		}
	}
	
	private void uploadToServer()
	{		
		if (header != null) {
			// a log must have a display name
			if (StreamUtil.isEmpty(header.getDisplayName())) {
				finishWithError("You must enter a summary for this log.");
				return;
			}
			// a log must have a profile
			if (header.getProfile() == null || header.getProfile().getPointCount() == 0) {
				finishWithError("You must enter a profile for this log.");
				return;
			}
			// warn if the log has no site
			if (header.getUserData() == null || header.getUserData().getSite() == null || StreamUtil.isEmpty(header.getUserData().getSite().getName())) {
				// A missing site is only reported through onFailed; the upload still goes ahead.
				notifyError("You must select a dive site for this log.");
			}
		}
		
		if (syncClient != null) {
			syncClient.createLogHeader(header, uploadCallback);
			LoadingDialog.show(context);
		}
	}
	
	private void checkSyncResults()
	{
		// For example, a profile that succeeded (1) with user data still pending (0) returns here,
		// and the last callback to arrive does the final evaluation.
		if (userDataState == 0 || profileState == 0) {
			return;
		}
		
		if (profileState < 0) {
			if (userDataState < 0) {
				finishWithError("Could not retrieve log data from server.");
			} else {
				finishWithError("Could not retrieve most recent log profile from server.");
			}
		} else if (userDataState < 0) {
			finishWithError("Could not retrieve most recent log user data from server.");
		} else {
			// Events are null unless the user data announced them and logsCallback succeeded.
			if (pendingEvents != null) {
				header.getProfile().setWaypoints(pendingEvents);
			}
			header.setActionGet();
			header.setSyncState(SyncState.Sync);
			onSyncComplete();
		}
	}
	
	private void onSyncComplete()
	{
		LoadingDialog.dismissDialog();
		if (callback != null) {
			callback.onCancelled();
		}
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
		// The header is stored even when it is null, but the sync starts only for a non-null
		// header.
		this.header = header;
		if (header != null) {
			startSync();
		}
	}
}
