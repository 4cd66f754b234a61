/*
 * Draws a dive profile into a Bitmap. The core is a depth-over-time trace, with up to 14 optional
 * series, each plotted against its own y-axis but sharing the time range of the depth axis. setup
 * must run first to build the axes and paints, and setShowLabels must be called before it to have
 * any effect. renderChart takes its time, depth and temperature ranges from either a logged dive
 * or a list of simulated statuses. It then draws the background and grid and walks consecutive
 * point pairs, drawing one line segment per pair for the depth trace and for each enabled series.
 * Series segments change colour past warning or danger thresholds. zoom and centerOffset narrow
 * the visible time window, and cursorTime adds a vertical line with a marker at the interpolated
 * depth.
 */
package com.galrelin.common.divelog.chart;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Shader;

import com.galrelin.common.grid.BitmapUtils;
import com.galrelin.common.grid.GridArea;
import com.galrelin.common.grid.GridArea.LabelFormat;
import com.galrelin.common.grid.GridRenderer;
import com.galrelin.common.units.FloatMath;
import com.galrelin.common.units.UnitConverter;
import com.galrelin.common.util.StreamUtil;
import com.galrelin.common.divelog.DiveLogPrefs;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.log.DiveLogProfile;
import com.galrelin.common.simulation.DiveStatus;
import com.galrelin.common.simulation.Metric;

import java.util.List;

public class DiveProfileChart
{
	/**
	 * A value of exactly 1 shows the whole dive; any other value makes renderChart show a window
	 * of minutes / zoom centred on centerOffset.
	 */
	private float zoom = 1;
	/**
	 * Centre of the zoomed window in minutes; renderChart multiplies it by 60 to get axis seconds.
	 */
	private float centerOffset = 0;
	/**
	 * Half the zoomed window in minutes, written only by a zoomed render; while it is zero,
	 * setCenterOffset does no clamping.
	 */
	private float halfSpan;
	/**
	 * Rounded dive length in minutes from the last zoomed render, used as the upper clamp limit in
	 * setCenterOffset.
	 */
	private int maxTime;
	private boolean showLabels = true;
	/**
	 * When non-empty, it is handed to BitmapUtils.createBitmap as an extra argument.
	 */
	private String cacheKey;
	// 14 chart series, indexed as laid out in statusValues()
	private boolean[] seriesEnabled = new boolean[14];
	/**
	 * Depth axis; its bounds, x range and y range also drive the bitmap size, the cursor and
	 * getMinTime/getMaxTime.
	 */
	private GridArea timeAxis;
	/**
	 * One axis per series, given the same bounds and padding as timeAxis so x pixels line up, each
	 * with its own y range.
	 */
	private GridArea[] seriesAxes = new GridArea[14];
	private Paint backgroundPaint;
	private Paint cursorPaint;
	private Paint warningPaint;
	private Paint dangerPaint;
	private Paint[] seriesPaints = new Paint[14];
	private Paint markerPaint;
	/**
	 * In seconds, the same unit as sample times and axis x values.
	 */
	private float cursorTime;

	/**
	 * The comparisons are strict, so a segment is skipped when both ends sit on a bound or outside
	 * the range, even one that spans it. For example, with min 0 and max 100, endpoints -5 and 150
	 * return false.
	 */
	private boolean overlapsRange(float v1, float v2, float min, float max)
	{
		return (v1 > min && v1 < max)
			|| (v2 > min && v2 < max);
	}

