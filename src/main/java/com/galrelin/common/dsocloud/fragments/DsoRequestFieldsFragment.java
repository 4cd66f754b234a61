/*
 * Preference form that gathers the fields of a device approval request. Device name and diver
 * names are prefilled from the log header's user data. Email, phone and note are typed by the
 * user, and organization and group are picked through DeviceSelectionFragment and passed back by
 * setOrganization and setGroup. onCreate must run before setOrganization and setGroup because it
 * looks up every preference. A header bound before onCreate is only stored and is replayed at its
 * end. The getters read the request values back, preferring header data over typed text.
 */
package com.galrelin.common.dsocloud.fragments;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.dsocloud.R;
import com.galrelin.common.util.StreamUtil;

public class DsoRequestFieldsFragment extends PreferenceFragment
{
    private DiveLogHeader logHeader;
    private EditTextPreference deviceNamePref;
    private EditTextPreference firstNamePref;
    private EditTextPreference lastNamePref;
    private EditTextPreference emailPref;
    private EditTextPreference phonePref;
    private EditTextPreference notePref;
    private Preference organizationPref;
    private Preference groupPref;
    private int organizationId;
    // -1 until a group is chosen: the service client sends no group for a negative id
    private int groupId = -1;
    /**
     * Names taken from the log header; when non-empty they take precedence over what the user
     * types.
     */
    private String diverFirstName;
    private String diverLastName;

    public int getOrganizationId()
    {
        return organizationId;
    }

    /**
     * Needs onCreate to have run, since groupPref is set only there. Switching, for example, from
     * organization 5 to 8 sets groupId back to -1 and blanks the group summary.
     */
    public void setOrganization(int orgId, String orgName)
    {
        // A group belongs to one organization, so a new organization drops the earlier group.
        if (orgId != organizationId)
        {
            groupId = -1;
            groupPref.setSummary(null);
        }

        organizationId = orgId;

        organizationPref.setSummary(orgName);

        // The group picker becomes usable once an organization id of 0 or more is set, and nothing
        // here disables it again.
        if (organizationId >= 0)
        {
            groupPref.setEnabled(true);
        }
    }

    public void bindLogHeader(DiveLogHeader logHeader)
    {
        this.logHeader = logHeader;

        // groupPref is set only in onCreate, so before that the header is just stored and onCreate
        // replays this call.
        if (groupPref != null)
        {
            String name = logHeader.getUserDataField("sci_diver");
            String devName = logHeader.getUserDataField("bb_device_name");

            // For example, "John Q Doe" gives "John" and "Q Doe". A name with no space, or one
            // starting with a space, goes wholly into the first name.
            int i = name.indexOf(' ');

            // Split the diver name at the first space into first and last name
            if (i > 0)
            {
                diverFirstName = name.substring(0, i);
                diverLastName = name.substring(i+1);
            } else {
                diverFirstName = name;
                diverLastName = "";
            }

            // Calls the listener directly only to show the values as summaries; the stored text of
            // these preferences is left unchanged.
            summaryUpdater.onPreferenceChange(deviceNamePref, devName);
            summaryUpdater.onPreferenceChange(firstNamePref, diverFirstName);
            summaryUpdater.onPreferenceChange(lastNamePref, diverLastName);

            // The device name always comes from the header, so it is never editable. The name
            // fields lock only when the header supplied a value.
            deviceNamePref.setEnabled(false);

            if (!StreamUtil.isEmpty(diverFirstName))
            {
                firstNamePref.setEnabled(false);
            } else {
                firstNamePref.setEnabled(true);
            }

            if (!StreamUtil.isEmpty(diverLastName))
            {
                lastNamePref.setEnabled(false);
            } else {
                lastNamePref.setEnabled(true);
            }
        }
    }

    public int getGroupId()
    {
        return groupId;
    }

    public void setGroup(int groupId, String groupName)
    {
        this.groupId = groupId;

        groupPref.setSummary(groupName);
    }

    public String getDeviceName()
    {
        return (logHeader != null) ? logHeader.getUserDataField("bb_device_name") : null;
    }

    public String getDeviceId()
    {
        // For example, "00:1A:2B" becomes "001a2b". Returns null when no header is bound.
        return (logHeader != null) ? logHeader.getUserDataField("bb_device_id").toLowerCase().replace(":", "") : null;
    }

    /**
     * Maps the header's device type string to a numeric code. Returns 0 for any other type or when
     * no header is bound.
     */
    public int getDeviceTypeCode()
    {
        if (logHeader != null)
        {
            String type = logHeader.getUserDataField("bb_device_type");

            if (type.equals("GalreLin-bluebuddy"))
            {
                return 1;
            }

            if (type.equals("GalreLin-techbuddy"))
            {
                return 2;
            }

            if (type.equals("maxtec dive buddy"))
            {
                return 3;
            }

            if (type.equals("GalreLin-DCbuddy"))
            {
                return 4;
            }
        }

        return 0;
    }

    public String getDiverFirstName()
    {
        // Prefers the header's name and falls back to the typed text when the header gave none.
        return !StreamUtil.isEmpty(diverFirstName) ? diverFirstName : firstNamePref.getText();
    }

    public String getDiverLastName()
    {
        return !StreamUtil.isEmpty(diverLastName) ? diverLastName : lastNamePref.getText();
    }

    public String getEmail()
    {
        return emailPref.getText();
    }

    public String getPhone()
    {
        return phonePref.getText();
    }

    public String getNote()
    {
        return notePref.getText();
    }

    @Override
    public void onCreate(Bundle state)
    {
        super.onCreate(state);

        addPreferencesFromResource(R.xml.dso_request_fields);

        deviceNamePref = (EditTextPreference)findPreference("device_name");
        firstNamePref = (EditTextPreference)findPreference("device_name_first");
        lastNamePref = (EditTextPreference)findPreference("device_name_last");
        emailPref = (EditTextPreference)findPreference("personal_email");
        phonePref = (EditTextPreference)findPreference("personal_phone");
        notePref = (EditTextPreference)findPreference("personal_note");

        firstNamePref.setOnPreferenceChangeListener(summaryUpdater);
        lastNamePref.setOnPreferenceChangeListener(summaryUpdater);
        emailPref.setOnPreferenceChangeListener(summaryUpdater);
        phonePref.setOnPreferenceChangeListener(summaryUpdater);
        notePref.setOnPreferenceChangeListener(summaryUpdater);

        organizationPref = findPreference("org_organization");
        groupPref = findPreference("org_group");

        // Both pickers open DeviceSelectionFragment. The group picker stays disabled until
        // setOrganization receives an id of 0 or more.
        organizationPref.setFragment(DeviceSelectionFragment.class.getName());
        groupPref.setFragment(DeviceSelectionFragment.class.getName());
        groupPref.setEnabled(false);

        // Replays a header that was bound before the preferences existed.
        if (logHeader != null)
        {
            bindLogHeader(logHeader);
        }
    }

    private Preference.OnPreferenceChangeListener summaryUpdater = new Preference.OnPreferenceChangeListener()
    {
        @Override
        public boolean onPreferenceChange(Preference pref, Object item)
        {
            // Returning true lets the preference also store the new value.
            if ((item != null) && (pref != null))
            {
                pref.setSummary(item.toString());
            }

            return true;
        }
    };

}
