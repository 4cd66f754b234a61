/*
 * Shows the user's dive log headers in a list, rebuilding the header source from the saved filter
 * on every resume, and opens a chosen log in DiveLogCompoundActivity. Picking a header held only
 * on the server starts a chain of asynchronous requests (user data, profile, optional waypoints,
 * optional dive site, then sequence). Each step stores its result on the header at selectedIndex
 * and starts the next, and the last step dismisses the loading dialog and opens the log. Other
 * headers are loaded from the log cache and opened at once. A context menu removes the local or
 * remote copy, and the options menu opens the filter screen or starts a new log.
 */
package com.galrelin.common.divelog.fragments;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.galrelin.common.divelog.AppResources;
import com.galrelin.common.divelog.DiveLogGlobals;
import com.galrelin.common.divelog.DiveLogPrefs;
import com.galrelin.common.divelog.activities.DiveFilterPreferenceActivity;
import com.galrelin.common.divelog.activities.DiveLogCompoundActivity;
import com.galrelin.common.divelog.comm.DiveLogHeaderList;
import com.galrelin.common.divelog.comm.DiveLogQuery;
import com.galrelin.common.divelog.comm.DiveLogService;
import com.galrelin.common.divelog.local.DiveLogStore;
import com.galrelin.common.divelog.log.DiveLogFactory;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.log.DiveLogProfile;
import com.galrelin.common.divelog.log.DiveLogSequence;
import com.galrelin.common.divelog.log.DiveLogUserData;
import com.galrelin.common.divelog.log.DiveSite;
import com.galrelin.common.divelog.log.GasSupply;
import com.galrelin.common.divelog.widgets.DiveLogHeaderAdapter;
import com.galrelin.common.divelog.widgets.HeaderPhotoAdapter;
import com.galrelin.common.divelog.widgets.HeaderSource;
import com.galrelin.common.networking.LoadingDialog;
import com.galrelin.common.networking.ResultCallback;
import com.galrelin.common.util.StreamUtil;

import java.util.List;

public class LogListFragment extends ListFragment {

	/**
	 * Paged header source; whenever it is non-null it is used ahead of headers in every lookup.
	 * refreshList always replaces it and clears headers and displayOrder.
	 */
	protected HeaderSource logModel;
	protected DiveLogHeader[] headers;
	/**
	 * Log id of the server header the callback chain is filling in; set in onLogSelected before
	 * the first request goes out.
	 */
	protected String selectedLogId;
	/**
	 * Optional map from list position to header index; when null or shorter than the position, the
	 * position itself is used as the index.
	 */
	protected int[] displayOrder;
	/**
	 * Header index last written by getHeader; every callback in the chain reads it when its result
	 * arrives, so it must still point at the selected header then.
	 */
	protected int selectedIndex;

	private View.OnClickListener loginClickListener;
	private View rootView;

	protected ListView listView;
	private DiveLogHeaderAdapter listAdapter;
	private HeaderPhotoAdapter profileAdapter;
		
	private Button loginButton;
	private View loginLayout;
		
	/**
	 * List position of the last tapped row; scrollRunnable keeps scrolling toward it across loads
	 * until it is visible.
	 */
	private int scrollTarget;
	/**
	 * Registered as logModel's change listener in refreshList, so it runs after each load and
	 * refreshes whichever adapter is active.
	 */
	private Runnable scrollRunnable = new Runnable(){

		@Override
		public void run() {
			if(listAdapter != null)
				listAdapter.reload();
			if(profileAdapter != null)
				profileAdapter.reload();
			// While the target row is still below the visible area, scroll toward four rows past
			// it, bounded so the target itself stays on screen. For example, target 30 with row 20
			// last visible scrolls toward 34; once row 30 is visible the target resets to 0.
			if(listView.getLastVisiblePosition() < scrollTarget) {
				listView.smoothScrollToPosition(scrollTarget + 4, scrollTarget);
			} else {
				scrollTarget = 0;
			}
			// In photo-list mode the target is cleared after a single pass, so only one scroll
			// attempt follows each selection.
			if(profileAdapter != null)
				scrollTarget = 0;
		}

	};
	