	/**
	 * A logged sample only supplies depth, temperature, tank gas and air pressure, so every other
	 * series is zero. Partial pressures use depth / 10 + 1 as the ambient pressure: at 30 m with
	 * an O2 fraction of 0.32, that gives 4 × 0.32 = 1.28.
	 */
	private float[] profileValues(DiveLogProfile.DiveSample sample)
	{
		float[] values = new float[14];
		values[5] = sample.depth;
		values[6] = 0;
		values[0] = 0;
		values[9] = 0;
		values[4] = sample.waterTemperature;
		values[1] = 0;
		values[7] = 0;
		values[8] = 0;

		if (sample.tank != null) {
			float pressure = (sample.depth / 10) + 1;
			values[11] = sample.tank.o2Fraction * pressure;
			values[12] = sample.tank.heFraction * pressure;
			values[13] = sample.tank.getN2Fraction() * pressure;

			values[2] = 0;
			values[3] = sample.airPressure;
			values[10] = 0;
		} else {
			values[11] = 0;
			values[12] = 0;
			values[13] = 0;
			values[2] = 0;
			values[3] = 0;
			values[10] = 0;
		}

		return values;
	}

	/**
	 * Index 0 takes the nearer of two limits: no-deco time divided by 60, and oxygen toxicity time
	 * as it stands. For example, 1200 / 60 = 20 against 15 gives 15.
	 */
	private float[] statusValues(DiveStatus status)
	{
		float[] values = new float[14];
		values[5] = status.getMetric(Metric.AverageDepth);
		values[6] = status.getMetric(Metric.DecoCeiling);
		values[0] = Math.min(
				status.getMetric(Metric.NoDecoTime) / 60,
				status.getMetric(Metric.OxygenToxicityTimeRemaining));
		values[9] = status.getMetric(Metric.OxygenToxicityLoad);
		values[4] = status.getMetric(Metric.WaterTemperature);
		values[1] = status.getMetric(Metric.CompartmentLoad);
		values[11] = status.getMetric(Metric.PPO2);
		values[12] = status.getMetric(Metric.PPHe);
		values[13] = status.getMetric(Metric.PPN2);
		values[7] = status.getMetric(Metric.AscentRate);
		values[8] = status.getMetric(Metric.EstimatedPressureGroup);
		values[2] = status.getMetric(Metric.AirTimeRemaining) / 60;
		values[3] = status.getMetric(Metric.AirPressure);
		values[10] = status.getMetric(Metric.EquivalentAirDepth);

		return values;
	}

	public float getZoom()
	{
		return zoom;
	}

	/**
	 * Draws from the logged dive alone.
	 */
	public Bitmap renderChart(DiveLogHeader dive, Context context)
	{
		return renderChart(dive, null, context);
	}

