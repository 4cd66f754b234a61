/*
 * Slides a single child tool across this tool's area so that the child's position tracks a value.
 * evaluate takes the child's value, either as is or minus the current depth (in meters or feet) or
 * the current time. draw maps that result to a fraction of range and moves the child, and layout
 * then places the child relative to this tool's offset. readFields builds the child, range, peg
 * and direction from stored data, and bind passes binding on to the child.
 */
package com.galrelin.common.libcomputer.tool;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;

import com.galrelin.common.libcomputer.DiveComputer;
import com.galrelin.common.libcomputer.ResourceCache;
import com.galrelin.common.serialize.Holder;
import com.galrelin.common.serialize.PropertyStore;
import com.galrelin.common.simulation.Metric;
import com.galrelin.common.simulation.DiveStatus;

public class ValuePegTool  extends DiveComputerToolDescription
{
	private enum PegType {Zero, Depth_Meters, Depth_Feet, Time};
	private enum Direction {Up, Down, Left, Right};
	
	/**
	 * A value equal to x puts the child at the far end, and a value equal to y puts it at
	 * coordinate 0; see draw.
	 */
	private PointF range;
	private PegType peg;
	private Direction direction;
	private DiveComputerTool tool;
	
	@Override
	public float evaluate(DiveStatus status) 
	{
		float ret = 0;
		
		float v = 0;
		if (tool != null && tool.getDescription() != null)
			v = tool.getDescription().evaluate(status);

		// With no child, v stays 0, so the pegged kinds return only the negated depth or time.
		switch (peg)
		{
		case Zero:
			ret = v;
			break;
			
		case Depth_Meters:
			ret = v - status.getMetric(Metric.CurrentDepth);
			break;
		case Depth_Feet:
			ret = v - com.galrelin.common.units.UnitConverter.toFeet(status.getMetric(Metric.CurrentDepth));
			break;
		case Time:
			ret =  v - status.getMetric(Metric.CurrentTime);
			break;
		}
		
		
		return ret;
	}

	@Override
	public void layout() 
	{
		super.layout();
		
		if (tool != null && tool.getDescription() != null)
		{
			// The child's absolute offset is this tool's offset plus the relative position that
			// draw sets.
			tool.getDescription().offset.x = offset.x + tool.getDescription().getPosition().x;
			tool.getDescription().offset.y = offset.y + tool.getDescription().getPosition().y;
			
			tool.getDescription().layout();
		}
	}

	@Override
	public void draw(Canvas c, DiveStatus status) 
	{
		if (tool != null && tool.getDescription() != null)
		{
			// Example: range (30, 0) and value 15 give (15 - 0) / (30 - 0) = 0.5. Values outside
			// the range clamp to 0 or 1.
			float percent = Math.min(Math.max((evaluate(status) - range.y) / (range.x - range.y), 0), 1);
			
			if (direction == Direction.Down || direction == Direction.Left)
				percent = 1 - percent;
			
			Point pos;
			
			// Up and Down move the child only along y, within the free space of size.y minus the
			// child's height. Left and Right move it along x in the same way.
			if (direction == Direction.Up || direction == Direction.Down)
				pos = new Point(0, (int)(percent * (size.y - tool.getDescription().size.y)));
			else
				pos = new Point((int)(percent * (size.x - tool.getDescription().size.x)), 0);
			
			// Re-layout happens only when the position changed, since layout recomputes the
			// child's offset from that position.
			if (!pos.equals(tool.getDescription().getPosition()))
			{
				tool.getDescription().setPosition(pos);
				layout();					
			}
			
			tool.draw(c, status);
		}
	}

	@Override
	public void bind(DiveComputer diveComputer, ResourceCache scheme) 
	{
		super.bind(diveComputer, scheme);
		
		if (tool != null)
			tool.bind(diveComputer, scheme, false);
	}

	@Override
	public boolean readFields(PropertyStore data) 
	{
		// This reads fields from the store. A child tool is created only when "tool" is
		// present. Otherwise the existing child, if any, is kept.
		if (data.startElement("tool"))
		{
			tool = new DiveComputerTool();
			data.readObject("tool", tool);
			data.endElement();
		}
		
		// range is replaced on every read, and unknown peg or direction codes fall back to Zero
		// and Up.
		range = new PointF();
		data.readPointF("range", range);
		
		Holder<Integer> tmpInt = new Holder<Integer>();
		
		data.readInt("peg", tmpInt);
		switch(tmpInt.getValue())
		{
		case 0: peg = PegType.Zero; break;
		case 1: peg = PegType.Depth_Meters; break;
		case 2: peg = PegType.Depth_Feet; break;
		case 3: peg = PegType.Time; break;
		default: peg = PegType.Zero;
		}

		data.readInt("direction", tmpInt);
		switch(tmpInt.getValue())
		{
		case 0: direction = Direction.Up; break;
		case 1: direction = Direction.Down; break;
		case 2: direction = Direction.Left; break;
		case 3: direction = Direction.Right; break;
		default: direction = Direction.Up;
		}
		
		
		return super.readFields(data);
	}

	
}
