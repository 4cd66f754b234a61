/*
 * Uploads dive logs to the cloud service, either one log through share or an array through
 * submitBatch, following the organization ruleset fetched for the log's device. The logs field
 * doubles as the mode flag. While it is non-null, every outcome routes through advanceToNextLog,
 * which tallies it and posts the next pending log. Once it is null, finishLog and reportError tear
 * down dialogs, clear the ruleset and notify the ShareCallback. Each log passes through
 * submitCurrentLog (ruleset fetch, required-field checks, upload) and then the chained callbacks
 * for profile, trail and diver id, while dialog listeners resume that same path.
 */
package com.galrelin.common.dsocloud.ruleset;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.galrelin.common.dsocloud.R;
import com.galrelin.common.dsocloud.callbacks.ItemSelectionListener;
import com.galrelin.common.dsocloud.callbacks.SubmissionListener;
import com.galrelin.common.dsocloud.fragments.DsoCloudSubmissionDefaultFragment;
import com.galrelin.common.dsocloud.fragments.DsoCloudSubmissionGroupFragment;
import com.galrelin.common.dsocloud.model.CloudNode;
import com.galrelin.common.dsocloud.model.DsoService;
import com.galrelin.common.dsocloud.model.UploadRules;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.log.DiveLogUserData;
import com.galrelin.common.divelog.share.ShareCallback;
import com.galrelin.common.divelog.share.ShareProvider;
import com.galrelin.common.networking.LoadingDialog;
import com.galrelin.common.networking.ResultCallback;
import com.galrelin.common.util.StreamUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All progress lives in fields shared by the callbacks, so an instance can run only one share or
 * batch at a time. The Handler is created without arguments, so it posts to the Looper of the
 * thread that constructs the manager.
 */
public class SubmissionManager implements ShareProvider {
    /**
     * Null means no ruleset yet, and submitCurrentLog then fetches one. Once fetched it is reused
     * for every later log in a batch and is cleared only at teardown in finishLog or reportError.
     */
    private UploadRules ruleset;

    private DsoService client = null;
    private Context context = null;
    private ShareCallback callback = null;
    /**
     * The log that every callback below reads and writes. Most steps dereference it without a null
     * check, so it must be set before submitCurrentLog runs.
     */
    private DiveLogHeader currentLog = null;
    /**
     * Non-null only during a batch. Setting it to null makes the next reportError or finishLog
     * take the teardown path instead of advancing.
     */
    private DiveLogHeader[] logs = null;
    private AlertDialog progressDialog;
    /**
     * Index of currentLog in logs. advanceToNextLog leaves it on the log it found, so logIndex + 1
     * is the 1-based position shown in the progress label.
     */
    private int logIndex;

    /**
     * Batch tallies shown in the summary dialog. findFirstPending zeroes them at batch start,
     * except diverIdErrors, which only diverIdCallback changes.
     */
    private int submittedCount;
    private int groupAccessErrors;
    private int alreadyUploadedErrors;
    private int rulesetErrors;
    private int diverIdErrors;
    private int otherErrors;
    /**
     * When true, a missing required field is filled from the saved defaults maps, or a form asks
     * for a default, instead of failing the log.
     */
    private boolean useSavedDefaults = false;
    /**
     * Selects whether defaults are keyed by device id or shared under "*", and whether the default
     * form runs in simple mode.
     */
    private boolean perDevice = false;
    /**
     * Kind of the default form last shown ("Buddies", "Group" or "Location"). onDefaultValue uses
     * it to pick which map stores the answer.
     */
    private String lookupKind;
    /**
     * Device ids and names of logs rejected with no_group_access in this batch. Later logs from
     * the same device are skipped without an upload, and the names are listed after the summary.
     */
    private List<String> noAccessDeviceIds;
    private List<String> noAccessDeviceNames;
    /**
     * Set by onForce. When true, submitCurrentLog skips all required-field checks; nothing here
     * clears it, so it holds for every later submission by this instance.
     */
    private boolean skipDefaults = false;

    /**
     * Non-null while a default-value form is open; showDefaultFieldForm does nothing while it is
     * set.
     */
    private AlertDialog defaultFieldDialog;
    /**
     * False from dismissDefaultField until the dismissed form's fragment is no longer added. The
     * listener's posted actions wait for it to become true.
     */
    private boolean defaultFieldDismissed;