	/**
	 * Passes the raw list position on; getHeader maps it to a header index.
	 */
	protected AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> av, View v, int position, long id) {
			onLogSelected(position);
		}
		
	};
	
	/**
	 * First step of the server chain: attaches the user data to the selected header, then requests
	 * its profile. The later steps depend on this user data.
	 */
	protected ResultCallback<DiveLogUserData> userDataCallback = new ResultCallback<DiveLogUserData>() {

		@Override
		public void onResult(DiveLogUserData userData) {
			DiveLogHeader header = null;
			if(logModel != null)
				header = logModel.getHeaders()[selectedIndex];
			else if(headers != null)
				header = headers[selectedIndex];
			
			header.setUserData(userData);
			DiveLogGlobals.commClient.getLogProfile(selectedLogId, profileCallback);
		}

		@Override
		public void onError(String error) {
			Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
			LoadingDialog.dismissDialog();
		}

	};

	/**
	 * Second step: attaches the profile, then picks the next request. With dive events it fetches
	 * waypoints; otherwise, with a non-empty site id, it fetches the site; otherwise it goes
	 * straight to the sequence. Unneeded steps are skipped.
	 */
	protected ResultCallback<DiveLogProfile> profileCallback = new ResultCallback<DiveLogProfile>() {

		@Override
		public void onResult(DiveLogProfile result) {
			DiveLogHeader header = null;
			if(logModel != null)
				header = logModel.getHeaders()[selectedIndex];
			else if(headers != null)
				header = headers[selectedIndex];
			
			header.setProfile(result);
			if(header.getUserData().hasDiveEvents())
				DiveLogGlobals.commClient.getLogItems(header.getProfileId(), sampleListCallback);
			else if(!StreamUtil.isEmpty(header.getUserData().getSiteId()))
				DiveLogGlobals.commClient.updateDiveSite(header.getUserData().getSiteId(), false, siteCallback);
			else 
				DiveLogGlobals.commClient.getLogSequence(selectedLogId, sequenceCallback);
		}

		@Override
		public void onError(String error) {
			Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
			LoadingDialog.dismissDialog();
		}

	};
	
	/**
	 * Optional third step: stores waypoints on the profile set by profileCallback, so it must run
	 * after that step. It then continues to the site or sequence by the same site-id rule.
	 */
	private ResultCallback<List<GasSupply>> sampleListCallback = new ResultCallback<List<GasSupply>>() {

		@Override
		public void onError(String error) {
			Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
			LoadingDialog.dismissDialog();
		}

		@Override
		public void onResult(List<GasSupply> result) {
			DiveLogHeader header = null;
			if(logModel != null)
				header = logModel.getHeaders()[selectedIndex];
			else if(headers != null)
				header = headers[selectedIndex];
			
			header.getProfile().setWaypoints(result);
			if(!StreamUtil.isEmpty(header.getUserData().getSiteId()))
				DiveLogGlobals.commClient.updateDiveSite(header.getUserData().getSiteId(), false, siteCallback);
			else 
				DiveLogGlobals.commClient.getLogSequence(selectedLogId, sequenceCallback);
		}

	};

	/**
	 * Optional site step; it is always followed by the sequence request.
	 */
	protected ResultCallback<DiveSite> siteCallback = new ResultCallback<DiveSite>() {

		@Override
		public void onResult(DiveSite site) {
			DiveLogHeader header = null;
			if(logModel != null)
				header = logModel.getHeaders()[selectedIndex];
			else if(headers != null)
				header = headers[selectedIndex];

			header.setSite(site);
			DiveLogGlobals.commClient.getLogSequence(selectedLogId, sequenceCallback);
		}

		@Override
		public void onError(String error) {
			Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
			LoadingDialog.dismissDialog();
		}

	};

	/**
	 * Last step: closes the loading dialog before opening the log, so the dialog is not left up
	 * behind the new activity.
	 */
	protected ResultCallback<DiveLogSequence> sequenceCallback = new ResultCallback<DiveLogSequence>() {

		@Override
		public void onResult(DiveLogSequence result) {
			LoadingDialog.dismissDialog();
			DiveLogHeader header = null;
			if(logModel != null)
				header = logModel.getHeaders()[selectedIndex];
			else if(headers != null)
				header = headers[selectedIndex];
			
			header.setSequence(result);
			// Swaps the sequence's entry for this dive with the fully loaded header so the opened
			// view sees its user data, profile and site. If no id matches, the sequence keeps its
			// own entries.
			for(int i = 0; i < result.getHeaderCount(); i++) {
				if(result.getDiveId(i).equals(header.getLogId())) {
					result.setHeader(i, header);
					break;
				}
			}
			openLog(header);
		}

		@Override
		public void onError(String error) {
			Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
			LoadingDialog.dismissDialog();
		}

	};
	
	/**
	 * Result of a remote delete; on success the list is rebuilt so the removed entry disappears.
	 */
	protected ResultCallback<Void> removeCallback = new ResultCallback<Void>() {

		@Override
		public void onError(String error) {
			LoadingDialog.dismissDialog();
			Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
		}

		@Override
		public void onResult(Void result) {
			LoadingDialog.dismissDialog();
			refreshList();
		}

	};

	protected AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

	    // Loads more entries once the list is scrolled near its end
	    @Override 
	    public void	onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// For example, with 20 rows, first visible 12 and 7 visible, 12 + 7 = 19 ≥ 19 triggers
			// a load. The isLoading guard stops repeated onScroll calls from starting overlapping
			// loads.
			if (logModel != null && !logModel.isLoading() &&
					firstVisibleItem + visibleItemCount >= totalItemCount - 1) {
				logModel.reload();
			}
		}

	    @Override 
	    public void	onScrollStateChanged(AbsListView view, int scrollState) {
	    	
	    }

	};

	/**
	 * Besides returning the header, it sets selectedIndex as a side effect. It returns null when
	 * the mapped index is past logModel's size or no source is set.
	 */
	protected DiveLogHeader getHeader(int position) {
		DiveLogHeader header = null;

		if(displayOrder != null && position < displayOrder.length)
			selectedIndex = displayOrder[position];
		else
			selectedIndex = position;
					
		if(logModel != null) {
			if(selectedIndex < logModel.getSize()) {
				header = logModel.getHeaders()[selectedIndex];
			}
		} else if(headers != null && position < headers.length) {
			header = headers[selectedIndex];
		}

		return header;
	}
	
	/**
	 * Does nothing while detached from an activity. listView must already exist from onCreateView.
	 * The remote service is handed to the header list only when the filter source is not Local and
	 * the resource cache is present and validated; otherwise it gets null.
	 */
	public void refreshList() {	
		DiveLogService diveLogService = DiveLogGlobals.commClient;
		DiveLogStore diveLogStore = DiveLogGlobals.logCache;
		if(getActivity() != null) {
			DiveLogQuery diveLogQuery = DiveLogPrefs.loadDiveLogFilter(getActivity());
			DiveLogService diveLogFilterService = null;
	
	        if(diveLogQuery.source == DiveLogQuery.DiveLogSource.Local
        			|| DiveLogGlobals.resourceCache == null || !DiveLogGlobals.resourceCache.validated) {
	        	diveLogFilterService = null;
	      	} else {
	      		diveLogFilterService = diveLogService;
	      	}
	        
	        logModel = new DiveLogHeaderList(diveLogFilterService, diveLogStore);
	        logModel.setQuery(diveLogQuery);
	        headers = null;
	        displayOrder = null;
	      	// Local source shows the photo adapter with no dividers; any other source shows the
	      	// text adapter with one-pixel dividers. Only one adapter is kept non-null, which
	      	// scrollRunnable relies on.
	      	if(diveLogQuery.source == DiveLogQuery.DiveLogSource.Local) {
	      		profileAdapter = new HeaderPhotoAdapter(getActivity(), AppResources.layout.list_loglist_profile_item,
	      			AppResources.layout.list_loglist_loading, logModel);
	      		listAdapter = null;
	      		listView.setAdapter(profileAdapter);
	      		listView.setDividerHeight(0);
	      	} else {
	      		profileAdapter = null;
	      		listAdapter = new DiveLogHeaderAdapter(getActivity(), AppResources.layout.list_loglist_item,
	      			AppResources.layout.list_loglist_loading, logModel);
	      		listView.setAdapter(listAdapter);
	      		listView.setDividerHeight(1);
	      	}
	      	listView.setOnItemClickListener(itemClickListener);
	      	// The listener is set before reload so the first load already refreshes the adapter
	      	// and scroll position.
	      	logModel.setChangeListener(scrollRunnable);
	      	logModel.reload();
		}
	}
	
	/**
	 * Keeps the listener so onCreateView can attach it if the button is not built yet; applies it
	 * at once if it is.
	 */
	public void setLoginClickListener(View.OnClickListener loginClickListener) {
		this.loginClickListener = loginClickListener;
		if(loginButton != null)
			loginButton.setOnClickListener(loginClickListener);
	}
	
	/**
	 * The header reaches the new activity through the static lastPlannedLog field, not the intent.
	 * The metric flag extra is copied over when the host activity's intent has it.
	 */
	protected void openLog(DiveLogHeader header) {
		Intent logIntent = new Intent(getActivity(), DiveLogCompoundActivity.class);
		DiveLogCompoundActivity.lastPlannedLog = header;
		if(getActivity().getIntent().hasExtra("com.galrelin.common.divelog.activities.PrefMetric"))
			logIntent.putExtra("com.galrelin.common.divelog.activities.PrefMetric", getActivity().getIntent().getStringExtra("com.galrelin.common.divelog.activities.PrefMetric"));
		startActivity(logIntent);
	}
	
	/**
	 * The position is recorded for scrolling even when negative. A server-only header with a
	 * client starts the callback chain under a loading dialog. Any other header is looked up in
	 * the log cache, loaded in full and opened; if the cache lacks it, nothing happens.
	 */
	protected void onLogSelected(int position) {
		scrollTarget = position;
		if(position >= 0) {
			DiveLogHeader header = getHeader(position);
			if(header != null) {
				if(header.getSyncState() == DiveLogHeader.SyncState.Server && DiveLogGlobals.commClient != null) {
					selectedLogId = header.getLogId();
					DiveLogGlobals.commClient.getUserData(selectedLogId, userDataCallback);
					LoadingDialog.show(getActivity());
				} else if(DiveLogGlobals.logCache != null) {
					int actualIndex = DiveLogGlobals.logCache.indexOf(header);
					if(actualIndex >= 0) {
						DiveLogHeader actualHeader = DiveLogGlobals.logCache.loadHeader(getActivity(), actualIndex);
						openLog(actualHeader);
					}
				}
        	}
		}
	}
	
	@Override
	public boolean onContextItemSelected (MenuItem item) {
		// Items are told apart by the order given in onCreateContextMenu: 0 is local removal and 1
		// is remote removal.
		if(item.getOrder() == 0) {
		    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		    final DiveLogHeader header = getHeader(info.position);
		    
		    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

		    alert.setTitle(AppResources.string.dialog_delete_title);
		    alert.setMessage(String.format(getString(AppResources.string.dialog_delete_local_message), header.getDisplayName()));

		    alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) { 
		    	if(DiveLogGlobals.logCache != null) {
		    		// Clears the header's photos from the cache and reopens the store before the
		    		// list is rebuilt from it.
		    		DiveLogGlobals.logCache.clearHeaderPhotos(header, getActivity());
		    		DiveLogGlobals.logCache.openStore(getActivity());
		    	}
		    	refreshList();
		    }});

			alert.setNegativeButton(android.R.string.no, null);
		    alert.show();
			return true;
		} else if(item.getOrder() == 1) {
		    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		    final DiveLogHeader header = getHeader(info.position);

		    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

		    alert.setTitle(AppResources.string.dialog_delete_title);
		    alert.setMessage(String.format(getString(AppResources.string.dialog_delete_remote_message), header.getDisplayName()));

		    alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) { 
		    	if(DiveLogGlobals.commClient != null) {
		    		// Sends the header through updateLogHeader; removeCallback closes the dialog
		    		// and refreshes the list.
		    		DiveLogGlobals.commClient.updateLogHeader(header, removeCallback);
		    		LoadingDialog.show(getActivity());
		    	}
		    }});

			alert.setNegativeButton(android.R.string.no, null);
		    alert.show();
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);

	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	    DiveLogHeader header = getHeader(info.position);

	    // Remote removal (order 1) is offered unless the header is Local, and local removal (order
	    // 0) unless it is Server. A header in any other sync state gets both.
	    if(header != null) {
	    	menu.setHeaderTitle(AppResources.string.contextmenu_log_title);
	    	if(header.getSyncState() != DiveLogHeader.SyncState.Local)
	    		menu.add(Menu.NONE, v.getId(), 1, AppResources.string.contextmenu_log_remove_remote);
	    	if(header.getSyncState() != DiveLogHeader.SyncState.Server)
	    		menu.add(Menu.NONE, v.getId(), 0, AppResources.string.contextmenu_log_remove_local);
	    }
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(AppResources.menu.menu_list_log, menu);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(AppResources.layout.activity_loglist, container, false);
		// ListFragment requires the list to carry android.R.id.list. The login button and layout
		// may be absent from the layout, hence the null checks elsewhere.
		listView = (ListView)rootView.findViewById(android.R.id.list);
       	listView.setOnScrollListener(scrollListener);
       	registerForContextMenu(listView);
        	
        loginButton = (Button)rootView.findViewById(AppResources.id.button_login);
        if(loginButton != null)
        	loginButton.setOnClickListener(loginClickListener);
        
        loginLayout = rootView.findViewById(AppResources.id.layout_login);

      	return rootView;
	}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The metric flag from the host intent is forwarded to whichever screen is opened.
		String metric = null;
		if(getActivity().getIntent() != null && getActivity().getIntent().hasExtra("com.galrelin.common.divelog.activities.PrefMetric"))
			metric = getActivity().getIntent().getStringExtra("com.galrelin.common.divelog.activities.PrefMetric");
	
		if (item.getItemId() == AppResources.id.menuitem_filter) {
			Intent intent = new Intent(getActivity(), DiveFilterPreferenceActivity.class);
			if(metric != null)
				intent.putExtra("com.galrelin.common.divelog.activities.PrefMetric", metric);
			startActivity(intent);
			return true;
		} else if(item.getItemId() == AppResources.id.menuitem_add) {
			// A new header is placed in the static field before launch, as openLog does for
			// existing logs.
			DiveLogCompoundActivity.lastPlannedLog = DiveLogFactory.createHeader(3, getActivity());
			Intent intent = new Intent(getActivity(), DiveLogCompoundActivity.class);
			if(metric != null)
				intent.putExtra("com.galrelin.common.divelog.activities.PrefMetric", metric);
			startActivity(intent);
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
	
		// The login area is shown while the resource cache is missing or unvalidated, which also
		// keeps refreshList off the remote service.
		if(DiveLogGlobals.resourceCache != null && DiveLogGlobals.resourceCache.validated) {
			if(loginLayout != null)
				loginLayout.setVisibility(View.GONE);
		} else {
			if(loginLayout != null)
				loginLayout.setVisibility(View.VISIBLE);
		}
	
		// Rebuilt on every resume so filter changes made in DiveFilterPreferenceActivity apply on
		// return.
		refreshList();
	}

}
