/*
 * Shows one dive log's profile chart with a movable time cursor and, below it, either tissue bars
 * or a dive computer face for the state at that cursor. The host's setters store the log and its
 * candidate earlier logs. loadProfiles then builds a chain of the chosen earlier logs plus the
 * analysed one and hands it to a background ProfileLoadTask, whose onProfilesReady callback stores
 * the states and redraws. Taps, the zoom, bars and computer buttons, and the layers dialog each
 * change shared fields (cursorTime, dataMode, the chart's zoom and series, selected) and then call
 * render or renderData, which read those fields back. The chart can only draw once onResume has
 * sized it from the laid-out image.
 */
package com.galrelin.common.divelog.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galrelin.common.divelog.DiveLogPrefs;
import com.galrelin.common.divelog.R;
import com.galrelin.common.divelog.chart.DiveProfileChart;
import com.galrelin.common.divelog.chart.ProfileChart;
import com.galrelin.common.divelog.local.IdiveComputerResources;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.simulator.ProfileLoadTask;
import com.galrelin.common.divelog.simulator.ProfilesListener;
import com.galrelin.common.libcomputer.DiveComputer;
import com.galrelin.common.simulation.DiveStatus;
import com.galrelin.common.simulation.Metric;
import com.galrelin.common.units.UnitConverter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Profile analysis of one log: the log and the earlier logs chosen with it are simulated in order
 * (simulator/ProfileLoadTask), and the last log's states are drawn with DiveProfileChart. A tap
 * on the chart moves the cursor; the values at the cursor are shown below it, with either the
 * tissue compartments (ProfileChart) or the simulation computer chosen in the settings drawing
 * that state. The layers menu picks the chart series and the earlier logs.
 * <p>
 * The host passes the log with setHeader and the candidate earlier logs with setHeaders (all are
 * chosen at first); getSelectedHeaders gives the ones still chosen. Until the simulation is done,
 * or when it fails, the logged samples alone are drawn.
 */
public class GraphAnalysisFragment extends Fragment implements ProfilesListener {

	/**
	 * Which view renderData fills below the chart. The bars and computer buttons each toggle their
	 * own mode against DATA_NONE, so choosing one mode replaces the other.
	 */
	private static final int DATA_NONE = 0;
	private static final int DATA_BARS = 1;
	private static final int DATA_COMPUTER = 2;

	/**
	 * Null until setHeader is called; render and loadProfiles do nothing without it and its
	 * profile.
	 */
	private DiveLogHeader header;
	private DiveLogHeader[] headers;
	/**
	 * Parallel to headers: selected[i] is the choice for headers[i]. Both are set only in
	 * setHeaders and are null together.
	 */
	private boolean[] selected;

	/**
	 * Simulated states, expected in time order. Null means a simulation is still owed, which
	 * onResume and the layers dialog use to start one.
	 */
	private List<DiveStatus> states;
	/**
	 * The running task. Its listener is cleared before it is dropped, so only the latest task
	 * reports back.
	 */
	private ProfileLoadTask loadTask;

	private final DiveProfileChart chart = new DiveProfileChart();
	private final ProfileChart barsChart = new ProfileChart();
	/**
	 * Made on the first successful press of the computer button and kept until onDestroy destroys
	 * it.
	 */
	private DiveComputer computer;

	private View rootView;
	private ImageView graphImage;
	private ImageView dataImage;
	private TextView cursorLabel;
	private TextView ndlLabel;
	private TextView ppo2Label;

	/**
	 * Cursor position in the same units as Metric.CurrentTime, since statusAtCursor compares the
	 * two directly.
	 */
	private float cursorTime;
	private int dataMode = DATA_NONE;
	/**
	 * True until onResume reads the preference. It picks the label format and is passed to the
	 * computer and the load task.
	 */
	private boolean metric = true;

	public GraphAnalysisFragment() {
	}

	/** The log to analyse; a different log starts a new simulation. */
	public void setHeader(DiveLogHeader value) {
		// Compared by identity, so passing the same object again keeps the states and the cursor.
		if (value != header) {
			header = value;
			states = null;
			cursorTime = 0;
			// When not resumed, the cleared states make the next onResume start the load.
			if (isResumed())
				loadProfiles();
		}
	}