    /**
     * Saved default values per kind, keyed by lookupKey(). onDefaultValue fills them, and they
     * last as long as this instance.
     */
    private Map<String, String> buddyDefaults = new HashMap<>();
    private Map<String, String> groupDefaults = new HashMap<>();
    private Map<String, String> locationDefaults = new HashMap<>();

    private Handler handler = new Handler();

    public SubmissionManager() {}

    /**
     * Both values are needed before any submission: the client serves every network step, and the
     * context inflates dialogs and resolves strings.
     */
    public SubmissionManager(DsoService client, Context context) {
        this();
        this.client = client;
        this.context = context;
    }

    /**
     * Picks the path for a single shared log from its sync state. Server-side copies go to
     * rejectGet, an out-of-sync log asks the user which side wins, and any other state uploads
     * directly. Batches bypass this and start at submitCurrentLog.
     */
    private void checkSyncStatus() {
        switch (currentLog.getSyncState()) {
            case Server:
            case ServerNewer:
                rejectGet();
                break;
            case OutOfSync:
                showConflictDialog();
                break;
            default:
                submitCurrentLog();
                break;
        }
    }

    /**
     * Fills the batch progress dialog, for example progress 3 and max 10 are formatted into the
     * progress string in that order. The error line is hidden when errors is zero or less. Does
     * nothing until submitBatch has created the dialog.
     */
    private void updateProgress(int progress, int max, int errors) {
        if (progressDialog != null) {
            TextView progressView = (TextView) progressDialog.findViewById(R.id.label_log_submission_progress);
            progressView.setText(String.format(context.getString(R.string.dialog_multisubmit_progress), progress, max));

            if(errors <= 0) {
                progressDialog.findViewById(R.id.label_log_submission_errors).setVisibility(View.GONE);
            } else {
                TextView errorsView = (TextView) progressDialog.findViewById(R.id.label_log_submission_errors);
                errorsView.setVisibility(View.VISIBLE);
                errorsView.setText(String.format(context.getString(R.string.dialog_multisubmit_errors), errors));
            }
        }
    }

    /**
     * Receives the organization ruleset requested by submitCurrentLog. A result is cached through
     * RulesetStore, and the same log is resubmitted so that it now reaches the field checks.
     */
    private ResultCallback<UploadRules> rulesetCallback = new ResultCallback<UploadRules>() {
        @Override
        public void onResult(UploadRules d) {
            // No organization's ruleset covers the device: offer its approved groups, or its
            // registration when it has none.
            if (d == null) {
                showGroupSelection();
                return;
            }
            ruleset = d;
            RulesetStore.saveRuleset(ruleset, context);
            submitCurrentLog();
        }

        @Override
        public void onError(String s) {
            // The failure reason is the no-ruleset string, which advanceToNextLog treats as fatal
            // for a whole batch: it counts a group access error and ends the batch.
            ruleset = new UploadRules();
            Log.w("DsoPalSyncShareProvider", "Submission ruleset retrieval failed");
            Log.w("DsoPalSyncShareProvider", s);
            reportError(context.getString(R.string.toast_error_no_ruleset));
        }
    };

