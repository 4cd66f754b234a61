/*
 * Shows a tappable list of cloud node names fetched from a DsoService and hands the tapped node to
 * an ItemSelectionListener. A fetch starts from both setService and onCreate. Its result lands in
 * items through listCallback, and showItems turns items into an adapter. Because showItems runs
 * both on the result and on onResume, a result that arrives while the fragment is detached is
 * shown when it resumes. Tapping a row reports that node and then leaves the screen through the
 * activity's back handling.
 */
package com.galrelin.common.dsocloud.fragments;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.galrelin.common.dsocloud.callbacks.ItemSelectionListener;
import com.galrelin.common.dsocloud.model.CloudNode;
import com.galrelin.common.dsocloud.model.DsoService;
import com.galrelin.common.networking.ResultCallback;
import com.galrelin.common.util.StreamUtil;

import java.util.List;

public class DeviceSelectionFragment extends ListFragment
{
    /**
     * Negative means list organizations; zero or more is the organization whose groups are listed.
     */
    private int filterId = -1;
    private String filterKey;
    private DsoService dsoService;
    private List<CloudNode> items;
    private ItemSelectionListener selectionListener;

    private ListView listView;

    public void setFilterId(int filterId)
    {
        this.filterId = filterId;
    }

    public void setService(DsoService dsoService)
    {
        this.dsoService = dsoService;

        loadData();
    }

    public void setSelectionListener(ItemSelectionListener listener)
    {
        selectionListener = listener;
    }

    private ResultCallback<List<CloudNode>> listCallback = new ResultCallback<List<CloudNode>>()
    {
        @Override
        public void onResult(List<CloudNode> items)
        {
            DeviceSelectionFragment.this.items = items;
            showItems();
        }

        @Override
        public void onError(String reason)
        {
            if (isAdded())
            {
                Toast.makeText(getActivity(), reason, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Picks one of four service queries: organizations when filterId is negative, otherwise the
     * groups under filterId, with a non-empty filterKey narrowing either query. It does nothing
     * until a service is set and the fragment is added, which is why both setService and onCreate
     * call it.
     */
    private void loadData()
    {
        if ((dsoService != null) && isAdded())
        {
            if (filterId < 0)
            {
                if (StreamUtil.isEmpty(filterKey))
                {
                    dsoService.getOrganizations(listCallback);
                } else {
                    dsoService.getOrganizationsFor(filterKey, listCallback);
                }
            } else {
                if (StreamUtil.isEmpty(filterKey))
                {
                    dsoService.getGroups(filterId, listCallback);
                } else {
                    dsoService.getGroupsForOrganization(filterId, filterKey, listCallback);
                }
            }
        }
    }

    private void showItems()
    {
        if ((items != null) && isAdded())
        {
            // Names are copied in list order, so adapter position i maps back to items.get(i) on
            // click.
            String[] texts = new String[items.size()];

            for (int i = 0; i < items.size(); i++)
            {
                texts[i] = items.get(i).name;
            }

            setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, texts));
        }
    }

    @Override
    public void onActivityCreated(Bundle state)
    {
        super.onActivityCreated(state);

        listView = getListView();

        listView.setOnItemClickListener(itemClickListener);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int i, long l)
        {
            // Ignores clicks that come before any result or that fall past the end of the current
            // list.
            if ((items != null) && (i < items.size()))
            {
                if (selectionListener != null)
                {
                    selectionListener.onItemSelected(items.get(i));
                }

                // Closes the picker after any valid tap, whether or not a listener is set.
                getActivity().onBackPressed();
            }
        }
    };

    @Override
    public void onResume()
    {
        super.onResume();

        // Shows results that arrived while the fragment was not added.
        showItems();
    }

    @Override
    public void onCreate(Bundle state)
    {
        super.onCreate(state);

        loadData();
    }
}
