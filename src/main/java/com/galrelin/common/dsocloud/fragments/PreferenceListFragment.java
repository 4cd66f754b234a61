/*
 * Base for preference screens that show a two-level tree of CloudNodes. Each top-level node
 * becomes a category and each of its children a clickable preference. itemsByKey maps preference
 * keys back to child nodes so a subclass's click handler can find the tapped node, and
 * configurePreference lets the subclass attach that handler.
 */
package com.galrelin.common.dsocloud.fragments;

import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.galrelin.common.dsocloud.model.CloudNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class PreferenceListFragment extends PreferenceFragment
{
    protected Map<String, CloudNode> itemsByKey;

    protected abstract void configurePreference(Preference pref);

    protected void populateCategories(List<CloudNode> categories)
    {
        PreferenceScreen screen = getPreferenceScreen();

        screen.removeAll();

        itemsByKey = new HashMap<String, CloudNode>();

        for (CloudNode cat : categories)
        {
            PreferenceCategory cats = new PreferenceCategory(getActivity());

            cats.setKey(String.format("%d", cat.size));
            cats.setTitle(cat.name);
            screen.addPreference(cats);

            for (CloudNode c : cat.children)
            {
                Preference pref = new Preference(getActivity());

                // The key is the child's size field in decimal, so 7 gives "7". Children sharing a
                // value overwrite each other in itemsByKey.
                pref.setKey(String.format("%d", c.size));
                pref.setTitle(c.name);

                configurePreference(pref);

                cats.addPreference(pref);

                itemsByKey.put(pref.getKey(), c);
            }
        }
    }
}
