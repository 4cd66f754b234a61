package com.galrelin.common.divelog.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;

import com.galrelin.common.divelog.AppResources;
import com.galrelin.common.divelog.local.DiveLogStore;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.util.ActivityUtil;
import com.galrelin.common.util.DateTime;

import java.util.Calendar;

/**
 * A dialog with options for deleting dive logs.
 */
public class DiveLogDeleteDialog {

    private Context context;
    private DiveLogStore logStore;

    private DateTime startDate;
    private DateTime endDate;
    /**
     * Index of the chosen entry in dialog_delete_options: 0 all, 1 date range, 2 synced, 3 local.
     * The switches below depend on this order.
     */
    private int selectedOption;

    // listener for when the user chooses a delete option
    private DialogInterface.OnClickListener optionListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {

            selectedOption = which;
            // Every option except the date range goes straight to confirmation.
            switch (selectedOption) {
                case 0: // Entire Log
                case 2: // Synced Logs
                case 3: // Local Logs
                    showConfirm();
                    break;
                case 1: // Date Range
                    showDateRangePicker();
                    break;
                default:
                    break;
            }
        }
    };

    // listener for when the user confirms the dialog
    private DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {

            // Runs the action for the option remembered by optionListener.
            switch (selectedOption) {
                case 0: // Entire Log
                    deleteAll();
                    break;
                case 1: // Date Range
                    deleteRange();
                    break;
                case 2: // Synced Logs
                    deleteSynced();
                    break;
                case 3: // Local Logs
                    deleteLocal();
                    break;
                default:
                    break;
            }
        }
    };

    // we show the confirm dialog when the user clicks ok on the date-range picker
    private DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            showConfirm();
        }
    };

    // we only save the date when the user picks it and do the actual work
    // when the user clicks ok after making their choice
    private DatePicker.OnDateChangedListener startDateListener = new DatePicker.OnDateChangedListener() {
        @Override
        public void onDateChanged(DatePicker view, int year, int monthOfYears, int dayOfMonth) {
            // the range starts at the beginning of the chosen day
            startDate = new DateTime(year, monthOfYears, dayOfMonth, 0, 0);
        }
    };

    // we only save the date when the user picks it and do the actual work
    // when the user clicks ok after making their choice
    private DatePicker.OnDateChangedListener endDateListener = new DatePicker.OnDateChangedListener() {
        @Override
        public void onDateChanged(DatePicker view, int year, int monthOfYears, int dayOfMonth) {
            // the range ends at the last minute of the chosen day
            endDate = new DateTime(year, monthOfYears, dayOfMonth, 23, 59);
        }
    };

    /**
     * Create a new DiveLogDeleteDialog using the specified context and log store.
     *
     * @param context  Android Context which will be used to show the dialog.
     * @param logStore The log store which will be modified by the dialog.
     */
    public DiveLogDeleteDialog(Context context, DiveLogStore logStore) {
        this.context = context;
        this.logStore = logStore;
    }

    /**
     * Show the date range picker after the user chooses that option.
     */
    private void showDateRangePicker() {

        AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(context);
        confirmBuilder.setTitle(AppResources.Strings.dialog_confirm_delete_title);
        confirmBuilder.setIcon(android.R.drawable.ic_menu_delete);

        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        View dialogView = inflater.inflate(AppResources.Layouts.dialog_delete_date_range, null, false);

        DatePicker startField = (DatePicker) dialogView.findViewById(AppResources.Ids.picker_start);
        DatePicker endField = (DatePicker) dialogView.findViewById(AppResources.Ids.picker_end);

        // The range defaults to the dates of the current and last headers. An empty store uses the
        // current time for both.
        DiveLogHeader firstHeader = logStore.getCurrentHeader();
        if (firstHeader != null) {
            startDate = firstHeader.getDiveDate();
        } else {
            startDate = new DateTime();
        }

        DiveLogHeader lastHeader = logStore.getLastHeader();
        if (lastHeader != null) {
            endDate = lastHeader.getDiveDate();
        } else {
            endDate = new DateTime();
        }

        // The listeners fire only on a change. An untouched picker keeps the header date with its
        // own time, not 00:00 or 23:59.
        startField.init(startDate.getField(Calendar.YEAR),
                startDate.getField(Calendar.MONTH),
                startDate.getField(Calendar.DAY_OF_MONTH),
                startDateListener);

        endField.init(endDate.getField(Calendar.YEAR),
                endDate.getField(Calendar.MONTH),
                endDate.getField(Calendar.DAY_OF_MONTH),
                endDateListener);

        confirmBuilder.setView(dialogView);
        // OK leads to a second confirmation; nothing is deleted at this step.
        confirmBuilder.setPositiveButton(android.R.string.ok, okListener);
        confirmBuilder.setNegativeButton(android.R.string.cancel, null);
        confirmBuilder.show();
    }

    /**
     * Show a simple yes/no confirmation for the chosen delete option.
     */
    private void showConfirm() {

        AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(context);
        confirmBuilder.setTitle(AppResources.Strings.dialog_confirm_delete_title);
        confirmBuilder.setIcon(android.R.drawable.ic_menu_delete);

        // An index outside 0–3 gets no message.
        switch (selectedOption) {
            case 0:
                confirmBuilder.setMessage(AppResources.Strings.dialog_confirm_deleteall);
                break;
            case 1:
                confirmBuilder.setMessage(AppResources.Strings.dialog_confirm_deleterange);
                break;
            case 2:
                confirmBuilder.setMessage(AppResources.Strings.dialog_confirm_deletesynced);
                break;
            case 3:
                confirmBuilder.setMessage(AppResources.Strings.dialog_confirm_deletelocal);
                break;
        }

        confirmBuilder.setPositiveButton(android.R.string.yes, confirmListener);
        confirmBuilder.setNegativeButton(android.R.string.no, null);
        confirmBuilder.show();
    }

    /**
     * Delete the entire log store.
     */
    private void deleteAll() {
        // Every delete path ends by reopening the store and showing the same completion toast.
        logStore.closeStore(context);
        logStore.openStore(context);
        ActivityUtil.showToast(context, AppResources.Strings.toast_deleteall_compelte);
    }

    /**
     * Delete the specified date range.
     */
    private void deleteRange() {
        // Uses the dates last set by the pickers or, if untouched, the header defaults.
        logStore.mergeHeaders(startDate, endDate, context);
        logStore.openStore(context);
        ActivityUtil.showToast(context, AppResources.Strings.toast_deleteall_compelte);
    }

    /**
     * Delete all synced logs.
     */
    private void deleteSynced() {
        logStore.applyHeaderFilter(DiveLogHeader.SyncState.Sync, context);
        logStore.openStore(context);
        ActivityUtil.showToast(context, AppResources.Strings.toast_deleteall_compelte);
    }

    /**
     * Delete all local (not synced) logs.
     */
    private void deleteLocal() {
        logStore.applyHeaderFilter(DiveLogHeader.SyncState.Local, context);
        logStore.openStore(context);
        ActivityUtil.showToast(context, AppResources.Strings.toast_deleteall_compelte);
    }

    /**
     * Show the delete dialog with the options.  Call this to open the dialog.
     */
    public void show() {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(AppResources.Strings.dialog_confirm_delete_title);
        builder.setIcon(android.R.drawable.ic_menu_delete);
        // The tapped item's index becomes selectedOption.
        builder.setItems(AppResources.Arrays.dialog_delete_options, optionListener);
        builder.show();
    }
}