	/** The earlier logs that may lead up to the analysed one, oldest first; all start chosen. */
	public void setHeaders(DiveLogHeader[] values) {
		headers = values;
		// This is rebuilt even for the same array, so choices made in the layers dialog are
		// dropped; the cursor is left where it was.
		selected = null;
		if (values != null) {
			selected = new boolean[values.length];
			for (int i = 0; i < selected.length; i++)
				selected[i] = true;
		}
		states = null;
		if (isResumed())
			loadProfiles();
	}

	/** The earlier logs still chosen, oldest first; empty when there are none. */
	public DiveLogHeader[] getSelectedHeaders() {
		List<DiveLogHeader> result = new ArrayList<DiveLogHeader>();
		if (headers != null) {
			for (int i = 0; i < headers.length; i++) {
				// Skips null entries and the analysed log itself, so that log never appears twice
				// in the chain. Whenever headers is set, selected has the same length.
				if (selected[i] && headers[i] != null && headers[i] != header)
					result.add(headers[i]);
			}
		}
		return result.toArray(new DiveLogHeader[result.size()]);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is never called for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_graph_analyze, menu);
	}

	/** Layers is handled here; edit goes on to the host, which swaps in the profile editor. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menuitem_layers) {
			showLayersDialog();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_log_graph_analysis, container, false);
		graphImage = (ImageView) rootView.findViewById(R.id.img_graph);
		dataImage = (ImageView) rootView.findViewById(R.id.img_data);
		cursorLabel = (TextView) rootView.findViewById(R.id.lbl_ext1);
		ndlLabel = (TextView) rootView.findViewById(R.id.lbl_ext2);
		ppo2Label = (TextView) rootView.findViewById(R.id.lbl_ext3);

		// Every touch event, not only the first press, moves the cursor, so dragging scrubs along
		// the dive. Returning true claims the gesture, so the move events keep arriving.
		graphImage.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				moveCursor(event.getX(), v.getWidth());
				return true;
			}
		});

		rootView.findViewById(R.id.btn_zoomcontrol).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 1, 2, 4 and back to the whole dive, centred on the cursor
				float zoom = chart.getZoom() >= 4 ? 1 : chart.getZoom() * 2;
				// A zoom outside the doubling steps, say 3, gives 6 on the next press and 1 on the
				// one after. The offset is the cursor time divided by 60; for example, 1800 gives
				// 30.
				chart.setZoom(zoom);
				chart.setCenterOffset(cursorTime / 60);
				render();
			}
		});

		rootView.findViewById(R.id.btn_nitrobars).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pressing bars while the computer is shown switches straight to bars.
				dataMode = (dataMode == DATA_BARS) ? DATA_NONE : DATA_BARS;
				renderData();
			}
		});

		rootView.findViewById(R.id.btn_computer).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dataMode == DATA_COMPUTER) {
					dataMode = DATA_NONE;
				} else {
					// The companion app holds the computer skins; without it the user is told so
					if (!IdiveComputerResources.checkIdiveInstalled(getActivity()))
						return;
					// Created once and reused. A failed open leaves it null, so the next press
					// tries again.
					if (computer == null)
						computer = openComputer(getActivity());
					if (computer == null) {
						Toast.makeText(getActivity(), R.string.toast_error_computer_unavailable, Toast.LENGTH_LONG).show();
						return;
					}
					dataMode = DATA_COMPUTER;
				}
				renderData();
			}
		});

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Read on every resume, so a settings change is picked up on return; an already open
		// computer is switched too.
		metric = DiveLogPrefs.isFlagEnabled(getActivity(), getActivity().getIntent(),
				"com.galrelin.common.divelog.activities.PrefMetric");
		if (computer != null)
			computer.setMetric(metric);

		// The chart is sized once the image has its layout size
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!isAdded())
					return;
				if (graphImage.getWidth() > 0) {
					if (!chart.isInitialized())
						chart.setup(graphImage.getWidth(), graphImage.getHeight());
					render();
				} else {
					handler.postDelayed(this, 10);
				}
			}
		}, 10);

		// Catches the first show, and a log or list set while the fragment was not resumed.
		if (states == null)
			loadProfiles();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Without clearing the listener, a task still running would call onProfilesReady on the
		// destroyed fragment.
		if (loadTask != null)
			loadTask.setListener(null);
		if (computer != null)
			computer.destroy();
	}

	/** Simulates the chosen earlier logs and then the analysed one, in the background. */
	private void loadProfiles() {
		// The old task is only detached, so any result it still delivers is ignored instead of
		// mixing with the new run.
		if (loadTask != null)
			loadTask.setListener(null);
		loadTask = null;
		// With no profile there is nothing to simulate, and both loadTask and states stay null.
		if (header == null || header.getProfile() == null)
			return;

		DiveLogHeader[] earlier = getSelectedHeaders();
		// For example, chosen earlier logs A and B with analysed log H give the chain [A, B, H],
		// with H always last.
		DiveLogHeader[] chain = new DiveLogHeader[earlier.length + 1];
		System.arraycopy(earlier, 0, chain, 0, earlier.length);
		chain[earlier.length] = header;

		loadTask = new ProfileLoadTask();
		// The simulator's "default safety" is the 5 m safety stop; imperial users get 15 ft
		loadTask.setSaltWater(metric);
		loadTask.setListener(this);
		loadTask.execute(chain);
	}

	@Override
	public void onProfilesReady(List<DiveStatus> result) {
		// A null or empty result is kept as is. render then falls back to the logged samples and
		// clears the cursor labels.
		states = result;
		render();
	}

	/** Draws the chart of the analysed log, then the cursor values and the data view. */
	private void render() {
		// Callers are the resume poll, taps, buttons and the task callback. Before the chart is
		// sized, or after detaching, nothing is drawn.
		if (!isAdded() || !chart.isInitialized() || header == null || header.getProfile() == null)
			return;

		chart.setCursorTime(cursorTime);
		Bitmap bitmap;
		// Until states exist, only the logged samples are drawn.
		if (states != null && states.size() > 0)
			bitmap = chart.renderChart(header, states, getActivity());
		else
			bitmap = chart.renderChart(header, getActivity());
		if (bitmap != null)
			graphImage.setImageBitmap(bitmap);

		DiveStatus status = statusAtCursor();
		if (status != null) {
			// The time is split into minutes and seconds, so 754 shows as 12 and 34. Depth is
			// converted to feet only for the label.
			int seconds = (int) status.getMetric(Metric.CurrentTime);
			float depth = status.getMetric(Metric.CurrentDepth);
			if (metric)
				cursorLabel.setText(getString(R.string.format_graph_cursor_metric, seconds / 60, seconds % 60, depth));
			else
				cursorLabel.setText(getString(R.string.format_graph_cursor_imperial, seconds / 60, seconds % 60,
						UnitConverter.toFeet(depth)));
			// NoDecoTime is divided by 60 and truncated, so 599 shows as 9.
			ndlLabel.setText(getString(R.string.format_graph_ndl, (int) (status.getMetric(Metric.NoDecoTime) / 60)));
			ppo2Label.setText(getString(R.string.format_graph_ppo2, status.getMetric(Metric.PPO2)));
		} else {
			cursorLabel.setText(null);
			ndlLabel.setText(null);
			ppo2Label.setText(null);
		}
		// The data view follows the same cursor state, so it is redrawn each time as well.
		renderData();
	}

	/** Shows the tissue bars or the dive computer for the state at the cursor, or nothing. */
	private void renderData() {
		DiveStatus status = statusAtCursor();
		Bitmap bitmap = null;
		// A GONE data image has no size, so 320 by 160 is the floor. The bars chart keeps whatever
		// size it had at its first initialization.
		int width = Math.max(dataImage.getWidth(), 320);
		int height = Math.max(dataImage.getHeight(), 160);

		// With fewer than 16 compartments, no bars are drawn and the image is hidden.
		if (status != null && dataMode == DATA_BARS && status.getCompartmentCount() >= 16) {
			if (!barsChart.isInitialized())
				barsChart.initialize(width, height);
			bitmap = barsChart.renderProfile(status, getActivity());
		} else if (status != null && dataMode == DATA_COMPUTER && computer != null) {
			// The computer face gets a fixed 300 by 300 black bitmap. When draw returns false, the
			// image is hidden instead.
			bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(Color.BLACK);
			if (!computer.draw(canvas, status))
				bitmap = null;
		}

		dataImage.setImageBitmap(bitmap);
		// GONE rather than INVISIBLE, so an empty data view takes no room in the layout.
		dataImage.setVisibility(bitmap == null ? View.GONE : View.VISIBLE);
	}

	/** Turns a tap at x on a view of the given width into a time on the chart's axis. */
	private void moveCursor(float x, int viewWidth) {
		if (!chart.isInitialized() || viewWidth <= 0)
			return;
		// The touch x is in view pixels, while the chart maps times in bitmap pixels. Example: a
		// view 540 wide, a chart 1080 wide and a tap at 270 give 540. With the axis running from x
		// 40 to 1040 and times 0 to 3600, f is 0.5 and the cursor moves to 1800.
		float bitmapX = x * chart.getWidth() / viewWidth;
		PointF start = chart.convertToPoint(0, chart.getMinTime());
		PointF end = chart.convertToPoint(0, chart.getMaxTime());
		// Guards the division below against an empty or reversed axis.
		if (end.x <= start.x)
			return;
		// Taps left or right of the plotted area clamp to the first or last time.
		float f = Math.max(0, Math.min(1, (bitmapX - start.x) / (end.x - start.x)));
		cursorTime = chart.getMinTime() + f * (chart.getMaxTime() - chart.getMinTime());
		render();
	}

	/** The last simulated state at or before the cursor (the first one before it starts). */
	private DiveStatus statusAtCursor() {
		if (states == null || states.size() == 0)
			return null;
		// Starting from the first state means a cursor before it still gets that state rather than
		// null.
		DiveStatus result = states.get(0);
		for (DiveStatus status : states) {
			// The early break relies on time order. Example: with states at 0, 10 and 20 and the
			// cursor at 15, the state at 10 is returned.
			if (status.getMetric(Metric.CurrentTime) > cursorTime)
				break;
			result = status;
		}
		return result;
	}

	/** The series of the chart and the earlier logs, each to be switched on or off. */
	private void showLayersDialog() {
		final String[] seriesNames = getResources().getStringArray(R.array.graph_series_names);
		final int logCount = headers == null ? 0 : headers.length;
		// One list holds the chart series first, then one row per earlier log, so log i sits at
		// index seriesNames.length + i.
		String[] items = new String[seriesNames.length + logCount];
		// Clicks change only this array. Cancel discards it and OK applies it.
		final boolean[] checked = new boolean[items.length];

		for (int i = 0; i < seriesNames.length; i++) {
			items[i] = seriesNames[i];
			checked[i] = chart.isSeriesEnabled(i);
		}
		for (int i = 0; i < logCount; i++) {
			// A null log still gets a row with an empty name, so indexes stay aligned with headers
			// and selected.
			String name = headers[i] == null ? "" : headers[i].getDisplayName();
			items[seriesNames.length + i] = getString(R.string.label_graph_earlier_dive, name);
			checked[seriesNames.length + i] = selected[i];
		}

		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.title_graph_layers)
				.setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						checked[which] = isChecked;
					}
				})
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						boolean logsChanged = false;
						for (int i = 0; i < seriesNames.length; i++)
							chart.setSeriesEnabled(checked[i], i);
						for (int i = 0; i < logCount; i++) {
							if (selected[i] != checked[seriesNames.length + i]) {
								selected[i] = checked[seriesNames.length + i];
								logsChanged = true;
							}
						}
						// Only a real change to the chosen logs starts a new simulation. Until it
						// returns, render shows the logged samples.
						if (logsChanged) {
							states = null;
							loadProfiles();
						}
						render();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/**
	 * Opens the simulation computer chosen in the settings: its skin is the raw resource named
	 * after its folder in the companion app. Null when that skin can't be read.
	 */
	private DiveComputer openComputer(Context context) {
		String folder = DiveLogPrefs.getSimulationComputerToShow(context);
		try {
			// An id of 0 means no such resource. A failed package lookup throws the
			// NameNotFoundException caught below.
			int id = IdiveComputerResources.getRawId(context, folder);
			if (id == 0)
				return null;
			InputStream stream = IdiveComputerResources.openRawResource(context, id);
			DiveComputer result = new DiveComputer();
			// Units are set before open, using the value read at the last resume.
			result.setMetric(metric);
			result.open(stream, folder + ".zip", context);
			stream.close();
			return result;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}
}