	/**
	 * When both sources are given, the points drawn come from profileData, but the time, depth,
	 * temperature and pressure ranges still come from dive. Returns null only when neither source
	 * has data.
	 */
	public Bitmap renderChart(DiveLogHeader dive, List<DiveStatus> profileData, Context context)
	{
		// Check that there is actually something to draw
		if (dive == null && (profileData == null || profileData.size() == 0))
			return null;

		// Metric units are the default; the preference is read only when the context is an
		// Activity, from its intent.
		boolean metric = true;
		if (context != null && context instanceof Activity) {
			metric = DiveLogPrefs.isFlagEnabled(context, ((Activity)context).getIntent(), "com.galrelin.common.divelog.activities.PrefMetric");
		}

		int points;
		if (profileData != null) {
			points = profileData.size();
		} else {
			points = dive.getProfile().getPointCount();
		}

		// Calculate the number of minutes covered
		int minutes;
		if (dive != null)
			minutes = (int) dive.getProfile().getTime() / 60;
		else
			minutes = (int) (profileData.get(points - 1).getMetric(Metric.CurrentTime) / 60);

		// Round the minute count up
		if (minutes < 10) {
			minutes += 1;
		} else if (minutes < 30) {
			minutes = (minutes / 5 + 1) * 5;
		} else if (minutes % 10 == 9) {
			minutes += 1;
		} else {
			minutes = (minutes / 10 + 1) * 10;
		}

		if (zoom == 1) {
			timeAxis.xMin = 0;
			timeAxis.xMax = minutes * 60;

			timeAxis.xLabels.tickStep = 600;
			timeAxis.xLabels.alignment = 3;
			if (timeAxis.gridLines != null) {
				timeAxis.gridLines.xStep = 600;
			}

			for (int i = 0; i < 14; i++) {
				seriesAxes[i].xMin = 0;
				seriesAxes[i].xMax = minutes * 60;
			}
		} else {
			// With 50 minutes and zoom 4, halfSpan is 6.25. At a centerOffset of 20, the axis
			// spans 825 to 1575 seconds, and the 300-second tick branch applies.
			halfSpan = minutes / zoom / 2.0f;
			maxTime = minutes;

			timeAxis.xMin = (centerOffset - halfSpan) * 60;
			timeAxis.xMax = (centerOffset + halfSpan) * 60;
			timeAxis.xLabels.alignment = 1;
			// A zoom that is not 1 but is below 2 matches no branch here and keeps the tick step
			// from the previous render.
			if (zoom >= 64) {
				timeAxis.xLabels.tickStep = 30;
				if (timeAxis.gridLines != null)
					timeAxis.gridLines.xStep = 30;
			} else if (zoom >= 32) {
				timeAxis.xLabels.tickStep = 60;
				if (timeAxis.gridLines != null)
					timeAxis.gridLines.xStep = 60;
			} else if (zoom >= 16) {
				timeAxis.xLabels.tickStep = 120;
				if (timeAxis.gridLines != null)
					timeAxis.gridLines.xStep = 120;
			} else if (zoom >= 8) {
				timeAxis.xLabels.tickStep = 240;
				if (timeAxis.gridLines != null)
					timeAxis.gridLines.xStep = 240;
			} else if (zoom >= 4) {
				timeAxis.xLabels.tickStep = 300;
				if (timeAxis.gridLines != null)
					timeAxis.gridLines.xStep = 300;
			} else if (zoom >= 2) {
				timeAxis.xLabels.tickStep = 450;
				if (timeAxis.gridLines != null)
					timeAxis.gridLines.xStep = 450;
			}

			for (int i = 0; i < 14; i++) {
				seriesAxes[i].xMin = (centerOffset - halfSpan) * 60;
				seriesAxes[i].xMax = (centerOffset + halfSpan) * 60;
			}
		}

		// A logged dive gives a single water temperature, so both min and max start from it. A
		// status list gives max depth from its last entry, and the temperature span and highest
		// air pressure from a scan of every entry.
		float maxDepth = 0;
		float minTemp = 0;
		float maxTemp = 0;
		float psi = 0;
		if (dive != null) {
			maxDepth = dive.getProfile().getDepth();
			minTemp = dive.getUserData().getWaterTemp();
			maxTemp = dive.getUserData().getWaterTemp();
			if (dive.getProfile().getTankCount() > 0)
				psi = dive.getProfile().getTank(0).startPressure;
		} else {
			maxDepth = profileData.get(points - 1).getMetric(Metric.MaxDepth);
			minTemp = profileData.get(0).getMetric(Metric.WaterTemperature);
			maxTemp = profileData.get(0).getMetric(Metric.WaterTemperature);

			for (int i = 1; i < points; i++) {
				DiveStatus status = profileData.get(i);
				if (status.getMetric(Metric.WaterTemperature) > maxTemp) {
					maxTemp = status.getMetric(Metric.WaterTemperature);
				} else if (status.getMetric(Metric.WaterTemperature) < minTemp) {
					minTemp = status.getMetric(Metric.WaterTemperature);
				}

				if (status.getMetric(Metric.AirPressure) > psi)
					psi = status.getMetric(Metric.AirPressure);
			}
		}

		if (metric) {
			// Max depth is used as a reference, round it up to the next multiple of 3
			int rnd = (int) maxDepth;
			if (rnd % 3 != 0) {
				rnd = (rnd / 3 + 1) * 3;
			}
			timeAxis.yMax = rnd;

			timeAxis.yLabels.tickStep = 1.5f;
			if (timeAxis.gridLines != null)
				timeAxis.gridLines.yStep = 3;

			seriesAxes[5].yMax = rnd;
			seriesAxes[6].yMax = rnd;
			seriesAxes[10].yMax = rnd;

			// The temperature axis is stored with yMax below yMin, the same ordering setup uses
			// for the other series. Readings of 18 to 22 give yMax 13 and yMin 27.
			seriesAxes[4].yMax = minTemp - 5;
			seriesAxes[4].yMin = maxTemp + 5;
			seriesAxes[4].yLabels.tickStep = 1;
			// Without a positive pressure, the air pressure axis keeps its range from setup or the
			// previous render.
			if (psi > 0) {
				seriesAxes[3].yMin = psi;
			}
		} else {
			// Adds one foot, then rounds up to a multiple of 10: 30 m is about 98.4 ft, which
			// gives 99 and then 100.
			int maxDepthFt = (int) UnitConverter.toFeet(maxDepth) + 1;
			if (maxDepthFt % 10 != 0) {
				maxDepthFt = (maxDepthFt / 10 + 1) * 10;
			}
			maxDepth = maxDepthFt;

			timeAxis.yMax = maxDepth;

			timeAxis.yLabels.tickStep = 5;
			if (timeAxis.gridLines != null)
				timeAxis.gridLines.yStep = 10;

			seriesAxes[5].yMax = maxDepth;
			seriesAxes[6].yMax = maxDepth;
			seriesAxes[10].yMax = maxDepth;

			seriesAxes[4].yMax = UnitConverter.toFahrenheit(minTemp - 5);
			seriesAxes[4].yMin = UnitConverter.toFahrenheit(maxTemp + 5);
			seriesAxes[4].yLabels.tickStep = 2;
			if (psi > 0) {
				seriesAxes[3].yMin = UnitConverter.toPsi(psi);
			}
		}

		Bitmap bitmap = null;
		if (StreamUtil.isEmpty(cacheKey))
			bitmap = BitmapUtils.createBitmap(timeAxis.bounds.width(), timeAxis.bounds.height());
		else
			bitmap = BitmapUtils.createBitmap(timeAxis.bounds.width(), timeAxis.bounds.height(), cacheKey);
		Canvas canvas = new Canvas(bitmap);
		float cursorDepth = 0;

		canvas.drawPaint(backgroundPaint);
		GridRenderer.drawGrid(canvas, timeAxis);

		if (points > 0)
		{
			// In logged-dive mode, prevStatus stays null throughout, so status is null for every
			// pair.
			DiveLogProfile.DiveSample prevPt = null;
			DiveStatus prevStatus = null;
			if (dive != null) {
				// The first previous sample has its depth set to zero, so the trace starts at the
				// surface.
				prevPt = dive.getProfile().getSample(-1);
				prevPt.depth = 0;
			}

			// A status list seeds prevStatus with its first entry and starts pairing at index 1; a
			// logged dive starts at 0, paired with the surface sample.
			int i = 0;
			if (profileData != null) {
				prevStatus = profileData.get(i);
				i++;
			}

			for (; i < points; i++) {
				DiveLogProfile.DiveSample currPt = null;
				DiveStatus status;
				float time1, time2, depth1, depth2;
				float[] values1, values2;

				if (profileData != null) {
					status = profileData.get(i);
					time2 = status.getMetric(Metric.CurrentTime);
					values2 = statusValues(status);
					depth2 = status.getMetric(Metric.CurrentDepth);

					time1 = prevStatus.getMetric(Metric.CurrentTime);
					values1 = statusValues(prevStatus);
					depth1 = prevStatus.getMetric(Metric.CurrentDepth);
				} else {
					currPt = dive.getProfile().getSample(i);
					status = prevStatus;
					time2 = currPt.time;
					values2 = profileValues(currPt);
					depth2 = currPt.depth;

					time1 = prevPt.time;
					values1 = profileValues(prevPt);
					depth1 = prevPt.depth;
				}

				// Only depth-like series, temperature and air pressure are converted, matching the
				// imperial axis ranges set above. Threshold checks below therefore compare values
				// in the converted unit.
				if (!metric) {
					depth1 = UnitConverter.toFeet(depth1);
					depth2 = UnitConverter.toFeet(depth2);
					values1[5] = UnitConverter.toFeet(values1[5]);
					values2[5] = UnitConverter.toFeet(values2[5]);
					values1[6] = UnitConverter.toFeet(values1[6]);
					values2[6] = UnitConverter.toFeet(values2[6]);
					values1[10] = UnitConverter.toFeet(values1[10]);
					values2[10] = UnitConverter.toFeet(values2[10]);
					values1[4] = UnitConverter.toFahrenheit(values1[4]);
					values2[4] = UnitConverter.toFahrenheit(values2[4]);
					values1[3] = UnitConverter.toPsi(values1[3]);
					values2[3] = UnitConverter.toPsi(values2[3]);
				}

				// Strict bounds mean a cursor falling exactly on a sample time is not updated by
				// that pair. Example: times 600 and 660 with the cursor at 630 give f = 0.5, so
				// depths 10 and 14 give 12.
				if (time1 < cursorTime && time2 > cursorTime) {
					float f = (cursorTime - time1) / (time2 - time1);
					f = FloatMath.clamp(f, 0, 1);
					cursorDepth = f * depth2 + (1 - f) * depth1;
				}

				// The depth trace reuses the cursor paint.
				GridRenderer.drawLine(
						canvas,
						new PointF(time1, depth1),
						new PointF(time2, depth2),
						cursorPaint, timeAxis);

				for (int j = 0; j < 14; j++) {
					if (!seriesEnabled[j])
						continue;

					int degree = 0;
					// The axis may store yMin above yMax, so the range is normalised before
					// testing whether the segment can be seen.
					if (!overlapsRange(values2[j], values1[j], Math.min(seriesAxes[j].yMin, seriesAxes[j].yMax), Math.max(seriesAxes[j].yMin, seriesAxes[j].yMax)))
					{
						continue;
					}

					// degree 0 draws in the series colour, 1 in warning yellow and 2 in danger
					// red, judged on the segment's end value. For example, a PPO2 of 1.5 at index
					// 11 gives a warning.
					switch (j) {
						case 1:
							if (values2[j] > 1)
								degree = 2;
							else if (values2[j] > 0.8f)
								degree = 1;
							break;
						case 9:
							if (values2[j] > 1)
								degree = 2;
							else if (values2[j] > 0.8f)
								degree = 1;
							break;
						case 0:
						case 2:
							if (values2[j] <= 0)
								degree = 2;
							break;
						case 3:
							if (values2[j] <= 35)
								degree = 2;
							break;
						case 11:
							if (values2[j] > 1.6f)
								degree = 2;
							else if (values2[j] > 1.4f)
								degree = 1;
							break;
					}

					if (degree == 0) {
						GridRenderer.drawLine(
								canvas,
								new PointF(time1, values1[j]),
								new PointF(time2, values2[j]),
								seriesPaints[j], seriesAxes[j]);
					} else if (degree == 1) {
						GridRenderer.drawLine(
								canvas,
								new PointF(time1, values1[j]),
								new PointF(time2, values2[j]),
								warningPaint, seriesAxes[j]);
					} else {
						GridRenderer.drawLine(
								canvas,
								new PointF(time1, values1[j]),
								new PointF(time2, values2[j]),
								dangerPaint, seriesAxes[j]);
					}
				}

				// Advances the pair so the next segment starts where this one ended.
				if (profileData == null)
					prevPt = currPt;
				prevStatus = status;
			}
		}

		// The cursor is drawn only when it lies strictly inside the visible time range; otherwise
		// cursorDepth is not used.
		if (cursorTime > getMinTime() && cursorTime < getMaxTime())
		{
			GridRenderer.drawLine(
					canvas,
					new PointF(cursorTime, timeAxis.yMin),
					new PointF(cursorTime, timeAxis.yMax),
					cursorPaint, timeAxis);

			GridRenderer.drawPoint(canvas, new PointF(cursorTime, cursorDepth), markerPaint, timeAxis);
		}

		return bitmap;
	}

