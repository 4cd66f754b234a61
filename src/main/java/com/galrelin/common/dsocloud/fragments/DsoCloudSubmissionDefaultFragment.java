/*
 * Asks the user what to do with a dive log that lacks a required field: cancel, skip, force the
 * submission, or submit a typed default value. Each choice goes to the SubmissionListener, but
 * force and default reach it only after OK in a confirmation dialog. Setters store their values
 * and refresh the views only if the view already exists. onCreateView runs updateLogInfo and
 * updateButtons again, so values set earlier still reach the labels. Simple mode is the starting
 * state. disableSimpleMode shows the force button, the log details and the longer message.
 */
package com.galrelin.common.dsocloud.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.galrelin.common.dsocloud.R;
import com.galrelin.common.dsocloud.callbacks.SubmissionListener;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.util.StreamUtil;

import java.text.SimpleDateFormat;

public class DsoCloudSubmissionDefaultFragment extends Fragment
{
    private DiveLogHeader logHeader;
    private String deviceId;
    /**
     * String resource id of the missing field's name. It stays 0 until set, and every use checks
     * for a positive id.
     */
    private int fieldLabelRes;
    /**
     * Starts true, so the force button and log details stay hidden unless disableSimpleMode is
     * called.
     */
    private boolean simpleMode = true;
    private EditText valueField;
    private SubmissionListener listener;

    private View rootView;

    public void enableSimpleMode()
    {
        simpleMode = true;
        updateButtons();
    }

    public void setFieldLabel(int fieldLabelResId)
    {
        fieldLabelRes = fieldLabelResId;

        updateLogInfo();
    }

    public void setLogHeader(DiveLogHeader logHeader)
    {
        this.logHeader = logHeader;

        updateLogInfo();
    }

    public void setListener(SubmissionListener listener)
    {
        this.listener = listener;
    }

    public void setDeviceId(String id)
    {
        // Lowercases the id and strips its colons, so "00:1A:2B" becomes "001a2b", the same form
        // DsoRequestFieldsFragment.getDeviceId produces.
        deviceId = id.toLowerCase().replace(":", "");

        updateLogInfo();
    }

    /**
     * Fills whichever labels the layout provides from the log header, device id and field label.
     * Each label is skipped when its view is missing or its source is unset, and the whole call
     * does nothing before onCreateView.
     */
    private void updateLogInfo()
    {
        if (rootView != null)
        {
            TextView numberField = (TextView) rootView.findViewById(R.id.label_log_number);
            TextView dateField = (TextView) rootView.findViewById(R.id.label_log_date);
            TextView deviceNameField = (TextView) rootView.findViewById(R.id.label_device_name);
            TextView deviceUidField = (TextView) rootView.findViewById(R.id.label_device_uid);
            TextView deviceUserIdField = (TextView) rootView.findViewById(R.id.label_device_user_id);
            TextView missingField = (TextView) rootView.findViewById(R.id.label_missing_field);

            if ((numberField != null) && (logHeader != null))
            {
                numberField.setText(String.format(getActivity().getString(R.string.lbl_default_value_format_lognum), logHeader.getDiveNumber()));
            }

            if ((dateField != null) && (logHeader != null))
            {
                // The date uses the default date style of the device locale.
                dateField.setText( logHeader.getDiveDate().formatWithFormat((SimpleDateFormat) SimpleDateFormat.getDateInstance()) );
            }

            if ((deviceUidField != null) && (deviceId != null))
            {
                deviceUidField.setText(deviceId);
            }

            if ((deviceNameField != null) && (logHeader != null))
            {
                deviceNameField.setText( logHeader.getUserDataField("bb_device_name") );
            }

            if ((deviceUserIdField != null) && (logHeader != null))
            {
                // Shows the diver id when it is present, otherwise falls back to the diver name.
                if (StreamUtil.isEmpty(logHeader.getUserDataField("sci_diver_id")))
                {
                    deviceUserIdField.setText(logHeader.getUserDataField("sci_diver"));
                } else {
                    deviceUserIdField.setText(logHeader.getUserDataField("sci_diver_id"));
                }
            }

            if ((missingField != null) && (fieldLabelRes > 0))
            {
                missingField.setText(fieldLabelRes);
            }

            if ((valueField != null) && (fieldLabelRes > 0))
            {
                valueField.setHint(fieldLabelRes);
            }
        }
    }

