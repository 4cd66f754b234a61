/*
 * Runs a log download from a connected device and shows its progress. When connected, the user
 * picks all logs, logs since the connection's last log timestamp, or a date range; each choice
 * builds a fresh downloader in a static field that outlives the fragment, and this fragment
 * listens to it. onLogsListed either shows a selectable list (download-new on current firmware) or
 * queues every listed item, then onLogReceived works through the queue one item at a time, while a
 * five-second poller checks for timeouts. finishDownload saves the logs and then either starts a
 * diagnostic run or reports completion.
 */
package com.galrelin.common.bluebuddyapp.download;

import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galrelin.common.bluebuddy.adapters.LogResultAdapter;
import com.galrelin.common.bluebuddy.communication.BasicBuddyCommManager.ConnectionState;
import com.galrelin.common.bluebuddy.communication.DeviceListener;
import com.galrelin.common.bluebuddy.communication.bluebuddy.BuddyCommsService;
import com.galrelin.common.bluebuddy.communication.bluebuddy.BuddyCommsService.DownloadListener;
import com.galrelin.common.bluebuddy.communication.bluebuddy.DiagnosticRunner;
import com.galrelin.common.bluebuddy.model.Reading;
import com.galrelin.common.bluebuddy.model.StatusReport;
import com.galrelin.common.bluebuddyapp.AppPreferences;
import com.galrelin.common.bluebuddyapp.AppResources.IdResources;
import com.galrelin.common.bluebuddyapp.AppResources.LayoutResources;
import com.galrelin.common.bluebuddyapp.AppResources.StringResources;
import com.galrelin.common.bluebuddyapp.activities.BlueBuddyMainActivity;
import com.galrelin.common.bluebuddyapp.log.BlueBuddyLogData;
import com.galrelin.common.bluebuddyapp.log.LocalDiveLogStore;
import com.galrelin.common.bluebuddyapp.logdownload.BlueBuddyLogDownloader;
import com.galrelin.common.bluebuddyapp.logdownload.BlueBuddyLogDownloader.LogDownloadListener;
import com.galrelin.common.util.ActivityUtil;
import com.galrelin.common.util.DateTime;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Serves as the listener for both the connection's download events and the static downloader's log
 * events, so it must be registered with each and cleared from each in onDetach.
 */
