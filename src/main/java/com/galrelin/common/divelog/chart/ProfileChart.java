/*
 * Draws sixteen compartment saturations as bars into a new bitmap on each renderProfile call.
 * initialize must run first, because it creates the GridArea layout (isInitialized reports whether
 * it exists) and every paint that renderProfile reads. Each bar's colour pair depends on whether
 * the compartment is saturating and whether its saturation exceeds 1. loadScale splits each bar
 * into a light part and a solid part. The compartment named by the LeadingCompartment metric also
 * gets a diamond marker below its bar.
 */
package com.galrelin.common.divelog.chart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;

import com.galrelin.common.grid.BitmapUtils;
import com.galrelin.common.grid.GridArea;
import com.galrelin.common.grid.GridRenderer;
import com.galrelin.common.simulation.DiveStatus;
import com.galrelin.common.simulation.Metric;

public class ProfileChart
{
	private GridArea layout;
	private Paint backgroundPaint;
	private Paint borderPaint;
	/**
	 * Each strong paint has a light partner, which fills the part of a bar above the loadScale
	 * share.
	 */
	private Paint redPaint;
	private Paint lightRedPaint;
	private Paint yellowPaint;
	private Paint lightYellowPaint;
	private Paint greenPaint;
	private Paint lightGreenPaint;
	private Paint orangePaint;
	private Paint lightOrangePaint;
	
	public Bitmap renderProfile(DiveStatus status, Context context)
	{
		Bitmap image = BitmapUtils.createBitmap(layout.bounds.width(), layout.bounds.height());
		Canvas canvas = new Canvas(image);
		canvas.drawPaint(backgroundPaint);
		GridRenderer.drawGrid(canvas, layout);
		Rect plot = new Rect(layout.bounds.left + layout.padding.left, layout.bounds.top + layout.padding.top,
			layout.bounds.right - layout.padding.right, layout.bounds.bottom - layout.padding.bottom);
		// each compartment bar is one third of a column wide
		float wx = plot.width() / (layout.xMax - layout.xMin) / 3;
		// Starting one bar width in places each bar in the middle third of its column. Adding 3 *
		// wx per compartment keeps that spacing.
		float x = plot.left + wx;
		// This is pixels per unit of saturation, truncated to an int. A plot 220 px high over the
		// 1.1 span gives about 200, so saturation 1.0 reaches roughly 91% of the height.
		int ys = (int)(plot.height() / (layout.yMin - layout.yMax));
		
		for(int index = 0; index < 16; index++)
		{
			int h = (int)(status.getCompartment(index).saturation * ys);
			Paint p;
			Paint pp;
			
			// Saturation above the span is clamped, so the bar stops at the plot top.
			if(h > (plot.bottom - plot.top))
				h = (plot.bottom - plot.top);
			
			int y = plot.top + (plot.bottom - plot.top) - h;
			
			if(status.getCompartment(index).isSaturating)
			{
				if(status.getCompartment(index).saturation > 1)
				{
					p = redPaint;
					pp = lightRedPaint;
				}
				else
				{
					p = yellowPaint;
					pp = lightYellowPaint;
				}
			}
			else
			{
				if(status.getCompartment(index).saturation > 1)
				{
					p = orangePaint;
					pp = lightOrangePaint;
				}
				else
				{
					p = greenPaint;
					pp = lightGreenPaint;
				}
			}
			
			// The diamond is centred w2 below the bar bottom, with corners w2/2 away from that
			// point. It is stroked black first and then filled in the bar colour.
			if(status.getMetric(Metric.LeadingCompartment) == index)
			{
				int w2 = (int)(0.5f + wx);
				Path arrow = new Path();
				arrow.moveTo((int)x, (int)(y + w2 + h));
				arrow.lineTo((int)(x + w2/2), (int)(y + w2*1.5 + h));
				arrow.lineTo((int)(x + w2), (int)(y + w2 + h));
				arrow.lineTo((int)(x + w2/2), (int)(y + w2/2 + h));
				arrow.close();
				
				canvas.drawPath(arrow, borderPaint);
				canvas.drawPath(arrow, p);			
			}
			
			// The 4 px stroke is centred on a rectangle 1 px outside the bar, so an outline still
			// shows after the fill.
			canvas.drawRect((int)x - 1, y - 1, (float)(x + wx + 1), y + h + 1, borderPaint);
			
			if(status.getCompartment(index).loadScale == 1)
				canvas.drawRect((int)x, y, (float)(x + wx), y + h, p);
			else if(status.getCompartment(index).loadScale == 0)
				canvas.drawRect((int)x, y, (float)(x + wx), y + h, pp);
			else
			{
				// h2 is the light top part. For example, h = 100 and loadScale 0.25 give 75 light
				// pixels above 25 solid ones.
				int h2 = h - (int)((float)h * status.getCompartment(index).loadScale);
				canvas.drawRect((int)x, y, (float)(x + wx), y + h2, pp);
				canvas.drawRect((int)x, y + h2, (float)(x + wx), y + h, p);				
			}
			
			x += (3 * wx);
		}
		
		return image;
	}
	
	public boolean isInitialized()
	{
		return layout != null;
	}
	
	public void initialize(int width, int height)
	{
		layout = new GridArea(new Rect(0, 0, width, height));
		layout.padding = new Rect(32, 1, 2, 58);
		layout.xMin = 0;
		layout.xMax = 16;
		layout.yMax = 0;
		layout.yMin = 1.1f;

		backgroundPaint = new Paint();
		backgroundPaint.setDither(true);
		LinearGradient bc = new LinearGradient(0, 0, 0, height, new int[]{Color.rgb(35, 35, 35), Color.rgb(70, 70, 70)},
				new float[] {0.00f, 1.00f}, Shader.TileMode.CLAMP);
		backgroundPaint.setShader(bc);
		
		borderPaint = new Paint();
		borderPaint.setColor(Color.BLACK);
		borderPaint.setStrokeWidth(4);
		borderPaint.setStyle(Paint.Style.STROKE);

		redPaint = new Paint();
		redPaint.setColor(Color.RED);
		lightRedPaint = new Paint();
		lightRedPaint.setColor(Color.rgb(240, 128, 128));
		
		orangePaint = new Paint();
		orangePaint.setColor(Color.rgb(255, 165, 0));
		lightOrangePaint = new Paint();
		lightOrangePaint.setColor(Color.rgb(255, 200, 100));

		yellowPaint = new Paint();
		yellowPaint.setColor(Color.YELLOW);
		lightYellowPaint = new Paint();
		lightYellowPaint.setColor(Color.rgb(255, 255, 180));
		
		greenPaint = new Paint();
		greenPaint.setColor(Color.GREEN);
		lightGreenPaint = new Paint();
		lightGreenPaint.setColor(Color.rgb(144, 238, 144));
	}
	
	/**
	 * Only the bounds change. Padding, paints and the gradient sized to the initialize height stay
	 * as they were, and layout must already exist.
	 */
	public void setSize(int width, int height)
	{
		layout.bounds = new Rect(0, 0, width, height);
	}
}
