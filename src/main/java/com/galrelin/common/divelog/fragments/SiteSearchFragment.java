/*
 * Lets the user search dive sites by title, state and country, and lists the results so one can be
 * picked. Depending on the scope, the search button reads the three rows and runs a synchronous
 * search on the local log filter, an asynchronous one through the comm client, or both. Both paths
 * end in showResults, which merges local and remote sites into shownSites and binds them to the
 * list. A tap on the list hands the site at that position in shownSites to the listener. Changing
 * the scope drops cached results and reruns a search that is already on screen.
 */
package com.galrelin.common.divelog.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.galrelin.common.divelog.AppResources;
import com.galrelin.common.divelog.AppResources.id;
import com.galrelin.common.divelog.AppResources.layout;
import com.galrelin.common.divelog.DiveLogGlobals;
import com.galrelin.common.divelog.activities.DiveSiteSearchActivity.SearchCriteria;
import com.galrelin.common.divelog.comm.DiveSiteSearch;
import com.galrelin.common.divelog.log.DiveSite;
import com.galrelin.common.divelog.widgets.DiveSiteAdapter;
import com.galrelin.common.divelog.widgets.DiveSiteListener;
import com.galrelin.common.networking.LoadingDialog;
import com.galrelin.common.networking.ResultCallback;
import com.galrelin.common.ui.valuerow.ValueRow;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for searching dive sites by title, state and country.
 * The search runs on the local logbook, on the remote database or on both, depending on
 * the scope set with the setSearchScope() method.
 * The fragment calls your listener whenever a site is selected on the list view.
 */
public class SiteSearchFragment extends Fragment
{
	private View view;

	//UI
	private ValueRow titleRow;
	private ValueRow stateRow;
	private ValueRow countryRow;
	private Button searchButton;	
	private ListView sitesList;			
	private View expandedLayout;
	private View collapsedLayout;
	private View searchLayout;
	
	//Results
	private List<DiveSite> shownSites;
	private List<DiveSite> remoteSites;
	/**
	 * Local results are an array from the filter and remote results a list from the server
	 * callback; both are null until that side has been searched for the current scope.
	 */
	private DiveSite[] localSites;
	
	//Behavior
	private SearchCriteria searchScope;
	private DiveSiteListener siteSelectedListener;
	
	//Helpers	
	private void setSearchExpanded(boolean expanded)
	{
		// true shows the collapsed bar and hides the search form; false shows the form again.
		if (expanded)
		{
			collapsedLayout.setVisibility(View.VISIBLE);
			searchLayout.setVisibility(View.GONE);
		}
		else
		{
			collapsedLayout.setVisibility(View.GONE);
			searchLayout.setVisibility(View.VISIBLE);
		}
	}
	
	private void showResults()
	{
		DiveSite[] listItems;
		DiveSiteAdapter siteAdapter;
		
		// Local sites come first, then remote ones; a site's position in the list is its index
		// here, and itemClickListener relies on that.
		shownSites = new ArrayList<DiveSite>();
		if (localSites != null)
		{
			for (DiveSite site:localSites)
				shownSites.add(site);
		}
		
		if (remoteSites != null)
		{
			for (DiveSite site:remoteSites)
			{
				//only add remote if its not a duplicate
				if ((DiveLogGlobals.logFilter == null) || (searchScope != SearchCriteria.All) || (!DiveLogGlobals.logFilter.hasSite(site)))				
				{
					shownSites.add(site);
				}
			}
		}
		
		if (shownSites != null)
		{
			if (shownSites.size() != 0)
			{
				listItems = new DiveSite[shownSites.size()]; 
				
				//Set expand state
				setSearchExpanded(true);
				
				siteAdapter = new DiveSiteAdapter(
						getActivity(),
						layout.list_sitelist_item,
						shownSites.toArray(listItems));
				
				sitesList.setAdapter(siteAdapter);
			}
			else
			{
				// An empty merge reopens the search form and shows a toast, and the list keeps its
				// previous adapter.
				setSearchExpanded(false);
				Toast.makeText(getActivity(), AppResources.string.toast_error_noresults, Toast.LENGTH_LONG).show();
			}
		}
	}
				
