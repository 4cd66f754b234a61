/*
 * Builds the dive-profile chart for one log and overlays a thumbnail button for each photo taken
 * during the dive, linked to a swipeable photo pager. onResume reads the log's photo URIs and
 * keeps those whose media-store time lies inside the dive window. For each kept photo it works out
 * the offset in seconds and an interpolated depth, then feeds these entries to the pager. It then
 * polls until the chart view has been laid out and calls renderGraph, which places the buttons at
 * the chart points for those times and depths. selectPhoto keeps the pager page and the
 * highlighted button in step, whether the choice comes from a tap or a swipe; setDiveLog must be
 * called before the fragment resumes.
 */
package com.galrelin.common.divelog.fragments;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.galrelin.common.divelog.AppResources;
import com.galrelin.common.divelog.AppResources.id;
import com.galrelin.common.divelog.AppResources.layout;
import com.galrelin.common.divelog.AppResources.string;
import com.galrelin.common.divelog.DiveLogPrefs;
import com.galrelin.common.divelog.chart.DiveProfileChart;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.log.DiveLogProfile;
import com.galrelin.common.divelog.widgets.PhotoEntry;
import com.galrelin.common.divelog.widgets.PhotoPagerAdapter;
import com.galrelin.common.units.UnitConverter;
import com.galrelin.common.util.DateTime;
import com.galrelin.common.util.MediaItem;
import com.galrelin.common.util.MediaStoreHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Fragment for showing the dive profile graph and the user photos taken during the dive.
 * Each photo is drawn on the chart at the time it was taken, as a small thumbnail button.
 * Tapping a thumbnail selects the photo in the timeline pager, and paging through the
 * timeline highlights the matching thumbnail on the chart.
 */
public class LogGraphTimelineFragment extends Fragment
{
	//UI
	private ViewGroup graphRootLayout;
	private ImageView graphImage;
	private ViewGroup graphLayout;
	private ViewPager timelinePager;
	/**
	 * Buttons currently on the chart, each tagged with its Integer index into photoUris; the list
	 * is rebuilt on every renderGraph call.
	 */
	private List<ImageButton> timelineButtons;
	/**
	 * Platform button drawable, looked up by name in onCreate and put back on every button that is
	 * not selected.
	 */
	private int defaultButtonBackground;
	
	//Renderer
	private DiveProfileChart graphRenderer;
	
	/**
	 * The three arrays are parallel and indexed by photo position in the log, while timelineItems
	 * holds only photos inside the dive window, so a page number is not a photo index: with photos
	 * 0, 1 and 2 and photo 1 outside the window, pages 0 and 1 map to photos 0 and 2.
	 */
	private Uri photoUris[];
	private MediaItem photoInfos[];
	private Bitmap photoBitmaps[];
	private ArrayList<PhotoEntry> timelineItems;
	
	private int selectedIndex;
	
	//Data
	private DiveLogHeader diveLog;
	
	private View.OnClickListener buttonClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			int photoIndex;
			
