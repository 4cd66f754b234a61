/*
 * Shows every cached logbook header in a multiple-choice list with a select-all box, and shares
 * the checked entries through Dl7Exporter. The list view's checked positions are the only
 * selection state. updateCheckAllState derives the box's checked state and label from those
 * positions. updatingCheckAll stops the box's own listener from undoing a change that was made in
 * code.
 */
package com.galrelin.common.divelog.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Toast;

import com.galrelin.common.divelog.AppResources;
import com.galrelin.common.divelog.DiveLogGlobals;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.share.Dl7Exporter;
import com.galrelin.common.divelog.widgets.LogListAdapter;

import java.util.ArrayList;
import java.util.List;

public class LogbookExportFragment extends Fragment {
	private View rootView;
	private ListView listView;
	private CheckBox selectAllBox;
	private Button exportButton;
	
	private DiveLogHeader[] headers;
	
	/**
	 * Set just before a setChecked call in code that will change the box, so that
	 * checkChangeListener skips its select-all or select-none pass once.
	 */
	private boolean updatingCheckAll;
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		// Refreshes the rows so their check marks follow the list's new checked state, then brings
		// the select-all box into sync.
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
			updateCheckAllState();
		}
	};
	
	private View.OnClickListener exportClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// List position i is matched with cache position i. An unchecked position is absent
			// from the checked array and reads as false.
			if (headers != null) {
				Dl7Exporter exporter = new Dl7Exporter();
				
				SparseBooleanArray checked = listView.getCheckedItemPositions();
				List<DiveLogHeader> selected = new ArrayList<DiveLogHeader>();
				
				for (int i=0; i<headers.length; i++) {
					if (checked.get(i)) {
						// Headers are fetched from the cache by list position, which relies on the
						// cache keeping the order of getAllHeaders().
						selected.add(DiveLogGlobals.logCache.loadHeader(getActivity(), i));
					}
				}
				
				// If nothing is checked, a toast is shown and nothing is exported.
				if (selected.size() == 0) {
					Toast.makeText(getActivity(),
							AppResources.string.toast_export_no_selection, Toast.LENGTH_LONG).show();
				}
				else {
					DiveLogHeader[] selectedArray = new DiveLogHeader[selected.size()];
					exporter.setContext(getActivity());
					exporter.share(selected.toArray(selectedArray));
				}
			}
		}
	};
	
	private CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton cb, boolean checked) {
			// A user toggle checks or clears every row. The final updateCheckAllState then finds
			// the box already in sync and changes nothing, which ends the chain of callbacks.
			if (updatingCheckAll)
				updatingCheckAll = false;
			else {
				if (checked) {
					for (int i=0; i<headers.length; i++)
						listView.setItemChecked(i, true);
				}
				else {
					for (int i=0; i<headers.length; i++)
						listView.setItemChecked(i, false);
				}
			}
			
			updateCheckAllState();
		}
	};
	
	/**
	 * With no headers the box is disabled. Otherwise allStatus is 1 when every row is checked, -1
	 * when none is, and 0 once any row differs from the first. An empty list leaves it at 0 and
	 * shows the partial label. The box stays checked only in the all case, so tapping it in the
	 * mixed state selects every row.
	 */
	private void updateCheckAllState() {
		if (headers == null) {
			selectAllBox.setEnabled(false);
		}
		else {
			SparseBooleanArray checked = listView.getCheckedItemPositions();
			int allStatus = 0;
			
			for (int i=0; i<headers.length; i++) {
				if (i == 0) {
					allStatus = checked.get(i) ? 1 : -1;
				}
				else if (allStatus != 0) {
					if (checked.get(i) && allStatus == -1)
						allStatus = 0;
					else if (checked.get(i) == false && allStatus == 1)
						allStatus = 0;
				}
			}
			
			switch (allStatus) {
			case 1:
				updatingCheckAll = !selectAllBox.isChecked();
				selectAllBox.setChecked(true);
				selectAllBox.setText(AppResources.string.label_export_select_all);
				break;
			case -1:
				updatingCheckAll = selectAllBox.isChecked();
				selectAllBox.setChecked(false);
				selectAllBox.setText(AppResources.string.label_export_select_none);
				break;
			default:
				updatingCheckAll = selectAllBox.isChecked();
				selectAllBox.setChecked(false);
				selectAllBox.setText(AppResources.string.label_export_select_some);
				break;
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		rootView = inflater.inflate(AppResources.layout.fragment_logbook_export, container, false);
		
		listView = (ListView) rootView.findViewById(AppResources.id.list_items);
		selectAllBox = (CheckBox) rootView.findViewById(AppResources.id.check_all_none);
		exportButton = (Button) rootView.findViewById(AppResources.id.button_export);
		
		listView.setOnItemClickListener(itemClickListener);
		exportButton.setOnClickListener(exportClickListener);
		selectAllBox.setOnCheckedChangeListener(checkChangeListener);
		
		// Without a cache or headers the list gets no adapter, and updateCheckAllState disables
		// the select-all box.
		if (DiveLogGlobals.logCache != null) {
			headers = DiveLogGlobals.logCache.getAllHeaders();
			
			if (headers != null) {
				listView.setAdapter(new LogListAdapter(getActivity(),
						AppResources.layout.list_loglist_checked_item,
						headers, listView));
				listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			}
		}
		
		updateCheckAllState();
		
		return rootView;
	}
}