public class DownloadFragment extends BaseDownloadFragment implements
        DownloadListener, DeviceListener,
        LogDownloadListener {

    /**
     * Created in onCreate on the UI thread, so the one-second start delay and the five-second
     * poller both run on that thread.
     */
    protected Handler handler;
    /**
     * May be null; onCreateView then inflates the disconnected layout instead.
     */
    protected BuddyCommsService connection;

    /**
     * Set only when onLogReceived finds the queue exhausted; isFinished returns it.
     */
    protected boolean downloadComplete;

    /** Owns resources across lifecycles */
    protected static BlueBuddyLogDownloader logDownloader = null;

    /**
     * In the disconnected layout these widget fields are set to null, which is why prepareDownload
     * and onLogsListed check some of them.
     */
    protected Button downloadAllButton;
    protected Button downloadRangeButton;
    protected Button downloadNewButton;
    protected Button getLogsButton;
    protected TextView logProgressText;
    protected TextView totalProgressText;
    protected TextView instructionsText;
    protected ProgressBar logProgressBar;
    protected ProgressBar totalProgressBar;

    protected ListView logList;
    protected LogResultAdapter logAdapter;

    protected Button dateFromButton;
    protected Button dateToButton;
    protected View dateFromLayout;
    protected View dateToLayout;

    /** 1 = all logs, 2 = new logs, 3 = date range */
    protected int downloadMode;

    /** Download indexing */
    protected int logProgress;
    /**
     * Reset to zero in onCreate.
     */
    protected int startIndex;
    /**
     * Index of the next entry in downloadItems; reset by onLogsListed and post-incremented by
     * onLogReceived.
     */
    protected int currentItem;
    /**
     * Sample count of the log being fetched, taken from the item's limitValue or, after
     * recreation, from the downloader; it is the per-log bar's maximum.
     */
    protected int logTotal;

    /**
     * Null until the range button is first pressed; the date pickers read these fields and are
     * only reachable after that press.
     */
    protected DateTime dateFrom;
    protected DateTime dateTo;

    /**
     * The queue of logs still to fetch; stays null while the user is choosing from the list, and
     * onLogReceived treats null as an empty queue.
     */
    protected StatusReport[] downloadItems;
    /**
     * Length of the queue, used as the total bar's maximum.
     */
    protected int itemCount;

    protected DiagnosticRunner diagnosticTask = null;

    /**
     * Builds a downloader bound to the current connection; prepareDownload calls it for every new
     * run, so a subclass can override it to supply another downloader.
     */
    protected BlueBuddyLogDownloader createLogDownloader() {
        return new BlueBuddyLogDownloader(connection);
    }

    protected OnClickListener openLogsClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent mainIntent = new Intent(getActivity(),
                    BlueBuddyMainActivity.class);
            startActivity(mainIntent);
        }
    };

    /**
     * prepareDownload must come first so startDownload goes to the new downloader with this
     * fragment as listener; mode 1 makes onLogsListed queue every listed log.
     */
    protected OnClickListener downloadAllClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            prepareDownload();
            logDownloader.startDownload();
            downloadMode = 1;
        }
    };

    /**
     * Mode 2 lets onLogsListed offer a selection list instead of fetching everything, when the
     * firmware is current.
     */
    protected OnClickListener downloadNewClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            prepareDownload();
            logDownloader.startDownloadSince(connection.getLastLogTimestamp());
            downloadMode = 2;
        }
    };

    /**
     * Works in two presses: while the download-all button is still visible, the first press fills
     * in a default range and shows the date pickers; the next press starts the range download.
     */
    protected OnClickListener downloadRangeClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (downloadAllButton.getVisibility() == View.VISIBLE) {
                // Default range runs from one month ago at 00:00 to today at 23:59, for example 15
                // Feb 00:00 to 15 Mar 23:59 when pressed on 15 Mar, so both end days are covered
                // in full.
                dateTo = new DateTime();
                dateFrom = new DateTime();
                dateFrom.addToField(Calendar.MONTH, -1);
                dateTo.setField(Calendar.HOUR_OF_DAY, 23);
                dateTo.setField(Calendar.MINUTE, 59);

                dateFrom.setField(Calendar.HOUR_OF_DAY, 0);
                dateFrom.setField(Calendar.MINUTE, 0);

                // Hiding download-all here is what routes the next press to the else branch.
                downloadNewButton.setVisibility(View.GONE);
                downloadAllButton.setVisibility(View.GONE);

                dateFromLayout.setVisibility(View.VISIBLE);
                dateToLayout.setVisibility(View.VISIBLE);

                // Dates are shown in the locale's long date style, matching the text set by the
                // date picker listeners.
                SimpleDateFormat format = DateTime
                        .copyFormat((SimpleDateFormat) SimpleDateFormat
                                .getDateInstance(SimpleDateFormat.LONG));
                dateFromButton.setText(format.format(dateFrom.toDate()));
                dateToButton.setText(format.format(dateTo.toDate()));
            } else {
                prepareDownload();
                logDownloader.startDownloadRange(dateFrom, dateTo);
                downloadMode = 3;
                // The range is fixed once the download starts, so the pickers are disabled.
                dateFromButton.setEnabled(false);
                dateToButton.setEnabled(false);
            }
        }
    };

    /**
     * Turns the user's selection into the queue; onLogsListed has already reset currentItem to 0,
     * so fetching starts at the first selected log.
     */
    protected OnClickListener getLogsClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            downloadItems = logAdapter.getSelectedLogs();
            itemCount = downloadItems.length;

            logList.setVisibility(View.GONE);
            getLogsButton.setVisibility(View.GONE);

            logProgressText.setVisibility(View.VISIBLE);
            totalProgressText.setVisibility(View.VISIBLE);

            logProgressBar.setVisibility(View.VISIBLE);
            totalProgressBar.setVisibility(View.VISIBLE);

            // One step per selected log; onLogReceived sets the bar's progress to the 1-based
            // position of the log being fetched.
            totalProgressBar.setMax(itemCount);

            // This will start the first download
            onLogReceived(null);

            // Needed again because onLogsListed let the screen turn off while the list was shown.
            ActivityUtil.keepScreenOn(getActivity());
        }

    };

    /** Checks the running download for timeouts every 5 seconds */
    protected Runnable progressPoller = new Runnable() {
        // Reposts itself only while a downloader exists and is fetching samples, so it stops on
        // its own once fetching ends; onLogReceived also removes it each time a log arrives.
        @Override
        public void run() {
            if (logDownloader != null
                    && logDownloader.isDownloadingSamples()) {
                logDownloader.checkLogTimeout();
                handler.postDelayed(this, 5000L);
            }
        }
    };

    /**
     * The currentItem parameter hides the field of the same name, so this method changes only the
     * widgets, never the queue position.
     */
    @Override
    public void onProgress(int totalLogs, int currentItem, int progress) {
        // On the first item the total bar becomes determinate, with the third argument as its
        // maximum, and the per-log bar goes indeterminate.
        if (currentItem == 1) {
            logProgressText.setVisibility(View.VISIBLE);
            logProgressBar.setVisibility(View.VISIBLE);

            totalProgressBar.setIndeterminate(false);
            totalProgressBar.setMax(progress);

            logProgressText
                    .setText(StringResources.lbl_progress_log_header);
            logProgressBar.setIndeterminate(true);
        }

        totalProgressText.setText(String.format(
                getString(StringResources.lbl_progress_total), totalLogs,
                currentItem, progress));
        totalProgressBar.setProgress(currentItem);
    }

    /**
     * Updates that report no items read are ignored, so the total bar stays indeterminate until
     * the first item arrives.
     */
    @Override
    public void onPhaseProgress(int itemsRead, int progress, int max) {
        if (itemsRead > 0) {
            if (totalProgressBar.isIndeterminate()) {
                totalProgressBar.setIndeterminate(false);
            }
            totalProgressBar.setMax(max);
            totalProgressBar.setProgress(progress);
        }
    }

    /**
     * Advances the per-log counter only when the downloader reports isSampleSkipped; with logTotal
     * 40, twelve such readings put the bar at 12 of 40.
     */
    @Override
    public void onReading(Reading item) {
        if (logDownloader.isSampleSkipped()) {
            logProgress++;

            logProgressText.setText(String.format(
                    getString(StringResources.lbl_progress_log), logProgress,
                    logTotal));
            logProgressBar.setProgress(logProgress);
        }
    }

    @Override
    public boolean isFinished() {
        return downloadComplete;
    }

    /**
     * Registers for download events before any view exists; view-dependent work waits for
     * onCreateView.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        connection = BuddyCommsService.getInstance();
        if (connection != null) {
            connection.registerDownloadListener(this);
        }
        handler = new Handler();
        downloadComplete = false;
        startIndex = 0;
    }

    /**
     * Picks the full layout only when the connection is in the Connected state; otherwise it shows
     * the disconnected layout and nulls the widget fields.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle icicle) {
        if (connection != null
                && connection.getConnectionState() == ConnectionState.Connected) {

            rootView = inflater.inflate(LayoutResources.fragment_download,
                    container, false);

            logProgressText = (TextView) rootView
                    .findViewById(IdResources.lbl_progress_log);
            totalProgressText = (TextView) rootView
                    .findViewById(IdResources.lbl_progress_total);
            instructionsText = (TextView) rootView
                    .findViewById(IdResources.lbl_instructions);

            logProgressBar = (ProgressBar) rootView.findViewById(IdResources.pgb_log);
            totalProgressBar = (ProgressBar) rootView.findViewById(IdResources.pgb_total);

            downloadAllButton = (Button) rootView
                    .findViewById(IdResources.btn_download_all);
            downloadNewButton = (Button) rootView
                    .findViewById(IdResources.btn_download_new);
            downloadRangeButton = (Button) rootView
                    .findViewById(IdResources.btn_download_range);
            getLogsButton = (Button) rootView.findViewById(IdResources.btn_get);
            // With outdated firmware only download-new stays visible, and onLogsListed then skips
            // the selection list.
            if (connection.isFirmwareOutdated()) {
                downloadAllButton.setVisibility(View.GONE);
                downloadRangeButton.setVisibility(View.GONE);
            }

            dateFromButton = (Button) rootView.findViewById(IdResources.btn_date_from);
            dateToButton = (Button) rootView.findViewById(IdResources.btn_date_to);

            dateFromLayout = rootView.findViewById(IdResources.layout_date_from);
            dateToLayout = rootView.findViewById(IdResources.layout_date_to);

            logList = (ListView) rootView.findViewById(IdResources.list_logs);

            // Start state: progress, date and list widgets are hidden, leaving the mode buttons
            // and instructions.
            logProgressText.setVisibility(View.GONE);
            totalProgressText.setVisibility(View.GONE);

            logProgressBar.setVisibility(View.GONE);
            totalProgressBar.setVisibility(View.GONE);

            dateFromLayout.setVisibility(View.GONE);
            dateToLayout.setVisibility(View.GONE);

            getLogsButton.setVisibility(View.GONE);
            logList.setVisibility(View.GONE);

            downloadAllButton.setOnClickListener(downloadAllClick);
            downloadNewButton.setOnClickListener(downloadNewClick);
            downloadRangeButton.setOnClickListener(downloadRangeClick);
            getLogsButton.setOnClickListener(getLogsClick);

            dateFromButton.setOnClickListener(dateFromPicker);
            dateToButton.setOnClickListener(dateToPicker);

            // The static downloader survives recreation, so the new fragment re-attaches as its
            // listener to receive the remaining callbacks.
            if (logDownloader != null) {
                // Recreate was called while download was running
                logDownloader.setListener(this);
                if (logDownloader.isDownloadingSamples()) {
                    logProgressText.setVisibility(View.VISIBLE);
                    totalProgressText.setVisibility(View.VISIBLE);

                    logProgressBar.setVisibility(View.VISIBLE);
                    totalProgressBar.setVisibility(View.VISIBLE);

                    // The queue fields belong to each fragment instance, so only the downloader's
                    // own sample counts can be restored; the total bar is therefore left
                    // indeterminate.
                    logTotal = logDownloader.getSampleCount();
                    logProgress = logDownloader.getSamplesRead();

                    logProgressBar.setMax(logTotal);
                    totalProgressBar.setIndeterminate(true);

                    logProgressText.setText(String.format(
                            getString(StringResources.lbl_progress_log),
                            logProgress, logTotal));
                    totalProgressText
                            .setText(StringResources.lbl_progress_total_indeterminate);

                    // Checks once at once, then hands over to the five-second poller.
                    logDownloader.checkLogTimeout();
                    handler.postDelayed(progressPoller, 5000L);
                }
            }
        } else {
            rootView = inflater.inflate(
                    LayoutResources.fragment_download_disconnected, container,
                    false);
            logProgressText = null;
            totalProgressText = null;
            instructionsText = null;
            logProgressBar = null;
            totalProgressBar = null;
            downloadAllButton = null;
            downloadRangeButton = null;
            downloadNewButton = null;
            getLogsButton = null;
            logList = null;

            bindConnectionInfo();
        }

        return rootView;
    }

    @Override
    public void onDetach() {
        // Downloads keep the screen on, so it is released here whatever state the download is in.
        ActivityUtil.allowScreenOff(getActivity());

        // Once detached, don't bother reporting results.
        if (logDownloader != null) {
            // Clearing the listener stops callbacks from reaching views that are going away.
            logDownloader.setListener(null);

            // If downloader is finished running, flush the logs
            if (!logDownloader.isDownloadingSamples()) {
                // An idle downloader's logs are saved and the static reference dropped; a busy one
                // is kept so a recreated fragment can re-attach to it.
                logDownloader.saveLogs(getActivity());
                logDownloader = null;
                LocalDiveLogStore.getInstance().openStore(getActivity());
            }
        }
        if (connection != null) {
            // Matches the registration made in onCreate.
            connection.unregisterDownloadListener(this);
        }

        super.onDetach();
    }

    /**
     * Only the mode buttons call this, and they exist only in the connected layout, so the
     * progress widgets used here are not null.
     */
    protected void prepareDownload() {
        if (logDownloader != null) {
            // Saves whatever an earlier downloader collected before the static field is
            // overwritten with a new one.
            logDownloader.saveLogs(getActivity());
        }
        logDownloader = createLogDownloader();
        logDownloader.setListener(this);

        totalProgressText.setVisibility(View.VISIBLE);
        totalProgressBar.setVisibility(View.VISIBLE);
        logProgressText
                .setText(StringResources.lbl_progress_log_header);
        totalProgressText
                .setText(StringResources.lbl_progress_total_count);
        logProgressBar.setIndeterminate(true);
        totalProgressBar.setIndeterminate(true);

        if (downloadNewButton != null) {
            downloadNewButton.setEnabled(false);
            downloadNewButton.setVisibility(View.GONE);
        }
        if (downloadAllButton != null) {
            downloadAllButton.setEnabled(false);
            downloadAllButton.setVisibility(View.GONE);
        }
        if (downloadRangeButton != null) {
            downloadRangeButton.setEnabled(false);
            downloadRangeButton.setVisibility(View.GONE);
        }
        if (instructionsText != null) {
            instructionsText.setVisibility(View.GONE);
        }
        ActivityUtil.keepScreenOn(getActivity());
    }

    @Override
    public void onConfig(int firstItem, int lastItem, int totalItems) {

    }

    /**
     * Expects logDownloader to be set; it saves the logs, then releases the downloader.
     */
    protected void finishDownload() {
        logDownloader.saveLogs(getActivity());
        logDownloader = null;
        // With outdated firmware a diagnostic run follows the download, shown with an
        // indeterminate bar, and this fragment is registered for its callbacks.
        if (connection.isFirmwareOutdated()) {
            totalProgressText.setVisibility(View.VISIBLE);
            totalProgressBar.setVisibility(View.VISIBLE);

            totalProgressText
                    .setText(StringResources.dialog_diagnostic_title);
            totalProgressBar.setIndeterminate(true);

            diagnosticTask = new DiagnosticRunner();
            diagnosticTask.registerDiagnosticListener(this);
            diagnosticTask.start();
        } else {
            // On current firmware the run ends here: both bars are shown full, the screen may turn
            // off, and the connection is dropped if the auto-disconnect preference is set.
            totalProgressText.setVisibility(View.VISIBLE);
            totalProgressBar.setVisibility(View.VISIBLE);

            totalProgressText
                    .setText(StringResources.toast_download_complete);
            totalProgressBar.setIndeterminate(false);
            totalProgressBar.setProgress(logProgressBar.getMax());
            ActivityUtil.allowScreenOff(getActivity());
            if (AppPreferences.isAutoDisconnect(getActivity())) {
                connection.disconnect();
            }
        }
    }

    /**
     * Seeds the dialog with dateFrom's year, month and day; Calendar's zero-based month matches
     * what DatePickerDialog expects.
     */
    private OnClickListener dateFromPicker = new OnClickListener() {
        @Override
        public void onClick(View v) {
            DatePickerDialog dialog = new DatePickerDialog(getActivity(),
                    dateFromSetListener, dateFrom.getField(Calendar.YEAR),
                    dateFrom.getField(Calendar.MONTH),
                    dateFrom.getField(Calendar.DATE));

            dialog.show();
        }
    };

    /**
     * Same as the from picker but for dateTo and its listener.
     */
    private OnClickListener dateToPicker = new OnClickListener() {
        @Override
        public void onClick(View v) {
            DatePickerDialog dialog = new DatePickerDialog(getActivity(),
                    dateToSetListener, dateTo.getField(Calendar.YEAR),
                    dateTo.getField(Calendar.MONTH),
                    dateTo.getField(Calendar.DATE));

            dialog.show();
        }
    };

    /**
     * Only the date fields change, so the 00:00 set by the range button stays; picking 3 June
     * gives 3 June 00:00.
     */
    private OnDateSetListener dateFromSetListener = new OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                int dayOfMonth) {
            dateFrom.setField(Calendar.YEAR, year);
            dateFrom.setField(Calendar.MONTH, monthOfYear);
            dateFrom.setField(Calendar.DATE, dayOfMonth);

            SimpleDateFormat format = DateTime
                    .copyFormat((SimpleDateFormat) SimpleDateFormat
                            .getDateInstance(SimpleDateFormat.LONG));
            dateFromButton.setText(format.format(dateFrom.toDate()));
        }
    };

    /**
     * Likewise keeps 23:59, so the chosen end day is included in full.
     */
    private OnDateSetListener dateToSetListener = new OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker aView, int year, int monthOfYear,
                int dayOfMonth) {
            dateTo.setField(Calendar.YEAR, year);
            dateTo.setField(Calendar.MONTH, monthOfYear);
            dateTo.setField(Calendar.DATE, dayOfMonth);

            SimpleDateFormat format = DateTime
                    .copyFormat((SimpleDateFormat) SimpleDateFormat
                            .getDateInstance(SimpleDateFormat.LONG));
            dateToButton.setText(format.format(dateTo.toDate()));
        }
    };

    /**
     * Called by the downloader after each log and directly with null to begin; each call either
     * starts the next queued item or ends the run.
     */
    @Override
    public void onLogReceived(BlueBuddyLogData log) {
        // Drops any pending poll so that polling for the previous item stops; the delayed start
        // below schedules a new one.
        handler.removeCallbacks(progressPoller);

        // Null counts as an empty queue, so an empty or finished queue both take the completion
        // path.
        if (downloadItems == null || currentItem >= downloadItems.length) {
            Toast complete = Toast.makeText(getActivity(),
                    getActivity().getString(StringResources.toast_download_complete),
                    Toast.LENGTH_LONG);
            complete.setGravity(Gravity.CENTER, 0, 0);
            complete.show();

            logProgressText.setVisibility(View.INVISIBLE);

            logProgressBar.setVisibility(View.INVISIBLE);

            if (logList != null) {
                logList.setVisibility(View.GONE);
            }

            // Set before finishDownload so isFinished reports true from then on.
            downloadComplete = true;
            finishDownload();

            // The store is reopened only after finishDownload has saved the logs.
            LocalDiveLogStore.getInstance().openStore(getActivity());
        } else {
            // currentItem is advanced before the text is built, so it shows a 1-based position:
            // with three items, the first call moves 0 to 1 and shows item 1 of 3.
            final StatusReport item = downloadItems[currentItem++];
            totalProgressBar.setProgress(currentItem);
            totalProgressText.setText(String.format(
                    getString(StringResources.lbl_progress_total), item.startValue,
                    currentItem, downloadItems.length));
            // The per-log counter restarts at zero, and logTotal comes from the item's limitValue.
            logTotal = item.limitValue;
            logProgress = 0;
            // Start downloading the next log after a short delay
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    logProgressBar.setIndeterminate(false);
                    logProgressBar.setMax(logTotal);
                    // The downloader may have been released during the delay, for example by
                    // onDetach.
                    if (logDownloader != null) {
                        logDownloader.downloadLog(item);
                    }
                    handler.postDelayed(progressPoller, 5000L);
                }
            }, 1000L);
        }
    }

    /**
     * Marks the run complete, lets the screen turn off, and disconnects if the auto-disconnect
     * preference is set.
     */
    @Override
    public void onFinished(boolean result) {
        totalProgressText
                .setText(StringResources.toast_download_complete);
        totalProgressBar.setHasTransientState(false);
        ActivityUtil.allowScreenOff(getActivity());

        if (AppPreferences.isAutoDisconnect(getActivity())) {
            connection.disconnect();
        }
    }

    @Override
    public void onStatusReport(StatusReport item) {
        // Currently ignored
    }

    /**
     * Resets the queue position for a new run and hides the date pickers now that the range has
     * been used.
     */
    @Override
    public void onLogsListed(StatusReport[] items) {
        downloadItems = null;
        currentItem = 0;
        dateFromLayout.setVisibility(View.GONE);
        dateToLayout.setVisibility(View.GONE);

        // Null and empty lists are treated alike: a toast, then finishDownload.
        if (items == null || items.length == 0) {
            Toast.makeText(getActivity(), StringResources.toast_download_no_new,
                    Toast.LENGTH_LONG).show();
            logProgressBar.setVisibility(View.INVISIBLE);
            logProgressText.setVisibility(View.INVISIBLE);
            finishDownload();
            ActivityUtil.allowScreenOff(getActivity());
        } else {
            // The selection list is shown only for download-new on current firmware when the list
            // view exists; fetching then waits for the get button.
            if (!connection.isFirmwareOutdated() && logList != null
                    && downloadMode == 2) {
                // The array is copied into a list for the adapter.
                List<StatusReport> logItems = new ArrayList<StatusReport>();
                for (int i = 0; i < items.length; i++) {
                    logItems.add(items[i]);
                }
                logAdapter = new LogResultAdapter(getActivity(),
                        android.R.layout.simple_list_item_multiple_choice,
                        LayoutResources.list_logresult, logItems);
                logList.setAdapter(logAdapter);
                logAdapter.setListView(logList);

                logProgressBar.setVisibility(View.GONE);
                totalProgressBar.setVisibility(View.GONE);

                logProgressText.setVisibility(View.GONE);
                totalProgressText.setVisibility(View.GONE);

                logList.setVisibility(View.VISIBLE);
                getLogsButton.setVisibility(View.VISIBLE);

                // No need to keep the screen on while the user selects logs
                ActivityUtil.allowScreenOff(getActivity());
            } else {
                // All other cases queue every listed item and start fetching at once.
                downloadItems = items;
                itemCount = downloadItems.length;

                logProgressText.setVisibility(View.VISIBLE);
                totalProgressText.setVisibility(View.VISIBLE);

                logProgressBar.setVisibility(View.VISIBLE);
                totalProgressBar.setVisibility(View.VISIBLE);

                totalProgressBar.setMax(itemCount);

                // This will start the first download
                onLogReceived(null);
            }
        }
    }
}
