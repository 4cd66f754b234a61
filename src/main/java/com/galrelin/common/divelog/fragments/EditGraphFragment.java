/*
 * Lets the user draw a dive profile as a depth-over-time line on a grid and writes it back to the
 * header's DiveLogProfile. The editable vertices sit in points, between an implied start at (0, 0)
 * and an implied end at (xMax, 0). Touch events move a provisional dragPoint, and snapDepth lines
 * its depth up with its neighbours. Releasing the finger splices dragPoint into the list and
 * pushes the list to the profile. redraw paints the grid into one ImageView only when
 * backgroundDirty is set, and paints the line into a transparent overlay on every call. The grid
 * needs the measured view size, so onResume waits for layout before initGraph runs, and the size
 * dialog changes the axis limits through dismissListener.
 */
package com.galrelin.common.divelog.fragments;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galrelin.common.divelog.AppResources;
import com.galrelin.common.divelog.DiveLogGlobals;
import com.galrelin.common.divelog.DiveLogPrefs;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.log.DiveLogProfile;
import com.galrelin.common.divelog.widgets.ProfileSizeDialog;
import com.galrelin.common.grid.GridArea;
import com.galrelin.common.grid.GridRenderer;
import com.galrelin.common.license.level.AccessLevel;
import com.galrelin.common.units.UnitConverter;

import java.util.ArrayList;
import java.util.List;

public class EditGraphFragment extends Fragment {
	private View rootView;
	
	private ImageView backgroundImage;
	private ImageView foregroundImage;
	private TextView positionLabel;
	
	/**
	 * Holds time in seconds on x and depth on y, with xMin and yMin kept at 0. It stays null until
	 * initGraph runs after layout, and every touch and draw path reads it.
	 */
	private GridArea graph;
	/**
	 * Set when the grid or units change, so the next redraw rebuilds the background bitmap. The
	 * overlay is redrawn whether or not this is set.
	 */
	private boolean backgroundDirty;
	
	private Paint backgroundPaint;
	private Paint startMarkerPaint;
	private Paint endMarkerPaint;
	private Paint cursorPaint;
	private Paint linePaint;
	private Paint selectedLinePaint;
	
	private DisplayMetrics displayMetrics;
	
	/**
	 * Read from preferences in onResume. It selects 3 m depth snapping and rounding, and picks
	 * feet for the position label.
	 */
	private boolean metric;
	
	/**
	 * Intermediate vertices in ascending time order. The fixed start and end points are not stored
	 * here.
	 */
	private List<PointF> points;
	/**
	 * The point under the finger during a touch, in graph units, and null otherwise. redraw
	 * splices it into the line without it being in points.
	 */
	private PointF dragPoint;
	/**
	 * False when the touch began on an existing vertex, which is removed at that moment. A tap
	 * there deletes the vertex, while a hold of more than 100 ms puts it back at the release
	 * position.
	 */
	private boolean dragging;
	
	private DiveLogHeader header;
	private DiveLogProfile profile;
	
	/**
	 * Guards onDismiss so that a dialog closed by cancel, or one dismissed after a resize was
	 * already applied, does not apply new limits.
	 */
	private boolean cancelled;
	
