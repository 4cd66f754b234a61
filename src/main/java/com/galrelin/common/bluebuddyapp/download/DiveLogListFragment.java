/*
 * Shows the local dive log list and adds ways to open, create and bulk-upload logs. Opening a log
 * hands its header to DiveLogCompoundActivity through the static lastPlannedLog field before
 * launching. In scientific mode, the device's upload rules come from RulesetStore or, when none
 * are stored, from DsoServiceClient, and the launch waits for that reply. The add item offers
 * either a manual log or a device download, depending on the activity's allow_manual_log
 * meta-data. Upload-all gathers pending logs on a background task, keeps them in uploadedHeaders
 * for shareCallback, then passes them to a SubmissionManager.
 */
package com.galrelin.common.bluebuddyapp.download;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.galrelin.common.bluebuddyapp.AppPreferences;
import com.galrelin.common.bluebuddyapp.AppResources;
import com.galrelin.common.bluebuddyapp.activities.DiveDownloadActivity;
import com.galrelin.common.bluebuddyapp.log.LocalDiveLogStore;
import com.galrelin.common.divelog.activities.DiveLogCompoundActivity;
import com.galrelin.common.divelog.fragments.LogListFragment;
import com.galrelin.common.divelog.log.DiveLogFactory;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.share.ShareCallback;
import com.galrelin.common.divelog.share.ShareItem;
import com.galrelin.common.divelog.share.ShareRegistry;
import com.galrelin.common.dsocloud.model.DsoServiceClient;
import com.galrelin.common.dsocloud.model.UploadRules;
import com.galrelin.common.dsocloud.ruleset.RulesetStore;
import com.galrelin.common.dsocloud.ruleset.SubmissionManager;
import com.galrelin.common.networking.LoadingDialog;
import com.galrelin.common.networking.ResultCallback;
import com.galrelin.common.util.StreamUtil;

import java.util.ArrayList;
import java.util.List;

public class DiveLogListFragment extends LogListFragment {

	/**
	 * True unless the hosting activity's meta-data sets allow_manual_log to false; onCreate sets
	 * it and the add item reads it.
	 */
	private boolean allowManualLog;

