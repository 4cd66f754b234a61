/*
 * Summarises every cached log header into counts, total times and two records, and writes them
 * into the stats layout once, when the view is created. loadStats walks the cache and fills local
 * tallies, then passes each figure to a small setter that formats it into its text view. Each
 * setter does nothing when the view or the label is missing.
 */
package com.galrelin.common.divelog.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrelin.common.divelog.AppResources.id;
import com.galrelin.common.divelog.AppResources.layout;
import com.galrelin.common.divelog.DiveLogGlobals;
import com.galrelin.common.divelog.DiveLogPrefs;
import com.galrelin.common.divelog.local.DiveLogStore;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.units.UnitConverter;

import java.text.SimpleDateFormat;

/**
 * Fragment showing some general statistics about the contents of the logbook.
 * The statistics are based on the cached headers.
 */
public class LogbookStatsFragment extends Fragment
{
	private View statsView;
	
	private void loadStats()
	{
		DiveLogStore logStore;
		DiveLogHeader log;
		
		// Slot 0 holds all logs with a profile, then slot 1 imported, 2 manual, 3 planned and 4
		// virtual, matching the label order below.
		int counts[] = new int[5];
		float times[] = new float[5];
		float maxTimeValue = 0;
		float maxDepthValue = 0;
		DiveLogHeader maxTimeLog = null;
		DiveLogHeader maxDepthLog = null;
		boolean isDive;
		float logDepth;
		float logTime;
		
		logStore = DiveLogGlobals.logCache;
		// With no cache, nothing is written and the layout keeps its default text.
		if (logStore != null)
		{
			isDive = false;
			for (int i = 0; i < logStore.getHeaderCount(); i++)
			{
				log = logStore.loadHeader(getActivity(), i);
				if ((log != null) && (log.getProfile() != null))
				{
					logTime = log.getProfile().getTime();
					logDepth = log.getProfile().getDepth();
					counts[0]++;
					times[0] += logTime;
					
					// Every log with a profile counts toward the total. Type codes 1 to 4 go to
					// slots 4 down to 1, and only manual and imported logs (codes 3 and 4) can set
					// a record. isDive is set in each branch, so no value carries over from the
					// previous log.
					switch (log.getLogType())
					{
						//virtual dives
						case 1:
							counts[4]++;
							times[4] += logTime;
							isDive = false;
							break;

						//planned dives
						case 2:
							counts[3]++;
							times[3] += logTime;
							isDive = false;
							break;

						//manual logs
						case 3:
							counts[2]++;
							times[2] += logTime;
							isDive = true;
							break;

						//imported logs
						case 4:
							counts[1]++;
							times[1] += logTime;
							isDive = true;
							break;
						
						default:
							isDive = false;
					}
					
					if (isDive)
					{
						// The strict comparisons start from 0, so the first of several equal logs
						// is kept and zero values never count. If no log qualifies, the record
						// values show 0 and the titles are left unchanged.
						if (logDepth > maxDepthValue)
						{
							maxDepthValue = log.getProfile().getDepth();
							maxDepthLog = log;
						}
						if (logTime > maxTimeValue)
						{
							maxTimeValue = logTime;
							maxTimeLog = log;
						}
					}
				}
			}
						
			//counts
			setCountValue(id.lbl_counts_all_value, counts[0]);
			setCountValue(id.lbl_counts_import_value, counts[1]);
			setCountValue(id.lbl_counts_manual_value, counts[2]);
			setCountValue(id.lbl_counts_plan_value, counts[3]);
			setCountValue(id.lbl_counts_virtual_value, counts[4]);
			
			//times
			setTimeValue(id.lbl_times_all_value, times[0]);
			setTimeValue(id.lbl_times_import_value, times[1]);
			setTimeValue(id.lbl_times_manual_value, times[2]);
			setTimeValue(id.lbl_times_plan_value, times[3]);
			setTimeValue(id.lbl_times_virtual_value, times[4]);
			
			//records
			setTimeValue(id.lbl_records_longest_value, maxTimeValue);			
			setDepthValue(id.lbl_records_deepest_value, maxDepthValue);			
			setRecordTitle(id.lbl_records_deepest_title, maxDepthLog);
			setRecordTitle(id.lbl_records_longest_title, maxTimeLog);
		}
	}

	/**
	 * Converts seconds to hours and minutes and sets it as the value of a
	 * summary row.
	 * @param resourceId The id of the row.
	 * @param seconds The time in seconds.
	 */
	private void setTimeValue(int resourceId, float seconds)
	{
		int minutes;
		int hours;
		TextView toEdit;
		
		if (statsView != null)
		{
			toEdit = (TextView)statsView.findViewById(resourceId);
			if (toEdit != null)
			{
				// Seconds are truncated to whole minutes: 5430 s gives 90 min, shown as 1:30.
				minutes = (int)(seconds / 60);
				hours = minutes / 60;
				minutes = minutes % 60;
				toEdit.setText(String.format("%d:%02d", hours, minutes));
			}
		}
	}
	
	private void setCountValue(int resourceId, int count)
	{
		TextView toEdit;
		
		if (statsView != null)
		{
			toEdit = (TextView)statsView.findViewById(resourceId);
			if (toEdit != null)
				toEdit.setText(String.format("%d", count));
		}
	}
	
	private void setRecordTitle(int resourceId, DiveLogHeader log)
	{
		TextView toEdit;
		String title;
		
		if ((statsView == null) || (log == null))
		{
			return;
		}
		
		toEdit = (TextView)statsView.findViewById(resourceId);
		if (toEdit != null)
		{
			// The title joins the dive number, the display name and the dive date, which is
			// written in the default locale's date style.
			title = String.format(
					"#%d - %s - %s", 
					log.getDiveNumber(), 
					log.getDisplayName(), 
					log.getDiveDate().formatWithFormat((SimpleDateFormat)SimpleDateFormat.getDateInstance()));
			
			toEdit.setText(title);
		}
	}

	private void setDepthValue(int resourceId, float meters)
	{
		boolean useMetric;
		TextView toEdit;
		
		if (statsView != null)
		{
			toEdit = (TextView)statsView.findViewById(resourceId);
			if (toEdit != null)
			{
				useMetric = DiveLogPrefs.isFlagEnabled(getActivity(), getActivity().getIntent(), "com.galrelin.common.divelog.activities.PrefMetric");
				// Metric shows one decimal in meters; otherwise the depth is converted and rounded
				// to whole feet.
				if (useMetric)
					toEdit.setText(String.format("%.1f m", meters));
				else
					toEdit.setText(String.format("%.0f ft", UnitConverter.toFeet(meters)));
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		statsView = inflater.inflate(layout.fragment_logbook_stats, container, false);
		// Stats are loaded after inflation because every setter looks its label up in statsView;
		// they are not refreshed until the view is created again.
		loadStats();
		return statsView;
	}
}