	private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
		// Reads the new (time, depth) pair from the dialog and rejects it unless both values are
		// positive and within the caps of the current access level. It then rounds the axes up to
		// whole grid steps and marks the background for a rebuild.
		@Override
		public void onDismiss(DialogInterface dialog) { if (!cancelled) {
			PointF newSize = ProfileSizeDialog.getInstance().getValues();
			AccessLevel nextRestriction;
			float maxTime;
			float maxDepth;
			
			// Without a billing client the Tech caps apply. Tech has no next level, so the error
			// path reopens the dialog rather than calling createIntent on the missing client.
			AccessLevel restrictionLevel = (DiveLogGlobals.billingClient != null) ? DiveLogGlobals.billingClient.getConfig() : AccessLevel.Tech;
			
			// Each level sets a time cap in seconds and a depth cap, plus the level offered when a
			// cap is exceeded. For example, Full allows 75 * 60 = 4500 s and a depth of 40.
			switch (restrictionLevel) {
			case Full:
				nextRestriction = AccessLevel.Nitrox;
				maxTime = 75 * 60.0f;
				maxDepth = 40.0f;
				break;
			case Nitrox:
				nextRestriction = AccessLevel.Tech;
				maxTime = 90 * 60.0f;
				maxDepth = 50.0f;
				break;
			case Tech:
				nextRestriction = AccessLevel.None;
				maxTime = 300 * 60.0f;
				maxDepth = 300.0f;
				break;
			default:
				nextRestriction = AccessLevel.Full;
				maxTime = 60 * 60.0f;
				maxDepth = 20.0f;
				break;
			}

			// An out-of-range value leaves the graph unchanged. After the toast, lower levels open
			// the purchase screen for the next level, and the top level reopens the dialog for
			// another try.
			if (newSize.x <= 0 || newSize.y <= 0 || newSize.x > maxTime || newSize.y > maxDepth) {
				Toast toast = Toast.makeText(getActivity(), AppResources.string.toast_error_invalid_graph_limits, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				
				if (nextRestriction != AccessLevel.None) {
					Intent intent = DiveLogGlobals.billingClient.createIntent(getActivity(), nextRestriction);
					EditGraphFragment.this.startActivity(intent);
				}
				else {
					showLimitsDialog();
				}
				return;
			}
			
			graph.xMin = 0.0f;
			graph.xMax = newSize.x;
			graph.yMin = 0.0f;
			graph.yMax = newSize.y;
			
			// Rounds the time axis up to whole 600 s grid steps. For example, 1500 s gives 1500 /
			// 600 = 2.5, so xMax becomes (2 + 1) * 600 = 1800, while an exact multiple is kept as
			// it is.
			if ((graph.xMax / 600.0f) != (int)(graph.xMax / 600.0f)) {
				graph.xMax = ((int)(graph.xMax / 600.0f) + 1) * 600;
			}
			// Depth is rounded up the same way; for example, metric 20 becomes (6 + 1) * 3 = 21.
			// The imperial step is close to the imperial gridLines.yStep used in redraw.
			float depthPrecision = metric ? 3.0f : 3.0481f;
			if ((graph.yMax / depthPrecision) != (int)(graph.yMax / depthPrecision)) {
				graph.yMax = ((int)(graph.yMax / depthPrecision) + 1) * depthPrecision;
			}
			
			// The profile stores the size as entered, not the rounded axis limits.
			if (profile != null) {
				profile.setDepth(newSize.y);
				profile.setTime(newSize.x);
			}
			
			backgroundDirty = true;
			redraw();
			
			// Detaches both listeners and sets cancelled, so no later dismissal of the dialog
			// reapplies this result.
			cancelListener.onCancel(dialog);
		}}
	};
	
	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		// Also called after a successful resize. The dialog comes from getInstance(), so clearing
		// its listeners stops it from calling back into this fragment.
		@Override
		public void onCancel(DialogInterface dialog) {
			ProfileSizeDialog.getInstance().setOnDismissListener(null);
			ProfileSizeDialog.getInstance().setOnCancelListener(null);
			cancelled = true;
		}
	};
	
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		// Down and move track the finger as dragPoint and show its depth and m:ss time. Up commits
		// dragPoint into points and saves the list to the profile. All three actions return true,
		// so the view keeps receiving the gesture.
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean result = false;

			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				PointF position = toGraphPoint(event);
				
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
					dragging = true;
					
					// The hit radius is one sixth of an inch: graph units per pixel times
					// densityDpi / 6 pixels. Only the first vertex found within it on both axes is
					// removed.
					float yStep = graph.yMax / graph.bounds.height();
					float xStep = graph.xMax / graph.bounds.width();
					float xMin = xStep * displayMetrics.densityDpi / 6.0f;
					float yMin = yStep * displayMetrics.densityDpi / 6.0f;
	
					for (int i=0; i<points.size(); i++) {
						if (Math.abs(points.get(i).x - position.x) < xMin &&
								Math.abs(points.get(i).y - position.y) < yMin) {
							dragging = false;
							points.remove(i);
							break;
						}
					}
				}
				
				dragPoint = position;
				// Snaps the depth to an adjacent vertex when it is within an eighth of an inch of
				// it, so level segments line up.
				dragPoint.y = snapDepth();
				redraw();
				
				// Shows time as whole minutes and seconds. For example, 754.6 s truncates to 754,
				// which prints as 12 and 754 % 60 = 34.
				if (metric)
					positionLabel.setText(String.format(getString(AppResources.string.label_edit_position_metric),
							dragPoint.y, (int)(dragPoint.x / 60.f), (int)dragPoint.x % 60));
				else
					positionLabel.setText(String.format(getString(AppResources.string.label_edit_position_imperial),
							UnitConverter.toFeet(dragPoint.y), (int)(dragPoint.x / 60.f), (int)dragPoint.x % 60));
				result = true;
				break;
			case MotionEvent.ACTION_UP:
				positionLabel.setText(AppResources.string.label_edit_position_none);
	
				// Commits the point unless this was a tap of 100 ms or less on an existing vertex,
				// in which case that vertex stays deleted.
				if (dragging || event.getEventTime() - event.getDownTime() > 100) {
					PointF lastPoint = new PointF(0, 0);
					PointF nextPoint = new PointF(graph.xMax, 0);
					PointF point;
					
					// Inserts dragPoint before the first vertex that lies after it in time, and
					// only when it falls strictly between its neighbours' times. A release at the
					// same time as a vertex, or at or beyond 0 or xMax, adds nothing.
					for (int i=0; i<=points.size(); i++) {
						if (i < points.size()) point = points.get(i);
						else point = nextPoint;
						
						if (lastPoint.x < dragPoint.x && point.x > dragPoint.x) {
							points.add(i, dragPoint);
							break;
						}
						
						lastPoint = point;
					}
				}
				
				dragPoint = null;
				dragging = false;
				
				// The profile receives the whole list after every release, including releases that
				// only deleted a vertex.
				if (profile != null) {
					profile.setPoints(points);
				}
				redraw();
				
				result = true;
				break;
			}
			
			return result;
		}
	};
	
	/**
	 * Converts view pixel coordinates to time and depth through the grid's own mapping.
	 */
	private PointF toGraphPoint(MotionEvent event) {
		PointF position = new PointF(event.getX(), event.getY());
		return graph.pixelToValue(position);
	}
	
	/**
	 * Opens the size dialog prefilled with the current axis limits and attaches this fragment's
	 * listeners. cancelled is reset so the next dismissal is applied.
	 */
	private void showLimitsDialog() {
		ProfileSizeDialog.getInstance().setup(getActivity(),
				graph.yMax, graph.xMax, metric, android.R.style.Theme_Holo_Dialog);
		ProfileSizeDialog.getInstance().setOnDismissListener(dismissListener);
		ProfileSizeDialog.getInstance().setOnCancelListener(cancelListener);
		ProfileSizeDialog.getInstance().show();
		cancelled = false;
	}
	
	/**
	 * Builds the grid to the measured background size, so the view must already be laid out.
	 * Limits come from the profile, or default to 30 minutes by 20 when there is none, and a
	 * profile without a positive size opens the size dialog. It also creates the paints and reads
	 * the display metrics that the hit and snap radii depend on.
	 */
	private void initGraph() {
		graph = new GridArea(new Rect(0, 0, backgroundImage.getWidth(), backgroundImage.getHeight()));
		graph.padding = new Rect(20, 12, 25, 20);
		
		Paint majorGridPaint = new Paint();
		majorGridPaint.setColor(Color.argb(128, 255, 255, 255));
		majorGridPaint.setStrokeWidth(1.0f);
		Paint textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
		textPaint.setStrokeWidth(1.0f);
		graph.gridLines = graph.new GridLines(majorGridPaint);
		graph.xLabels = graph.new AxisLabels(textPaint);
		graph.yLabels = graph.new AxisLabels(textPaint);
		graph.xLabels.tickInterval = 1;
		graph.xLabels.tickSides = (byte) 3;
		graph.xLabels.labelType = GridArea.LabelFormat.MinutesSeconds;
		graph.xLabels.alignment = 3;
		graph.xLabels.tickStep = 10.0f * 60;
		graph.xMin = 0.0f;
		graph.yLabels.tickInterval = 4;
		graph.yLabels.tickSides = (byte) 12;
		graph.yLabels.paint.setTextSize(30.0f);
		graph.yLabels.alignment = GridArea.AxisLabels.LEFT;
		graph.yLabels.tickStep = 5.0f;
		graph.yMin = 0.0f;
		graph.gridLines.xStep = 10.0f * 60;
		graph.gridLines.yStep = 10;
		graph.xMin = 0.0f;
		graph.yMin = 0.0f;
		
		if (profile != null) {
			graph.xMax = profile.getTime();
			graph.yMax = profile.getDepth();
			
			if (graph.xMax <= 0.0f || graph.yMax <= 0.0f)
				showLimitsDialog();
		}
		else {
			graph.xMax = 30.0f * 60;
			graph.yMax = 20.0f;
		}
		
		graph.yLabels.format = "%.0f";
		graph.xLabels.format = "%d:%02d";
		
		backgroundPaint = new Paint();
		backgroundPaint.setDither(true);
		backgroundPaint.setColor(Color.rgb(0x99, 0xcc, 0xff));
		backgroundDirty = true;
		
		startMarkerPaint = new Paint();
		startMarkerPaint.setDither(true);
		startMarkerPaint.setStrokeWidth(2);
		startMarkerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		LinearGradient gradient1 = new LinearGradient(2, 2, 20, 20,
				new int[] { Color.rgb(255, 176, 124), Color.rgb(255, 102, 0) },
				new float[] { 0.0f, 1.0f }, Shader.TileMode.CLAMP);
		startMarkerPaint.setShader(gradient1);
		
		endMarkerPaint = new Paint(startMarkerPaint);
		LinearGradient gradient2 = new LinearGradient(backgroundImage.getWidth() - 45, 2, backgroundImage.getWidth() - 25, 20,
				new int[] { Color.rgb(255, 100, 225), Color.rgb(205, 0, 155) },
				new float[] { 0.0f, 1.0f }, Shader.TileMode.CLAMP);
		endMarkerPaint.setShader(gradient2);
		
		cursorPaint = new Paint(startMarkerPaint);
		LinearGradient gradient3 = new LinearGradient(2, 2, backgroundImage.getWidth(), backgroundImage.getHeight(),
				new int[] { Color.rgb(0, 255, 255), Color.rgb(0, 200, 200) },
				new float[] { 0.0f, 1.0f }, Shader.TileMode.CLAMP);
		cursorPaint.setShader(gradient3);
		
		linePaint = new Paint();
		linePaint.setDither(true);
		linePaint.setStrokeWidth(2);
		linePaint.setColor(Color.WHITE);
		
		selectedLinePaint = new Paint(linePaint);
		selectedLinePaint.setStrokeWidth(3);
		selectedLinePaint.setColor(Color.RED);
		
		displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
	}
	
	/**
	 * Rebuilds the grid bitmap only when backgroundDirty is set. It then always draws a fresh
	 * transparent overlay with the line from (0, 0) through points to (xMax, 0).
	 */
	private void redraw() {
		if (backgroundDirty) {
			// In imperial mode the grid spacing stays in metres, matched to 5 and 10 ft.
			// multiplier 3.281 then prints the labels in feet.
			if (metric) {
				graph.yLabels.tickStep = 1.5f;
				graph.yLabels.multiplier = 1.0f;
				graph.yLabels.labelType = GridArea.LabelFormat.Value;
				graph.gridLines.yStep = 3.0f;
			}
			else {
				graph.yLabels.tickStep = 1.5239257f;
				graph.yLabels.multiplier = 3.281f;
				graph.yLabels.labelType = GridArea.LabelFormat.Multiply;
				graph.gridLines.yStep = 3.0478513f;
			}
			
			Bitmap bitmap = Bitmap.createBitmap(graph.bounds.width(),
					graph.bounds.height(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawPaint(backgroundPaint);
			GridRenderer.drawGrid(canvas, graph);
			backgroundImage.setImageBitmap(bitmap);
			backgroundDirty = false;
		}
		
		Bitmap bitmap = Bitmap.createBitmap(graph.bounds.width(),
				graph.bounds.height(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawARGB(0, 0, 0, 0);

		PointF startPoint = new PointF(0, 0);
		PointF nextPoint = new PointF(graph.xMax, 0);
		PointF lastPoint = startPoint;
		PointF point;
		
		// The loop runs one step past the list so that the last segment ends at the fixed end
		// point.
		for (int i=0; i<=points.size(); i++) {
			if (i < points.size()) point = points.get(i);
			else point = nextPoint;
			
			// Insert dragged point
			if (dragPoint != null && lastPoint.x < dragPoint.x && point.x > dragPoint.x) {
				// Decrementing i makes the next pass read the same vertex again, now preceded by
				// dragPoint. On that pass dragPoint.x is not less than itself, so dragPoint is
				// spliced in only once.
				point = dragPoint;
				i--;
			}
			
			// Level segments that touch dragPoint are drawn with the thicker red
			// selectedLinePaint.
			if (point.y == lastPoint.y &&
					(point == dragPoint || lastPoint == dragPoint))
				GridRenderer.drawLine(canvas, lastPoint, point, selectedLinePaint, graph);
			else
				GridRenderer.drawLine(canvas, lastPoint, point, linePaint, graph);
			
			// Each vertex after the start gets a cursor marker when it becomes lastPoint. The end
			// point never gets one, because it becomes lastPoint only as the loop ends.
			if (lastPoint != startPoint)
				GridRenderer.drawPoint(canvas, lastPoint, cursorPaint, graph);
			lastPoint = point;
		}
		
		GridRenderer.drawPoint(canvas, startPoint, startMarkerPaint, graph);
		GridRenderer.drawPoint(canvas, nextPoint, endMarkerPaint, graph);
		
		foregroundImage.setImageBitmap(bitmap);
	}
	
	/**
	 * Returns the earlier neighbour's depth if dragPoint is within an eighth of an inch of it
	 * (densityDpi / 8 pixels in graph units), otherwise the later neighbour's depth if within
	 * range. The earlier neighbour wins when both qualify. It returns the raw depth when no
	 * neighbours bracket dragPoint's time, and 0 when there is no dragPoint.
	 */
	private float snapDepth() {
		float result = 0.0f;
		
		if (dragPoint != null) {
			float yStep = graph.yMax / graph.bounds.height();
			float yMin = yStep * displayMetrics.densityDpi / 8.0f;
			
			PointF lastPoint = new PointF(0, 0);
			PointF nextPoint = new PointF(graph.xMax, 0);
			PointF point;
			
			for (int i=0; i<=points.size(); i++) {
				if (i < points.size()) point = points.get(i);
				else point = nextPoint;

				if (lastPoint.x < dragPoint.x && point.x > dragPoint.x) {
					if (Math.abs(lastPoint.y - dragPoint.y) < yMin)
						return lastPoint.y;
					else if (Math.abs(point.y - dragPoint.y) < yMin)
						return point.y;
					else
						return dragPoint.y;
				}
				
				lastPoint = point;
			}
			
			result = dragPoint.y;
		}
		
		return result;
	}

	/**
	 * Must be called before onCreate, which takes the header's profile or creates one. Without a
	 * header, edits stay in points only.
	 */
	public void setHeader(DiveLogHeader value) {
		header = value;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		points = new ArrayList<PointF>();
		dragPoint = null;
		setHasOptionsMenu(true);
		
		// A header with no profile gets a new one attached, so edits have somewhere to be stored.
		if (header != null) {
			if (header.getProfile() != null)
				profile = header.getProfile();
			else {
				profile = new DiveLogProfile();
				header.setProfile(profile);
			}
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		super.onCreateOptionsMenu(menu, menuInflater);
		menuInflater.inflate(AppResources.menu.menu_edit_profile, menu);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		rootView = inflater.inflate(AppResources.layout.fragment_edit_graph, container, false);

		backgroundImage = (ImageView) rootView.findViewById(AppResources.id.image_graph_background);
		foregroundImage = (ImageView) rootView.findViewById(AppResources.id.image_graph_foreground);
		positionLabel = (TextView) rootView.findViewById(AppResources.id.lbl_position);
		positionLabel.setText(AppResources.string.label_edit_position_none);
		
		foregroundImage.setOnTouchListener(touchListener);
		
		backgroundDirty = true;
		
		return rootView;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		
		if (item.getItemId() == AppResources.id.menuitem_resize) {
			showLimitsDialog();
			result = true;
		}
		else if (item.getItemId() == AppResources.id.menuitem_edit) {
			result = super.onOptionsItemSelected(item);
		}
		else {
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Reloads points from the profile on every resume.
		if (profile != null) {
			points = new ArrayList<PointF>();
			
			// The last sample is the profile's implied end at (time, 0), not a stored point.
			for (int i=0; i<profile.getPointCount() - 1; i++) {
				DiveLogProfile.DiveSample sample = profile.getSample(i);
				PointF point = new PointF(sample.time, sample.depth);
				points.add(point);
			}
		}
	
		// Waits until the layout is updated before setting up the grid and redrawing the background
		// Otherwise it may use the wrong canvas dimensions
		final Handler handler = new Handler();
		// Polls every 10 ms until the background has a width. The grid is built only once, so
		// later resumes only redraw. metric is assigned below before the first run, because the
		// posted runnable runs later on this thread.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (backgroundImage.getWidth() > 0) {
					if (graph == null) initGraph();
					redraw();
				}
				else {
					handler.postDelayed(this, 10);
				}
			}
		}, 10);
		
		metric = DiveLogPrefs.isFlagEnabled(getActivity(), getActivity().getIntent(),
				"com.galrelin.common.divelog.activities.PrefMetric");
		// Forces the grid to be rebuilt in case the unit preference changed.
		backgroundDirty = true;
	}
}
