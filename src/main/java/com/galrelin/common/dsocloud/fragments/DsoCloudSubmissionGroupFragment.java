/*
 * Fetches the groups this device is approved for and lists them by category through
 * PreferenceListFragment; tapping one passes its CloudNode to the selection listener. If the list
 * is empty, or the service reports the device as not registered, the screen is replaced by a
 * prompt whose entry launches DsoRequestApprovalActivity. The prompt hands the log header and
 * service to that activity through its static fields. Any other error shows a centered toast and
 * leaves the screen.
 */
package com.galrelin.common.dsocloud.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.Gravity;
import android.widget.Toast;

import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.dsocloud.R;
import com.galrelin.common.dsocloud.activities.DsoRequestApprovalActivity;
import com.galrelin.common.dsocloud.callbacks.ItemSelectionListener;
import com.galrelin.common.dsocloud.model.CloudNode;
import com.galrelin.common.dsocloud.model.DsoService;
import com.galrelin.common.networking.ResultCallback;

import java.util.HashMap;
import java.util.List;

/**
 * Lists the groups this device is approved for, or offers registration when there are none.
 * Loading starts once the service and device key are set and the fragment is added.
 */
public class DsoCloudSubmissionGroupFragment extends PreferenceListFragment
{
    private DsoService dsoService;
    private DiveLogHeader logHeader;
    private ItemSelectionListener selectionListener;
    private String deviceKey;

    public void setService(DsoService service)
    {
        dsoService = service;

        loadItems();
    }

    /**
     * The device id as the cloud knows it: lowercase, colons removed.
     */
    public void setDeviceKey(String key)
    {
        deviceKey = key;

        loadItems();
    }

    public void setLogHeader(DiveLogHeader header)
    {
        logHeader = header;
    }

    public void setSelectionListener(ItemSelectionListener listener)
    {
        selectionListener = listener;
    }

    @Override
    public void onCreate(Bundle state)
    {
        super.onCreate(state);

        // Shown until a result clears the screen.
        addPreferencesFromResource(R.xml.dso_loading_data);

        loadItems();
    }

    private void loadItems()
    {
        // Runs from setService, setDeviceKey and onCreate, so whichever of the three comes last
        // starts the request.
        if ((dsoService != null) && (deviceKey != null) && isAdded())
        {
            dsoService.getApprovedGroups(deviceKey, listCallback);
        }
    }

    private ResultCallback<List<CloudNode>> listCallback = new ResultCallback<List<CloudNode>>()
    {
        @Override
        public void onResult(List<CloudNode> children)
        {
            if (children.size() > 0)
            {
                populateCategories(children);
            } else {
                showRegistrationPrompt();
            }
        }

        @Override
        public void onError(String reason)
        {
            // This error text leads to the registration prompt rather than leaving the screen.
            if (reason.equals("device_not_registered"))
            {
                showRegistrationPrompt();
            } else if (isAdded()) {
                Toast toast = Toast.makeText(getActivity(), reason, Toast.LENGTH_LONG);

                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                getActivity().onBackPressed();
            }
        }
    };

    private void showRegistrationPrompt()
    {
        PreferenceScreen screen = getPreferenceScreen();

        // Clears the loading content or an earlier list. itemsByKey is reset so that no old key
        // resolves to a group.
        screen.removeAll();

        itemsByKey = new HashMap<String, CloudNode>();

        Preference pref = new Preference(getActivity());
        Preference pref2 = new Preference(getActivity());

        // First an entry with only an explanatory summary, then a register entry whose intent
        // launches the approval activity when tapped.
        pref2.setKey("act_not_registered");
        pref2.setSummary(R.string.pref_nregister_summary);

        pref.setKey("act_register");
        pref.setTitle(R.string.pref_register);
        pref.setSummary(R.string.pref_register_summary);
        pref.setIntent(new Intent(getActivity(), DsoRequestApprovalActivity.class));

        screen.addPreference(pref2);
        screen.addPreference(pref);

        // Hand the log header and service to the registration activity
        DsoRequestApprovalActivity.diveLogHeader = logHeader;
        DsoRequestApprovalActivity.deviceRequest = dsoService;
    }

    @Override
    protected void configurePreference(Preference pref)
    {
        // Called by populateCategories for each group entry only, not for category headers or the
        // registration entries.
        pref.setOnPreferenceClickListener(preferenceClickListener);
    }

    private Preference.OnPreferenceClickListener preferenceClickListener = new Preference.OnPreferenceClickListener()
    {
        @Override
        public boolean onPreferenceClick(Preference preference)
        {
            if (selectionListener != null)
            {
                // Maps the tapped key back to its node; an unknown key passes null to the
                // listener.
                selectionListener.onItemSelected(itemsByKey.get(preference.getKey()));
            }
            // Returning false leaves the click unhandled, so default preference handling still
            // runs.
            return false;
        }
    };}