    // Simple mode hides the force button and the log details
    private void updateButtons()
    {
        if (rootView != null)
        {
            if (simpleMode)
            {
                rootView.findViewById(R.id.button_force).setVisibility(View.GONE);
                rootView.findViewById(R.id.layout_log_info).setVisibility(View.GONE);
                ((TextView)rootView.findViewById(R.id.label_message_1)).setText(R.string.lbl_default_value_message_1_simple);
            } else {
                rootView.findViewById(R.id.button_force).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.layout_log_info).setVisibility(View.VISIBLE);
                ((TextView)rootView.findViewById(R.id.label_message_1)).setText(R.string.lbl_default_value_message_1);
            }
        }
    }

    public void disableSimpleMode()
    {
        simpleMode = false;
        updateButtons();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state)
    {
        // Kept so that setters and mode switches called later can reach the views.
        rootView = inflater.inflate(R.layout.fragment_submission_default_value, container, false);

        // Applies log and device values that were set before the view existed.
        updateLogInfo();

        View cancelButton = rootView.findViewById(R.id.button_cancel);
        View skipButton = rootView.findViewById(R.id.button_skip);
        View forceButton = rootView.findViewById(R.id.button_force);
        View defaultButton = rootView.findViewById(R.id.button_default);

        if (cancelButton != null)
        {
            cancelButton.setOnClickListener(cancelClickListener);
        }

        if (skipButton != null)
        {
            skipButton.setOnClickListener(skipClickListener);
        }

        if (forceButton != null)
        {
            forceButton.setOnClickListener(forceClickListener);
        }

        if (defaultButton != null)
        {
            defaultButton.setOnClickListener(defaultClickListener);
        }

        valueField = (EditText) rootView.findViewById(R.id.edit_default_value_field);

        // Applies the simple or full mode that was chosen before the view existed.
        updateButtons();

        return rootView;
    }

    private View.OnClickListener cancelClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (listener != null)
            {
                listener.onCancel();
            }
        }
    };

    private View.OnClickListener skipClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (listener != null)
            {
                listener.onSkip();
            }
        }
    };

    private View.OnClickListener forceClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Forcing needs confirmation. Cancel dismisses the dialog without calling the
            // listener.
            AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());

            dlg.setMessage(R.string.dlg_warning_force);
            dlg.setNegativeButton(android.R.string.cancel, null);
            dlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dlgInterface, int which)
                {
                    if (listener != null)
                    {
                        listener.onForce();
                    }
                }
            });

            dlg.show();
        }
    };

    private View.OnClickListener defaultClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Read once at click time and captured, so the OK handler sends exactly the text shown
            // in the message.
            final String value = valueField.getText().toString();
            AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
            final String label;

            // Falls back to "Unknown" when no field label resource was set.
            if (fieldLabelRes > 0)
            {
                label = getString(fieldLabelRes);
            } else {
                label = "Unknown";
            }

            // Both message formats take the typed value first, then the field label.
            if (simpleMode)
            {
                dlg.setMessage(String.format(getString(R.string.dlg_warning_default_simple), valueField.getText().toString(), label));
            } else {
                dlg.setMessage(String.format(getString(R.string.dlg_warning_default), valueField.getText().toString(), label));
            }

            dlg.setNegativeButton(android.R.string.cancel, null);
            dlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dlgInterface, int which)
                {
                    if (listener != null)
                    {
                        // Only a confirmed default value reaches the listener.
                        listener.onDefaultValue(value);
                    }
                }
            });

            dlg.show();
        }
    };
}