    /**
     * Shared by every cancelable dialog and Cancel button. It turns a cancellation into
     * reportError with the cancelled string, which ends a batch as well as a single share.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            Log.d("DsoPalSyncShareProvider", "    Group selection canceled by user.");
            reportError(context.getString(R.string.toast_error_request_cancelled));
        }
    };

    /**
     * Answers from the default-value form. Each action dismisses the form first, then waits on the
     * handler until the old fragment is gone before acting, so a follow-up submitCurrentLog that
     * opens another form finds the form slot free.
     */
    private SubmissionListener defaultFieldListener = new SubmissionListener() {
        // Returns true after re-posting runnable 10 ms later while the dismissed form's fragment
        // is still being removed. Returns false once defaultFieldDismissed is true, telling the
        // caller to run its action now.
        private boolean postWhenReady(Runnable runnable) {
            if(!defaultFieldDismissed) {
                handler.postDelayed(runnable, 10);
                return true;
            } else {
                return false;
            }
        }

        // Clears defaultFieldDismissed after dismiss(). The dismiss listener sets it true again
        // only once fragment removal has finished, so the flag gates the posted actions.
        private void dismissDefaultField() {
            defaultFieldDialog.dismiss();
            defaultFieldDialog = null;
            defaultFieldDismissed = false;
        }

        @Override
        public void onSkip() {
            dismissDefaultField();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(!postWhenReady(this)) {
                        reportError("Skipped");
                    }
                }
            }, 10);
        }

        @Override
        public void onDefaultValue(final String value) {
            dismissDefaultField();

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(!postWhenReady(this)) {
                        // lookupKind still holds the kind of the form just answered. The value is
                        // stored under lookupKey(), for example "*" when perDevice is false, so it
                        // serves every later log of the batch.
                        switch (lookupKind) {
                            case "Buddies":
                                buddyDefaults.put(lookupKey(), value);
                                break;
                            case "Location":
                                locationDefaults.put(lookupKey(), value);
                                break;
                            case "Group":
                                groupDefaults.put(lookupKey(), value);
                                break;
                        }
                        // Resubmitting re-runs the field checks. The stored value now fills the
                        // field, and the next missing field, if any, opens its own form.
                        submitCurrentLog();
                    }
                }
            }, 10);
        }

        @Override
        public void onForce() {
            dismissDefaultField();

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(!postWhenReady(this)) {
                        // Forcing disables the field checks for this log and every later one, then
                        // uploads the log as it is.
                        skipDefaults = true;
                        submitCurrentLog();
                    }
                }
            }, 10);
        }

        @Override
        public void onCancel() {
            // Reports before dismissing, because dismissDefaultField nulls defaultFieldDialog,
            // which is passed to the cancel listener.
            cancelListener.onCancel(defaultFieldDialog);
            dismissDefaultField();
        }
    };

    /**
     * Opens the default-value form for kind unless one is already open. The fragment is looked up
     * through the Activity's fragment manager after inflating the layout, so the context must be
     * an Activity. On dismissal the fragment is removed, and defaultFieldDismissed is set only
     * once the fragment is no longer added.
     */
    private void showDefaultFieldForm(final String kind) {
        if(defaultFieldDialog == null) {
            Log.d("DsoPalSyncShareProvider", "Showing default field form");
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            final LayoutInflater inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            View resourceView = inflater.inflate(R.layout.dialog_submission_default_value, null);

            final DsoCloudSubmissionDefaultFragment fragment = (DsoCloudSubmissionDefaultFragment) ((Activity) context).getFragmentManager()
                    .findFragmentById(R.id.frag_submit_default);

            fragment.setListener(defaultFieldListener);

            if(currentLog != null) {
                fragment.setLogHeader(currentLog);
                fragment.setDeviceId(currentLog.getUserDataField("bb_device_id"));
            }

            // Simple mode is used unless defaults are kept per device, matching how lookupKey
            // stores the answer.
            if(perDevice) {
                fragment.disableSimpleMode();
            } else {
                fragment.enableSimpleMode();
            }

            switch (kind) {
                case "Buddies":
                    fragment.setFieldLabel(R.string.lbl_default_value_field_buddys);
                    break;
                case "Location":
                    fragment.setFieldLabel(R.string.lbl_default_value_field_location);
                    break;
                case "Group":
                    fragment.setFieldLabel(R.string.lbl_default_value_field_gid);
                    break;
            }

            builder.setCancelable(true);
            builder.setOnCancelListener(cancelListener);
            builder.setView(resourceView);

            defaultFieldDialog = builder.show();
            defaultFieldDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    fragment.getActivity().getFragmentManager().beginTransaction()
                            .remove(fragment)
                            .commit();

                    // wait until the fragment is actually removed before allowing the next form
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (fragment.isAdded()) {
                                handler.postDelayed(this, 10);
                            } else {
                                defaultFieldDismissed = true;
                            }
                        }
                    });
                }
            });

            // Recorded after the dialog is shown; onDefaultValue reads it to choose the map.
            lookupKind = kind;
        }
    }

    /**
     * Dialog of the most recent group selection; the selection listener dismisses it on a pick.
     */
    private AlertDialog groupDialog;

    /**
     * A picked group becomes the log's dive group, and the submission goes on.
     */
    private ItemSelectionListener groupSelectionListener = new ItemSelectionListener() {
        @Override
        public void onItemSelected(CloudNode group) {
            groupDialog.dismiss();
            // Stores the picked node's size field as a decimal string, so size 42 becomes "42".
            // ruleset is still null here, so submitCurrentLog requests the organization ruleset
            // again before any upload.
            currentLog.setUserDataField("sci_group", String.format("%d", group.size));
            submitCurrentLog();
        }
    };

    /**
     * Shown when no organization ruleset covers the device. The fragment gets the client and the
     * device key, normalised like the other device lookups, so "AA:BB:CC" becomes "aabbcc".
     * Cancelling reports the cancelled reason, and dismissal removes the fragment.
     */
    private void showGroupSelection() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        final LayoutInflater inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        View resourceView = inflater.inflate(R.layout.dialog_submission_group_select, null);

        // As with the default-value form, context must be an Activity to find the fragment.
        final DsoCloudSubmissionGroupFragment fragment = (DsoCloudSubmissionGroupFragment) ((Activity) context).getFragmentManager()
                .findFragmentById(R.id.frag_submit_group);

        fragment.setLogHeader(currentLog);
        fragment.setSelectionListener(groupSelectionListener);
        fragment.setService(client);
        fragment.setDeviceKey(currentLog.getUserDataField("bb_device_id").toLowerCase().replace(":", ""));

        builder.setCancelable(true);
        builder.setOnCancelListener(cancelListener);
        builder.setView(resourceView);

        groupDialog = builder.show();
        groupDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                fragment.getActivity().getFragmentManager().beginTransaction()
                        .remove(fragment)
                        .commit();
            }
        });
    }

    /**
     * Starts a batch: it resets the tallies, then submits the first log with neither a server log
     * id nor an already-uploaded mark. With none pending, logs is nulled so reportError takes the
     * teardown path and the callback receives the no-new-logs message.
     */
    private void findFirstPending() {
        noAccessDeviceIds = new ArrayList<>();
        noAccessDeviceNames = new ArrayList<>();

        submittedCount = 0;
        groupAccessErrors = 0;
        rulesetErrors = 0;
        alreadyUploadedErrors = 0;
        otherErrors = 0;

        for (int i = 0; i < logs.length; ++i) {
            if (StreamUtil.isEmpty(logs[i].getUserDataField("dso_log_id"))
                    && StreamUtil.isEmpty(logs[i].getUserDataField("dso_already_uploaded"))) {
                currentLog = logs[i];
                logIndex = i;
                submitCurrentLog();
                return;
            }
        }

        logs = null;
        reportError(context.getString(R.string.toast_error_request_no_new_logs));
    }

    /**
     * Single exit for failures. In single mode (logs null) it tears down dialogs, clears the
     * ruleset so the next share fetches one afresh, and passes reason to onShared. In a batch it
     * hands reason to advanceToNextLog to be counted.
     */
    private void reportError(String reason) {
        Log.d("DsoPalSyncShareProvider", "    Log submission failed.");
        Log.d("DsoPalSyncShareProvider", "    Reason=\"" + reason + "\"");

        if (logs == null) {
            LoadingDialog.dismissDialog();

            if (progressDialog != null) {
                progressDialog.hide();
            }

            ruleset = null;

            if (callback != null) {
                callback.onShared(reason);
            }
        } else {
            advanceToNextLog(reason);
        }
    }

    /**
     * For an out-of-sync log. Send leads to an upload confirmation and Get to a download
     * confirmation. Each confirmation's Cancel, like cancelling this dialog, reports the cancelled
     * reason.
     */
    private void showConflictDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(R.string.dialog_conflict_title);
        builder.setMessage(R.string.dialog_conflict_message);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.dialog_conflict_button_send, uploadConflictListener);
        builder.setNegativeButton(R.string.dialog_conflict_button_get, downloadConflictListener);
        builder.setOnCancelListener(cancelListener);
        builder.show();
    }

    /**
     * Confirming here leads to rejectGet instead of an upload.
     */
    private DialogInterface.OnClickListener downloadConflictListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setTitle(R.string.dialog_conflictconfirm_title);
            builder.setMessage(R.string.dialog_conflictconfirm_download_message);
            builder.setCancelable(true);
            builder.setOnCancelListener(cancelListener);
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    rejectGet();
                }
            });
            builder.setNegativeButton(android.R.string.cancel, cancelClickListener);
            builder.show();
        }
    };

    private DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            cancelListener.onCancel(dialog);
        }
    };

    /**
     * Confirming here resubmits the local log through submitCurrentLog.
     */
    private DialogInterface.OnClickListener uploadConflictListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setTitle(R.string.dialog_conflictconfirm_title);
            builder.setMessage(R.string.dialog_conflictconfirm_upload_message);
            builder.setCancelable(true);
            builder.setOnCancelListener(cancelListener);
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    submitCurrentLog();
                }
            });
            builder.setNegativeButton(android.R.string.cancel, cancelClickListener);
            builder.show();
        }
    };

    /**
     * Runs after the log upload succeeds and receives the server's log id. It records the id,
     * marks the log stored and in sync, then picks the next step. A log with a profile gets a
     * profile upload if its aaus_incident field is true or the ruleset always requires one.
     * Otherwise a diver id lookup runs when the ruleset requires an id the log lacks. Otherwise
     * the log is finished.
     */
    private ResultCallback<String> submitLogCallback = new ResultCallback<String>() {
        @Override
        public void onResult(final String logHash) {
            Log.d("DsoPalSyncShareProvider", "Log metadata submitted, LogId=" + logHash);

            currentLog.setUserDataField("dso_log_id", logHash);
            currentLog.setActionStore();
            currentLog.setSyncState(DiveLogHeader.SyncState.Sync);

            // parseBoolean returns false for null or for anything other than "true" in any letter
            // case, so a missing field means no incident.
            boolean needsProfile = Boolean.parseBoolean(currentLog.getUserDataField("aaus_incident"));
            boolean needsId = false;

            if (ruleset != null) {
                needsProfile |= ruleset.alwaysRequiresProfile;
                needsId = ruleset.diverIdRequired;
            }

            // An id already present on the log never triggers a lookup.
            needsId &= StreamUtil.isEmpty(currentLog.getUserDataField("sci_diver_id"));

            // The non-short-circuit & evaluates both sides. When a profile is needed but absent,
            // control falls through to the id check.
            if ((currentLog.getProfile() != null ? true : false) & needsProfile) {
                Log.d("DsoPalSyncShareProvider", "    Log had incident, submitting profile");
                client.uploadProfile(currentLog, logHash, profileCallback);
            } else if (needsId) {
                String deviceId = currentLog.getUserDataField("bb_device_id");
                // Device ids are normalised before the lookup, so "AA:BB" becomes "aabb".
                deviceId = deviceId.toLowerCase().replace(":", "");
                client.lookupDiverId(deviceId, currentLog.getDiveDate(), diverIdCallback);
            } else {
                finishLog();
            }
        }

        @Override
        public void onError(String s) {
            reportError(s);
        }
    };

    /**
     * After the profile record is created, stores the server dive id, then uploads the sample
     * trail when there is at least one point. An empty profile goes straight to the same diver id
     * check as in submitLogCallback.
     */
    private ResultCallback<String> profileCallback = new ResultCallback<String>() {
        @Override
        public void onResult(final String serverDiveId) {
            Log.d("DsoPalSyncShareProvider", "    Profile creation complete.");
            currentLog.setUserDataField("dso_dive_id", serverDiveId);

            if (currentLog.getProfile().getPointCount() > 0) {
                Log.d("DsoPalSyncShareProvider", "    Submitting profile data.");
                client.uploadProfileTrail(currentLog.getProfile(), serverDiveId, dataCallback);
            } else {
                boolean addId = ruleset != null ? ruleset.diverIdRequired : false;

                addId &= StreamUtil.isEmpty(currentLog.getUserDataField("sci_diver_id"));

                if (addId) {
                    String deviceId = currentLog.getUserDataField("bb_device_id");
                    deviceId = deviceId.toLowerCase().replace(":", "");
                    client.lookupDiverId(deviceId, currentLog.getDiveDate(), diverIdCallback);
                } else {
                    finishLog();
                }
            }
        }

        @Override
        public void onError(String s) {
            reportError(s);
        }
    };

    /**
     * Runs after the trail upload. Its result is unused, and the same diver id check decides
     * between a lookup and finishLog.
     */
    private ResultCallback<String> dataCallback = new ResultCallback<String>() {
        @Override
        public void onResult(String s) {
            boolean addId = ruleset != null ? ruleset.diverIdRequired : false;

            addId &= StreamUtil.isEmpty(currentLog.getUserDataField("sci_diver_id"));

            if (addId) {
                String deviceId = currentLog.getUserDataField("bb_device_id");
                deviceId = deviceId.toLowerCase().replace(":", "");
                client.lookupDiverId(deviceId, currentLog.getDiveDate(), diverIdCallback);
            } else {
                finishLog();
            }
        }

        @Override
        public void onError(String s) {
            reportError(s);
        }
    };

    /**
     * A found id is stored on the log. A failed lookup only increments diverIdErrors and still
     * finishes the log, so in a batch that log counts as submitted and also appears in the diver
     * id row of the summary.
     */
    private ResultCallback<String> diverIdCallback = new ResultCallback<String>() {
        @Override
        public void onResult(String dzDiverId) {
            currentLog.setUserDataField("sci_diver_id", dzDiverId);
            finishLog();
        }

        @Override
        public void onError(String s) {
            diverIdErrors++;
            finishLog();
        }
    };

    /**
     * Batch step after each log. It sorts reason into a tally (null means success), then finds the
     * next pending log and posts its submission, or, with none left, shows the summary and ends
     * the batch. Cancellation and a missing ruleset abort the whole batch by nulling logs and
     * re-entering reportError, which then tears down.
     */
    private void advanceToNextLog(String reason) {
        if(reason != null) {
            // Server reasons are matched without regard to case. "no_group_access" also puts the
            // device on the skip list for the rest of the batch.
            if (reason.equalsIgnoreCase("no_group_access")) {
                Log.d("DsoPalSyncShareProvider", "    No group access fail recorded.");
                noAccessDeviceIds.add(currentLog.getUserDataField("bb_device_id"));
                noAccessDeviceNames.add(currentLog.getUserDataField("bb_device_name"));
                groupAccessErrors++;
            } else if (reason.equalsIgnoreCase("log_already_uploaded")) {
                Log.d("DsoPalSyncShareProvider", "    Marking log already uploaded.");
                // The mark keeps this log out of later batches, since findFirstPending and the
                // scan below skip marked logs.
                currentLog.setUserDataField("dso_already_uploaded", "x");
                alreadyUploadedErrors++;
            } else if(reason.equalsIgnoreCase(context.getString(R.string.toast_error_request_cancelled))) {
                ++otherErrors;
                logs = null;
                reportError(reason);
                return;
            } else if(reason.equalsIgnoreCase(context.getString(R.string.toast_error_no_ruleset))) {
                groupAccessErrors++;
                logs = null;
                reportError(reason);
                return;
            } else if (reason.startsWith("Missing")) {
                rulesetErrors++;
            } else if (reason.startsWith("Skipped")) {
                rulesetErrors++;
            } else {
                otherErrors++;
            }
        } else {
            submittedCount++;
        }

        currentLog = null;
        logIndex++;

        Log.d("DsoPalSyncShareProvider", "Continuing to next log.");

        // The loop breaks on a usable log before incrementing, so logIndex then points at that
        // log, while logs from a no-access device are counted and skipped. Example: with logs 0 to
        // 4, log 2 just handled, log 3 from a no-access device and log 4 pending, the scan ends
        // with logIndex 4 and the progress shows 5 of 5.
        while (currentLog == null && logIndex < logs.length) {
            if (StreamUtil.isEmpty(logs[logIndex].getUserDataField("dso_log_id"))
                    && StreamUtil.isEmpty(logs[logIndex].getUserDataField("dso_already_uploaded"))) {
                currentLog = logs[logIndex];

                String bluetoothId = currentLog.getUserDataField("bb_device_id");

                if (!noAccessDeviceIds.contains(bluetoothId)) {
                    Log.d("DsoPalSyncShareProvider", "    Found next log.");
                    break;
                } else {
                    Log.d("DsoPalSyncShareProvider", "    Ignoring log due to buddy MAC address no access.");
                    groupAccessErrors++;
                    currentLog = null;
                }
            }

            ++logIndex;
        }

        if (currentLog != null) {
            Log.d("DsoPalSyncShareProvider", "    Submitting next log.");

            // The progress error count leaves out diverIdErrors.
            int errors;
            errors = alreadyUploadedErrors;
            errors += rulesetErrors;
            errors += groupAccessErrors;
            errors += otherErrors;

            updateProgress(logIndex + 1, logs.length, errors);

            // Posted rather than called directly, so the current network callback returns before
            // the next upload starts.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    submitCurrentLog();
                }
            });
        } else {
            Log.d("DsoPalSyncShareProvider", "    No logs found, ending submissions.");
            Log.d("DsoPalSyncShareProvider", "    " + submittedCount + " were submitted.");

            // Without a progress dialog, the loading dialog is dismissed instead.
            if (progressDialog != null) {
                progressDialog.hide();
            } else {
                LoadingDialog.dismissDialog();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            final LayoutInflater inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            View resourceView = inflater.inflate(R.layout.dialog_submission_batch_done, null);

            builder.setView(resourceView);

            final TextView countView = (TextView) resourceView.findViewById(R.id.label_log_submission_count);
            TextView alreadyUploadedErrorView = (TextView) resourceView.findViewById(R.id.label_log_submission_errors_already);
            TextView rulesetErrorView = (TextView) resourceView.findViewById(R.id.label_log_submission_errors_ruleset);
            TextView groupAccessErrorView = (TextView) resourceView.findViewById(R.id.label_log_submission_errors_group);
            TextView diverIdErrorView = (TextView) resourceView.findViewById(R.id.label_log_submission_errors_diver_id);
            TextView otherErrorView = (TextView) resourceView.findViewById(R.id.label_log_submission_errors_other);

            countView.setText(String.format(context.getString(R.string.dialog_multisubmit_done_count), submittedCount));

            // Rows with a zero count are hidden, so the summary lists only the categories that
            // occurred.
            if (alreadyUploadedErrors <= 0) {
                alreadyUploadedErrorView.setVisibility(View.GONE);
            } else {
                alreadyUploadedErrorView.setText(String.format(
                        context.getString(R.string.dialog_multisubmit_errors_already),
                        alreadyUploadedErrors));
            }

            if (rulesetErrors <= 0) {
                rulesetErrorView.setVisibility(View.GONE);
            } else {
                rulesetErrorView.setText(String.format(
                        context.getString(R.string.dialog_multisubmit_errors_ruleset),
                        rulesetErrors));
            }

            if (groupAccessErrors <= 0) {
                groupAccessErrorView.setVisibility(View.GONE);
            } else {
                groupAccessErrorView.setText(String.format(
                        context.getString(R.string.dialog_multisubmit_errors_group_access),
                        groupAccessErrors));
            }

            if (diverIdErrors <= 0) {
                diverIdErrorView.setVisibility(View.GONE);
            } else {
                diverIdErrorView.setText(String.format(
                        context.getString(R.string.dialog_multisubmit_errors_no_diver_id),
                        diverIdErrors));
            }

            if (otherErrors <= 0) {
                otherErrorView.setVisibility(View.GONE);
            } else {
                otherErrorView.setText(String.format(
                        context.getString(R.string.dialog_multisubmit_errors_other),
                        otherErrors));
            }

            builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Joins the names with ", ". For ["A", "B"], the first pass turns null into ""
                    // and appends "A", and the second pass gives "A, B".
                    if (noAccessDeviceNames.size() > 0) {
                        String noGroupNames = null;
                        for (int i = 0; i < noAccessDeviceNames.size(); i++) {
                            noGroupNames = (noGroupNames != null ? noGroupNames.concat(", ") : "");
                            noGroupNames = noGroupNames.concat(noAccessDeviceNames.get(i));
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setNegativeButton(android.R.string.ok, null);
                        builder.setMessage(String.format(context.getString(R.string.dialog_multisubmit_nogroupaccess_message), noGroupNames));
                        builder.show();
                    }
                }
            });

            builder.show();

            // Nulling logs makes finishLog take the teardown path, clearing the ruleset and
            // calling the callback's onCancelled.
            logs = null;
            finishLog();
        }
    }

    @Override
    public void setContext(Context c) {
        context = c;
    }

    @Override
    public void setCallback(ShareCallback cb) {
        callback = cb;
    }

    /**
     * Entry point for one log; a null log is ignored without any callback.
     */
    @Override
    public void share(DiveLogHeader logToShare) {
        currentLog = logToShare;

        if (currentLog != null) {
            checkSyncStatus();
        }
    }

    private void rejectGet() {
        if (client != null) {
            reportError("GET not yet implemented");
        }
    }

    /**
     * Key for the defaults maps: the raw device id when perDevice is true, else "*" so that one
     * value serves every device.
     */
    private String lookupKey() {
        return perDevice ? currentLog.getUserDataField("bb_device_id") : "*";
    }

    /**
     * Core step for each log. Without a ruleset it fetches one for the log's normalised device id
     * and returns, and rulesetCallback re-enters here. With a ruleset it checks buddies, group and
     * location unless skipDefaults is set. Saved defaults fill the gaps or open a form and return;
     * otherwise the missing names are collected, for example "Missing required field: Dive
     * Buddy(s), Location Name". A complete log is uploaded with submitLogCallback.
     */
    private void submitCurrentLog() {
        if (ruleset == null) {
            String computerId = currentLog.getUserDataField("bb_device_id");
            computerId = computerId.toLowerCase().replace(":", "");
            client.getOrganizationRuleset(computerId, rulesetCallback);
        } else if (currentLog != null && currentLog.getUserData() != null) {
            boolean missingFields = false;
            String shortMissingFields = "";
            DiveLogUserData data = currentLog.getUserData();

            if(!skipDefaults) {
                //check for buddies
                if (ruleset != null && ruleset.diveBuddiesRequired && StreamUtil.isEmpty(data.getDiveBuddy())) {
                    if (useSavedDefaults) {
                        String defaultValue = buddyDefaults.get(lookupKey());
                        if (StreamUtil.isEmpty(defaultValue)) {
                            showDefaultFieldForm("Buddies");
                            return;
                        } else {
                            currentLog.getUserData().setDiveBuddy(defaultValue);
                        }
                    } else {
                        shortMissingFields += "Dive Buddy(s)";
                        missingFields = true;
                    }
                }

                if (ruleset != null && ruleset.diveGroupRequired && StreamUtil.isEmpty(currentLog.getUserDataField("sci_group"))) {
                    if (useSavedDefaults) {
                        String defaultValue = groupDefaults.get(lookupKey());
                        if (StreamUtil.isEmpty(defaultValue)) {
                            showDefaultFieldForm("Group");
                            return;
                        } else {
                            currentLog.setUserDataField("sci_group", defaultValue);
                        }
                    } else {
                        if (shortMissingFields.length() > 0) {
                            shortMissingFields += ", ";
                        }
                        shortMissingFields += "Dive Group ID";
                        missingFields = true;
                    }
                }

                if (ruleset != null && ruleset.locationRequired && StreamUtil.isEmpty(currentLog.getSiteName())) {
                    if (useSavedDefaults) {
                        String defaultValue = locationDefaults.get(lookupKey());
                        if (StreamUtil.isEmpty(defaultValue)) {
                            showDefaultFieldForm("Location");
                            return;
                        } else {
                            // The location default is written as a user data field under this key,
                            // not through a site-name setter.
                            currentLog.setUserDataField("DiveLogHeader.simple_site_name", defaultValue);
                        }
                    } else {
                        if (shortMissingFields.length() > 0) {
                            shortMissingFields += ", ";
                        }
                        shortMissingFields += "Location Name";
                        missingFields = true;
                    }
                }
            }

            if(!missingFields) {
                client.uploadLog(currentLog, ruleset, submitLogCallback);

                // The loading spinner is only for single shares; batches show the progress dialog
                // instead.
                if(logs == null && !LoadingDialog.isShowing()) {
                    LoadingDialog.show(context);
                }
            } else {
                reportError("Missing required field: " + shortMissingFields);
            }
        } else {
            // A log without user data fails with this fixed reason.
            reportError("Missing user data.");
        }
    }

    /**
     * Success exit, mirroring reportError. Single mode tears down and notifies the callback
     * through onCancelled, while a batch counts a success and advances.
     */
    private void finishLog() {
        Log.d("DsoPalSyncShareProvider", "    Log submission succeeded.");

        if (logs == null) {
            LoadingDialog.dismissDialog();

            if (progressDialog != null) {
                progressDialog.hide();
            }

            ruleset = null;

            if (callback != null) {
                callback.onCancelled();
            }
        } else {
            advanceToNextLog(null);
        }
    }

    /**
     * Read by submitCurrentLog at every required-field gap, so changing it during a batch affects
     * only later checks.
     */
    public void setUseSavedDefaults(boolean use) {
        useSavedDefaults = use;
    }

    /**
     * Starts a batch over toUpload and shows the progress dialog before the first pending log is
     * found. A null or empty array starts nothing and notifies no one.
     */
    public void submitBatch(DiveLogHeader[] toUpload) {
        logs = toUpload;

        if (logs != null && logs.length > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            final LayoutInflater inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            View resourceView = inflater.inflate(R.layout.dialog_submission_batch_progress, null);
            builder.setView(resourceView);

            progressDialog = builder.create();
            progressDialog.show();

            // Shows 1 of n even when the first pending log lies later in the array; the next
            // advance shows its real position.
            updateProgress(1, logs.length, 0);

            findFirstPending();
        }
    }
}