	/**
	 * Takes depth first but passes time as x and depth as y, then maps them through the depth
	 * axis.
	 */
	public PointF convertToPoint(float depth, float time)
	{
		return timeAxis.valueToPixel(new PointF(time, depth));
	}

	public void setZoom(float zoom)
	{
		this.zoom = zoom;
	}

	/**
	 * Must run before renderChart or any resize. It disables every series, and it reads
	 * showLabels, so labels can only be switched before this call.
	 */
	public void setup(int dpWidth, int dpHeight)
	{
		timeAxis = new GridArea(new Rect(0, 0, dpWidth, dpHeight));
		timeAxis.padding = new Rect(20, 5, 25, 20);
		for (int i = 0; i < 14; i++) {
			seriesAxes[i] = new GridArea(new Rect(0, 0, dpWidth, dpHeight));
			seriesAxes[i].padding = new Rect(20, 5, 25, 20);
			seriesEnabled[i] = false;
		}

		Paint gridPaint = new Paint();
		gridPaint.setColor(Color.argb(128, 255, 255, 255));
		gridPaint.setStrokeWidth(1);
		Paint textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
		textPaint.setStrokeWidth(1);

		// Grid lines exist only with labels; renderChart checks for null before setting their
		// steps.
		if (showLabels)
			timeAxis.gridLines = timeAxis.new GridLines(gridPaint);
		timeAxis.xLabels = timeAxis.new AxisLabels(textPaint);
		timeAxis.yLabels = timeAxis.new AxisLabels(textPaint);

		timeAxis.xLabels.tickInterval = 1;
		timeAxis.xMin = 0;
		if (showLabels) {
			timeAxis.xLabels.tickSides = (byte) 3;
			timeAxis.xLabels.labelType = LabelFormat.MinutesSeconds;
			timeAxis.xLabels.alignment = 3;
			timeAxis.xLabels.tickStep = 600;
		}

		timeAxis.yLabels.tickInterval = 4;
		// The renderer draws the depth axis on the side its alignment names, so it is set even
		// without labels.
		timeAxis.yLabels.alignment = GridArea.AxisLabels.LEFT;
		timeAxis.yMin = 0;
		if (showLabels) {
			timeAxis.yLabels.tickSides = (byte) 12;
			timeAxis.yLabels.paint.setTextSize(30);
			timeAxis.yLabels.tickStep = 5;
		}

		if (showLabels) {
			timeAxis.gridLines.xStep = 600;
			timeAxis.gridLines.yStep = 10;
			timeAxis.yLabels.format = "%.0f";
			timeAxis.xLabels.format = "%d:%02d";
		}

		// Configure the axis of each series
		for (int i = 0; i < 14; i++) {
			seriesAxes[i].yLabels = seriesAxes[i].new AxisLabels(textPaint);
			seriesAxes[i].yLabels.tickInterval = 8;
			seriesAxes[i].yLabels.tickSides = (byte) 12;
			seriesAxes[i].yLabels.paint.setTextSize(30);

			switch (i) {
				case 5:
				case 6:
				case 10:
					seriesAxes[i].yLabels.alignment = 2;
					seriesAxes[i].yLabels.tickStep = 5;
					seriesAxes[i].yLabels.format = "%.0f";
					break;

				case 4:
					seriesAxes[i].yLabels.alignment = 5;
					seriesAxes[i].yLabels.tickStep = 1;
					seriesAxes[i].yLabels.format = "%.0f\u00b0";
					break;

				case 3:
					seriesAxes[i].yLabels.alignment = 6;
					seriesAxes[i].yLabels.tickStep = 5;
					seriesAxes[i].yLabels.format = "%.0f";
					seriesAxes[i].yMax = 0;
					seriesAxes[i].yMin = 225;
					break;
				case 7:
					seriesAxes[i].yLabels.alignment = 6;
					seriesAxes[i].yLabels.tickStep = 5;
					seriesAxes[i].yLabels.format = "%.0f";
					seriesAxes[i].yMax = 0f;
					seriesAxes[i].yMin = 0.23f;
					break;

				case 1:
				case 9:
					seriesAxes[i].yLabels.alignment = 5;
					seriesAxes[i].yLabels.tickStep = 0.1f;
					seriesAxes[i].yLabels.format = "%.02f";
					seriesAxes[i].yMax = 0f;
					seriesAxes[i].yMin = 1.1f;
					break;

				case 0:
				case 2:
					seriesAxes[i].yLabels.alignment = 6;
					seriesAxes[i].yLabels.tickStep = 5;
					seriesAxes[i].yLabels.format = "%.0f";
					seriesAxes[i].yMax = 0;
					seriesAxes[i].yMin = 100;
					break;

				case 8:
					seriesAxes[i].yLabels.alignment = 4;
					seriesAxes[i].yLabels.tickStep = 25;
					seriesAxes[i].yLabels.format = "%.0f";
					seriesAxes[i].yMax = 0;
					seriesAxes[i].yMin = 28;
					break;

				case 11:
				case 12:
				case 13:
					seriesAxes[i].yLabels.alignment = 2;
					seriesAxes[i].yLabels.tickStep = 0.5f;
					seriesAxes[i].yLabels.format = "%.02f";
					seriesAxes[i].yMax = 0;
					seriesAxes[i].yMin = 5f;
					break;

				default:
					seriesAxes[i].yLabels.alignment = 5;
					seriesAxes[i].yLabels.tickStep = 1;
					seriesAxes[i].yLabels.format = "%.0f";
					seriesAxes[i].yMax = 0;
					seriesAxes[i].yMin = 10;
					break;
			}
		}

		backgroundPaint = new Paint();
		backgroundPaint.setDither(true);
		// The gradient is sized to the height, so resize rebuilds it.
		LinearGradient linGrad = new LinearGradient(
				0,
				0,
				0,
				dpHeight,
				new int[] { Color.rgb(0x62, 0x88, 0xb9), Color.rgb(0x0c, 0x2e, 0x6d) },
				new float[] { 0, 1 },
				Shader.TileMode.CLAMP);
		backgroundPaint.setShader(linGrad);

		cursorPaint = new Paint();
		cursorPaint.setColor(Color.WHITE);
		cursorPaint.setStrokeWidth(2);

		warningPaint = new Paint();
		warningPaint.setColor(Color.YELLOW);
		warningPaint.setStrokeWidth(2);

		dangerPaint = new Paint();
		dangerPaint.setColor(Color.RED);
		dangerPaint.setStrokeWidth(2);

		markerPaint = new Paint();
		markerPaint.setDither(true);
		// This gradient is built only here, so it keeps the height given to setup.
		linGrad = new LinearGradient(
				0, 0, 0, dpHeight,
				new int[] {	Color.rgb(0xff, 0x46, 0x46), Color.rgb(0x80, 0x0c, 0x0c) },
				new float[] { 0, 1 },
				Shader.TileMode.CLAMP);
		markerPaint.setShader(linGrad);

		for (int i = 0; i < 14; i++) {
			seriesPaints[i] = new Paint();
			seriesPaints[i].setStrokeWidth(2);
		}
		seriesPaints[1].setColor(Color.GREEN);
		seriesPaints[4].setColor(Color.rgb(0x6b, 0x00, 0xa2));
		seriesPaints[5].setColor(Color.WHITE);
		seriesPaints[0].setColor(Color.rgb(0xff, 0x80, 0x00));
		seriesPaints[6].setColor(Color.RED);
		seriesPaints[9].setColor(Color.GREEN);
		seriesPaints[11].setColor(Color.rgb(0x9b, 0xff, 0x9b));
		seriesPaints[13].setColor(Color.GRAY);
		seriesPaints[12].setColor(Color.rgb(0xa6, 0x6f, 0xb5));
		seriesPaints[2].setColor(Color.rgb(0x44, 0xf5, 0xff));
		seriesPaints[3].setColor(Color.DKGRAY);
		seriesPaints[7].setColor(Color.rgb(0xbc, 0xff, 0x21));
		seriesPaints[8].setColor(Color.rgb(0xff, 0xc8, 0xc8));
		seriesPaints[10].setColor(Color.LTGRAY);
	}