	private DialogInterface.OnClickListener addLogListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// which is the chosen row of dialog_createlog_options: 0 starts a blank manual log and
			// 1 goes to a device download. onOptionsItemSelected also calls this with 1 and a null
			// dialog, which works because case 1 never touches dialog.
			switch(which){
			case 0:
				// The new header reaches the activity through a static field, not the intent, so
				// it must be set before startActivity.
				DiveLogCompoundActivity.lastPlannedLog = DiveLogFactory.createHeader(
						3, getActivity());
				Intent manLogIntent = new Intent(getActivity(),
						DiveLogCompoundActivity.class);
				AppPreferences.putMetricExtra(manLogIntent);
				startActivity(manLogIntent);
				break;

			case 1:
				Intent downloadIntent = new Intent(getActivity(), DiveDownloadActivity.class);
				downloadIntent.putExtra("com.galrelin.common.bluebuddy.activities.SUPPRESS_OPTIONS", true);
				startActivity(downloadIntent);
				break;

			default:
				dialog.dismiss();
				break;
			}
		}
	};

    @Override
	protected void openLog(DiveLogHeader header){

		Intent intent = new Intent(getActivity(), DiveLogCompoundActivity.class);

		DiveLogCompoundActivity.lastPlannedLog = header;

		// Set only when the ruleset must be fetched. The callback then starts the activity, so the
		// final startActivity is skipped and the screen opens once.
		boolean waiting=false;

		// Forwards the hosting activity's PrefMetric extra unchanged, so the detail screen uses
		// the same units preference key.
		if(getActivity().getIntent().hasExtra("com.galrelin.common.divelog.activities.PrefMetric")){
			intent.putExtra("com.galrelin.common.divelog.activities.PrefMetric",
					getActivity().getIntent().getStringExtra("com.galrelin.common.divelog.activities.PrefMetric"));
		}
		if(AppPreferences.isScientificMode(getActivity())){
			intent.putExtra("DiveDetailsFragment.SHOW_SCIENTIFIC", true);
			// Device id is lowercased and stripped of colons before the ruleset lookup, e.g.
			// "AA:BB:CC" becomes "aabbcc". A log from no device (a manual log) has no ruleset.
			String deviceId = header.getUserDataField("bb_device_id");
			deviceId = deviceId == null ? null : deviceId.toLowerCase().replace(":", "");
			UploadRules rules = deviceId == null ? null : RulesetStore.loadRuleset(deviceId, getActivity());
			if(rules==null && deviceId != null){
				waiting = true;
				LoadingDialog.show(getActivity());
				// Both outcomes dismiss the dialog and open the log. saveRuleset receives the
				// reply even when it is null, and only a non-null ruleset with diveGroupRequired
				// adds SHOW_DIVE_GROUP.
				DsoServiceClient.getInstance().getOrganizationRuleset(deviceId, new ResultCallback<UploadRules>() {
					@Override
					public void onResult(UploadRules result) {
						LoadingDialog.dismissDialog();
						RulesetStore.saveRuleset(result, getActivity());
						if(result!=null && result.diveGroupRequired){
							intent.putExtra("DiveDetailsFragment.SHOW_DIVE_GROUP", true);
						}
						startActivity(intent);
					}

                    @Override
                    public void onError(String reason) {
                        LoadingDialog.dismissDialog();
                        startActivity(intent);
                    }
                });
			}else if(rules != null){
				if(rules.diveGroupRequired){
					intent.putExtra("DiveDetailsFragment.SHOW_DIVE_GROUP", true);
				}
			}
			if(!AppPreferences.isSimpleSitesMode(getActivity())){
				intent.putExtra("DiveDetailsFragment.SIMPLIFY_SITES", true);
			}
		}
		if(!waiting){
			startActivity(intent);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        allowManualLog = true;

        try {
        	// GET_META_DATA is needed for ai.metaData to be filled. If the component is not found,
        	// the exception is only printed and allowManualLog stays true.
        	ActivityInfo ai = getActivity().getPackageManager().getActivityInfo(getActivity().getComponentName(), PackageManager.GET_META_DATA);

			if (ai.metaData != null
					&& ai.metaData.containsKey("allow_manual_log")) {
				allowManualLog = ai.metaData
						.getBoolean("allow_manual_log");
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
		// invoked.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Upload-all is offered only in scientific mode. The item is removed after the superclass
		// has filled the menu, and only if it is present.
		if(!AppPreferences.isScientificMode(getActivity())){
			if(menu.findItem(AppResources.IdResources.item_upload_all)!=null){
				menu.removeItem(AppResources.IdResources.item_upload_all);

			}
		}
	}

	/**
	 * Filled by the upload-all background task; shareCallback.onCancelled walks it to remove each
	 * uploaded log from LocalDiveLogStore.
	 */
	private DiveLogHeader[] uploadedHeaders;

	/**
	 * Reports the batch outcome as toasts. onShared and onFailed format their reason into the
	 * failure or warning string, while onCancelled shows the success string and removes every
	 * header in uploadedHeaders from the local store.
	 */
	private ShareCallback shareCallback = new ShareCallback() {
		@Override
		public void onShared(String reason) {
			Toast.makeText(
					getActivity(),
					String.format(
							getString(AppResources.StringResources.toast_share_failed),
							reason), Toast.LENGTH_LONG).show();
		}

		@Override
		public void onCancelled() {
			Toast.makeText(
					getActivity(),
					AppResources.StringResources.toast_share_success,
					Toast.LENGTH_LONG).show();

			for (DiveLogHeader h : uploadedHeaders) {
				LocalDiveLogStore.getInstance().removeHeader(getActivity(), h);
			}
		}

		@Override
		public void onFailed(String reason) {
			Toast.makeText(
					getActivity(),
					String.format(
							getString(AppResources.StringResources.toast_share_warning),
							reason), Toast.LENGTH_LONG).show();
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		if (item.getItemId() == (AppResources.IdResources.menuitem_add)) {
			if(allowManualLog){
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(AppResources.StringResources.dialog_createlog_title);
				builder.setItems(AppResources.ArrayResources.dialog_createlog_options, addLogListener);
				builder.setNegativeButton(android.R.string.cancel, null);
				builder.show();
			}else{
				// With manual logs disallowed, the chooser is skipped and the download branch of
				// addLogListener runs directly.
				addLogListener.onClick(null, 1);
			}
		}else if(item.getItemId()==AppResources.IdResources.item_upload_all){

			final SubmissionManager submissionManager =
					new SubmissionManager(DsoServiceClient.getInstance(), getActivity());
			submissionManager.setUseSavedDefaults(true);

			// onPreExecute and onPostExecute run on the main thread around doInBackground, so the
			// shared LoadingDialog title and message are swapped in one and restored in the other.
			AsyncTask<Void, Void, DiveLogHeader[]> backgroundTask =
					new AsyncTask<Void, Void, DiveLogHeader[]>() {
				int savedMessageResId;
				int savedTitleResId;

				@Override
				protected DiveLogHeader[] doInBackground(Void... params) {
					DiveLogHeader[] headers = logModel.getHeaders();

					List<DiveLogHeader> headersToZip = new ArrayList<DiveLogHeader>();
					ShareItem dsoItem = null;
					// Picks the DSO upload share item by its label resource; if several items
					// match, the last one wins.
					for(ShareItem item : ShareRegistry.getInstance().getItems())
						if(item.labelRes == AppResources.StringResources.action_dso_upload_share) dsoItem = item;

					for(int i = 0; i<headers.length; i++){
						// A log is pending only when it has neither a dso_log_id nor a
						// dso_already_uploaded value, and the DSO share item accepts it.
						if(StreamUtil.isEmpty(
								headers[i].getUserDataField("dso_log_id"))
								&& StreamUtil.isEmpty(headers[i].getUserDataField(
										"dso_already_uploaded")) && dsoItem.isVisibleFor(headers[i])){
							// The list is sorted by its own order, so the log is loaded from its
							// own index in the store.
							LocalDiveLogStore store = LocalDiveLogStore.getInstance();
							DiveLogHeader header = store.loadHeader(getActivity(), store.indexOf(headers[i]));
							headersToZip.add(header);
						}
					}

					// Written on the background thread; shareCallback reads it only after
					// submitBatch has started on the main thread.
					uploadedHeaders = new DiveLogHeader[headersToZip.size()];
					uploadedHeaders = headersToZip.toArray(uploadedHeaders);

					// The callback is attached before returning, so it is in place when
					// onPostExecute calls submitBatch.
					submissionManager.setCallback(shareCallback);
					return uploadedHeaders;
				}

				@Override
				protected void onPostExecute(DiveLogHeader[] headers) {
					LoadingDialog.dismissDialog();
					LoadingDialog.messageResId = savedMessageResId;
					LoadingDialog.titleResId = savedTitleResId;

					// Submits all pending logs as one batch; when nothing is pending, an empty
					// array is passed.
					submissionManager.submitBatch(headers);
				}

				@Override
				protected void onPreExecute() {
					// Keeps the shared ids so onPostExecute can put them back once the
					// initializing dialog is gone.
					savedMessageResId = LoadingDialog.messageResId;
					savedTitleResId = LoadingDialog.titleResId;
					LoadingDialog.messageResId = 0;
					LoadingDialog.titleResId = AppResources.StringResources.initializing;
					LoadingDialog.show(getActivity());
				}
			};

			backgroundTask.execute();
		}else{
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

}