			// The tag set in renderGraph is the photo index, not the page number.
			photoIndex = (Integer)v.getTag();			
			selectPhoto(photoIndex);
		}
	};
	
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() 
	{
		@Override
		public void onPageScrollStateChanged(int page)
		{
		}
		
		@Override
		public void onPageScrolled(int page, float position, int positionOffset)
		{
		}
		
		// The photo index of the page goes to selectPhoto, which finds the matching pager item
		// and button.
		@Override
		public void onPageSelected(int page)
		{
			selectPhoto(timelineItems.get(page).index);
		}
	};
	
	private void renderGraph()
	{
		Bitmap chartBitmap;
		boolean useMetric;
		int margins;
		int buttonSize;
		float buttonDepth;
		float buttonSeconds;
		PointF buttonPoint;
		DisplayMetrics displayMetrics;
		
		int firstPhotoIndex;
		
		// This runs from a delayed callback, so the fragment may already be detached, and
		// getActivity would then be unusable.
		if (!isAdded())
		{
			return;
		}
		
		// Removing the previous buttons first keeps repeated renders from stacking duplicates on
		// the chart.
		for (ImageButton oldButton : timelineButtons)
		{
			graphLayout.removeView(oldButton);
		}
		timelineButtons.clear();
				
		//Draw cursor line
		//Cursor line is a position marker for synchronizing the graph with the slider pager.
		if (!graphRenderer.isInitialized())
		{
			graphRenderer.setup(graphImage.getWidth(), graphImage.getHeight());
		}
		graphRenderer.setCursorTime(0f);
				
		//Render chart
		chartBitmap = graphRenderer.renderChart(diveLog, getActivity());
		// A null bitmap means the chart could not be drawn, and no buttons are placed then.
		if (chartBitmap == null)
		{
			Toast.makeText(getActivity().getBaseContext(), string.toast_error_log_nograph, Toast.LENGTH_LONG).show();
		}
		else
		{
			graphImage.setVisibility(View.VISIBLE);
			graphImage.setImageBitmap(chartBitmap);
						
			useMetric = DiveLogPrefs.isFlagEnabled(getActivity(), getActivity().getIntent(), "com.galrelin.common.divelog.activities.PrefMetric");
			
			//Draw photo buttons
			if ((photoUris != null) && (diveLog != null) && (diveLog.getProfile() != null))
			{
				//Calculate button size
				displayMetrics = new DisplayMetrics();
				getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
				// Sizes are given in dp and converted to pixels: 32 dp of image plus 3 dp of
				// padding on each side, so at a density of 2 the padding is 6 px and the square is
				// 64 + 12 = 76 px.
				margins = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, displayMetrics);
				buttonSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32f, displayMetrics) + (margins * 2);
				
				
				firstPhotoIndex = -1;
				//Parse data
				for (int i = 0; i < photoUris.length; i++)
				{
					if (photoBitmaps[i] != null)
					{
						if (firstPhotoIndex < 0)
						{
							firstPhotoIndex = i;
						}
						
						ImageButton imgButton = new ImageButton(getActivity());
						imgButton.setImageBitmap(photoBitmaps[i]);
						imgButton.setPadding(margins, margins, margins, margins);
						
						FrameLayout.LayoutParams buttonParam;
						buttonParam = new FrameLayout.LayoutParams(buttonSize, buttonSize);
						buttonParam.gravity = Gravity.TOP | Gravity.LEFT;
						
						buttonSeconds = 0;
						buttonDepth = 0;
						// Finds the timeline entry for photo i and stops at the first match by
						// pushing j past the end. A bitmap exists only for photos that got an
						// entry, so a match is expected. Depth goes to feet when the metric
						// preference is off, before it is mapped to a chart point.
						for (int j = 0; j < timelineItems.size(); j++)
						{
							if (timelineItems.get(j).index == i)
							{
								buttonDepth = timelineItems.get(j).depth;
								if (!useMetric)
								{
									buttonDepth = UnitConverter.toFeet(buttonDepth);
								}
								
								buttonSeconds = timelineItems.get(j).seconds;
								j = timelineItems.size();
							}
						}
						
						buttonPoint = graphRenderer.convertToPoint(buttonDepth, buttonSeconds);
						
						// Subtracting half the size centres the button on the chart point, given
						// as margins from the top-left of the layout.
						buttonParam.setMargins((int)buttonPoint.x - (buttonSize / 2), (int)buttonPoint.y - (buttonSize / 2), 0, 0);
						
						imgButton.setTag(i);
						imgButton.setOnClickListener(buttonClickListener);
						timelineButtons.add(imgButton);
						graphLayout.addView(imgButton, buttonParam);
					}
				}
				
				// Highlights the earliest photo that has a button and moves the pager to it.
				if (firstPhotoIndex >= 0)
				{
					selectPhoto(firstPhotoIndex);
				}				
			}
		}		
	}

	/**
	 * photoIndex is an index into photoUris. The matching pager item is shown and only the
	 * matching button, if any, is highlighted.
	 */
	private void selectPhoto(int photoIndex)
	{
		// Pages are searched by photo index because page numbers and photo indexes differ; a photo
		// with no page leaves the pager where it is.
		for (int j = 0; j < timelineItems.size(); j++)
		{
			if (timelineItems.get(j).index == photoIndex)
			{
				// A page change fires onPageSelected, which calls back into this method with the
				// same index; that nested call asks for the page that is already current.
				timelinePager.setCurrentItem(j, true);
			}
		}
		
		for (ImageButton button : timelineButtons)
		{
			if (((Integer)button.getTag()).intValue() == photoIndex)
			{
				button.setBackgroundResource(AppResources.DiveIcons.timeline_highlight);
			}
			else
			{
				button.setBackgroundResource(defaultButtonBackground);
			}
		}
		
		selectedIndex = photoIndex;
	}
	
	//Interface
	public void setDiveLog(DiveLogHeader log)
	{
		diveLog = log;
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if (graphRenderer == null)
		{
			graphRenderer = new DiveProfileChart();
		}
		
		defaultButtonBackground = getResources().getIdentifier("btn_default_holo_light", "drawable", "android");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{			
		graphRootLayout = (ViewGroup)inflater.inflate(layout.fragment_log_graph_timeline, container, false);
		graphLayout = (ViewGroup)graphRootLayout.findViewById(id.layout_graph);
		graphImage = (ImageView)graphRootLayout.findViewById(id.img_graph);
		
		timelinePager = (ViewPager)graphRootLayout.findViewById(id.gal_timeline);
		timelinePager.addOnPageChangeListener(pageChangeListener);
		
		// A fresh empty list is made for each new view; renderGraph and selectPhoto both iterate
		// it, so it must exist before either runs.
		timelineButtons = new ArrayList<ImageButton>();
		
		return graphRootLayout;
	}
	
	@Override
	public void onResume()
	{
		Handler handler;
		Runnable r;
		
		PhotoPagerAdapter adapter;	
		Calendar cal;
		DateTime time;
		DateTime first;
		DateTime last;
		
		DiveLogProfile profile;
		DiveLogProfile.DiveSample sample;
		DiveLogProfile.DiveSample prevSample;
		float factor;
		
		super.onResume();
		
		// With no log or no user data the photo list is empty, so no pages or buttons are made.
		if ((diveLog != null) && (diveLog.getUserData() != null))
		{
			photoUris = diveLog.getUserData().getPhotoArray();
			// The log gives null when it holds no photos.
			if (photoUris == null)
				photoUris = new Uri[0];
		}
		else
		{
			photoUris = new Uri[0];
		}
		
		//Bind photos
		if (photoUris != null)
		{
			photoBitmaps = new Bitmap[photoUris.length];
			photoInfos = new MediaItem[photoUris.length];
			timelineItems = new ArrayList<PhotoEntry>();
			
			for (int i = 0; i < photoUris.length; i++)
			{
				// A URI the media store cannot resolve gives no entry, so that photo gets neither
				// a page nor a button.
				photoInfos[i] = MediaStoreHelper.queryByUri(getActivity(), photoUris[i]);
				if (photoInfos[i] != null)
				{
					cal = Calendar.getInstance();
					cal.setTimeInMillis(photoInfos[i].dateAdded);
					time = new DateTime(cal);
					first = diveLog.getUserData().getDiveDate();
					last = diveLog.getUserData().getDiveDateLocal();
					
					// A photo is kept only if its time is not before the first dive date and not
					// after the second, with both ends inclusive.
					if (first.compareWith(time) <= 0 && last.compareWith(time) >= 0)
					{
						photoBitmaps[i] = MediaStoreHelper.loadThumbnail(getActivity(), photoInfos[i]);
						
						PhotoEntry photo = new PhotoEntry();
						photo.index = i;
						photo.uri = photoUris[i];
						// Seconds since the dive start: a photo taken 5 minutes in gives 300000 ms
						// / 1000 = 300.
						photo.seconds = (int)(time.toMillis() - diveLog.getUserData().getDiveDate().toMillis()) / 1000;
						photo.depth = 0;
						
						//calculate depth
						profile = diveLog.getProfile();
						sample = prevSample = null;
						// Samples are scanned in order for the first one later than the photo. The
						// depth is then blended linearly between that sample and the one before,
						// with factor being the share of the interval already passed. A photo
						// earlier than every sample takes the first sample's depth, and one later
						// than all samples keeps depth 0.
						for (int j = 0; j < profile.getPointCount(); j++)
						{
							sample = profile.getSample(j);
							if (sample.time > photo.seconds)
							{
								if (prevSample == null)
								{
									photo.depth = sample.depth;
								}
								else
								{
									factor = (photo.seconds - prevSample.time) / (sample.time - prevSample.time);
									photo.depth = sample.depth * factor + prevSample.depth * (1 - factor);
								}
								break;
							}
							else
							{
								prevSample = sample;
							}
						}
						
						timelineItems.add(photo);
					}
				}
			}
		}
				
		adapter = new PhotoPagerAdapter(
				getActivity(), 
				layout.list_photo_timeline_item,
				timelineItems);
		
		// The pager labels depth in meters only when the metric preference is on.
		adapter.setDepthInMeters(
				DiveLogPrefs.isFlagEnabled(getActivity(), getActivity().getIntent(), "com.galrelin.common.divelog.activities.PrefMetric"));
		timelinePager.setAdapter(adapter);
		
		//Draw graph
		handler = new Handler();
		// The chart view has zero width until layout has run, so the runnable re-posts itself
		// every 10 ms until the view has a size. It then sets up or resizes the renderer and
		// draws. The getActivity check ends the polling once the fragment is detached.
		r = new Runnable()
		{
			public void run()
			{
				if (getActivity() != null)
				{
					if (graphImage.getWidth() > 0)
					{
						if (!graphRenderer.isInitialized())
						{
							graphRenderer.setup(graphImage.getWidth(), graphImage.getHeight());
						}
						else
						{
							graphRenderer.resize(graphImage.getWidth(), graphImage.getHeight());
						}
						
						renderGraph();	
					}
					else
					{
						handler.postDelayed(this, 10);
					}
				}
			}
		};
		handler.postDelayed(r, 10);
	}
}