	//Interface
	public SearchCriteria getSearchScope()
	{
		return searchScope;
	}
	
	public void setSearchScope(SearchCriteria criteria)
	{
		if (searchScope != criteria)
		{
			searchScope = criteria;
			
			//clear previous results
			localSites = null;
			remoteSites = null;
			
			// The search reruns only when the fragment is visible and a list has already been
			// shown; passing a null view is fine because onClick ignores it.
			if ((isVisible()) && (shownSites != null))
			{
				searchClickListener.onClick(null);
			}
		}
	}
	
	public void setSiteSelectedListener(DiveSiteListener listener)
	{
		siteSelectedListener = listener;
	}
	
	//Events
	private View.OnClickListener searchClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			DiveSiteSearch search;
			
			String titleText;
			String stateText;
			String countryText;
			
			titleText = titleRow.getValueText();
			stateText = stateRow.getValueText();
			countryText = countryRow.getValueText();
			
			search = new DiveSiteSearch();
			search.name = titleText;
			search.state = stateText;
			search.country = countryText;
						
			//searchin remote database
			if (DiveLogGlobals.commClient != null)
			{
				// Remote results are cleared first, so a list drawn by the local search below does
				// not mix in stale remote sites. With scope All the list can be drawn twice: after
				// the local search, and again when the remote result arrives. Without a comm
				// client the remote side is skipped without notice.
				if ((searchScope == SearchCriteria.All) ||
					(searchScope == SearchCriteria.Remote))
				{
					remoteSites = null;
					DiveLogGlobals.commClient.searchDiveSites(search, remoteSearchCallback);
					LoadingDialog.show(getActivity());
				}
			}
			
			//searching local database
			if (DiveLogGlobals.logFilter != null)
			{
				if ((searchScope == SearchCriteria.All) ||
					(searchScope == SearchCriteria.Local))
				{
					localSites = DiveLogGlobals.logFilter.searchSites(search);
					showResults();
				}
			}
		}
	};	
	
	private ResultCallback<List<DiveSite>> remoteSearchCallback = new ResultCallback<List<DiveSite>>()
	{
		@Override
		public void onError(String message)
		{
			// The dialog is dismissed before the attachment check, so it is closed even when the
			// fragment has been detached.
			LoadingDialog.dismissDialog();
			if (getActivity() == null)
				return;
			// On error the list is left as it is, and the search form is reopened.
			setSearchExpanded(false);
			Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
		}

		@Override
		public void onResult(List<DiveSite> result)
		{
			LoadingDialog.dismissDialog();
			// The result is stored even when the fragment is detached, but it is drawn only while
			// attached.
			remoteSites = result;
			if (getActivity() == null)
				return;
			showResults();
		}		
	};
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			DiveSite site;
			
			if (siteSelectedListener != null)
			{
				// position indexes shownSites, which the adapter was built from in the same order.
				site = shownSites.get(position);
				siteSelectedListener.onSiteSelected(site);
			}
		}
	};
	
	//Overrides	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// A new fragment searches only the local logbook until setSearchScope changes the scope.
		searchScope = SearchCriteria.Local;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		view = inflater.inflate(layout.fragment_site_search, null);
		
		//UI
		titleRow = (ValueRow)view.findViewById(id.row_title);
		stateRow = (ValueRow)view.findViewById(id.row_state);
		countryRow = (ValueRow)view.findViewById(id.row_country);
		searchButton = (Button)view.findViewById(id.button_search);
		
		searchButton.setOnClickListener(searchClickListener);
		sitesList = (ListView)view.findViewById(id.list_sites);
		searchLayout = view.findViewById(id.layout_search);
		expandedLayout = view.findViewById(id.layout_search_expanded);
		collapsedLayout = view.findViewById(id.layout_search_collapsed);
				
		// Tapping the collapsed bar reopens the search form; tapping the expanded header hides it
		// again.
		collapsedLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setSearchExpanded(false);
			}
		});
		
		expandedLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setSearchExpanded(true);
			}
		});
		
		sitesList.setOnItemClickListener(itemClickListener);
		
		return view;
	}
}