	public void setCacheKey(String key)
	{
		cacheKey = key;
	}

	public void setShowLabels(boolean enabled)
	{
		showLabels = enabled;
	}

	/**
	 * Unlike isSeriesEnabled, there is no range check, so an index outside 0 to 13 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void setSeriesEnabled(boolean enabled, int index)
	{
		seriesEnabled[index] = enabled;
	}

	public boolean isSeriesEnabled(int index)
	{
		if (index < 0 || index >= seriesEnabled.length)
			return false;

		return seriesEnabled[index];
	}

	public float getCenterOffset()
	{
		return centerOffset;
	}

	public int getSeriesColor(int index)
	{
		if (index < 0 || index >= seriesEnabled.length)
			return 0;

		return seriesPaints[index].getColor();
	}

	/**
	 * With halfSpan 6.25 and maxTime 50, the offset is clamped to between 6.25 and 43.75 so the
	 * window stays inside the dive. halfSpan keeps its last zoomed value after zoom returns to 1.
	 */
	public void setCenterOffset(float minute)
	{
		if (halfSpan > 0) {
			centerOffset = FloatMath.clamp(minute, halfSpan, maxTime - halfSpan);
		} else {
			centerOffset = minute;
		}
	}

	/**
	 * Only bounds and the background change; the axis ranges and labels from setup and the last
	 * render stay as they were.
	 */
	public void resize(int dpWidth, int dpHeight)
	{
		timeAxis.bounds = new Rect(0, 0, dpWidth, dpHeight);

		for (int i = 0; i < 14; i++) {
			seriesAxes[i].bounds = new Rect(0, 0, dpWidth, dpHeight);
		}

		backgroundPaint = new Paint();
		backgroundPaint.setDither(true);
		LinearGradient linGrad = new LinearGradient(
				0,
				0,
				0,
				dpHeight,
				new int[] { Color.rgb(0x62, 0x88, 0xb9), Color.rgb(0x0c, 0x2e, 0x6d) },
				new float[] { 0, 1 },
				Shader.TileMode.CLAMP);
		backgroundPaint.setShader(linGrad);
	}

	public void setCursorTime(float time)
	{
		cursorTime = time;
	}

	public boolean hasEnabledSeries()
	{
		return countEnabledSeries() > 0;
	}

	public int countEnabledSeries()
	{
		int result = 0;
		if (seriesEnabled != null) {
			for (int i = 0; i < seriesEnabled.length; i++) {
				if (seriesEnabled[i])
					result++;
			}
		}
		return result;
	}

	/**
	 * True once setup has created the depth axis.
	 */
	public boolean isInitialized()
	{
		return timeAxis != null;
	}

	public float getWidth()
	{
		if (isInitialized())
			return timeAxis.bounds.width();
		else
			return 0;
	}

	public float getLeft()
	{
		if (isInitialized())
			return timeAxis.bounds.left;
		else
			return 0;
	}

	/**
	 * Returns seconds, the same unit as cursorTime.
	 */
	public float getMinTime()
	{
		if (isInitialized())
			return timeAxis.xMin;
		else
			return 0;
	}

	public float getMaxTime()
	{
		if (isInitialized())
			return timeAxis.xMax;
		else
			return 0;
	}
}
