package com.galrelin.common.libcomputer.tool;

import android.graphics.Canvas;

import com.galrelin.common.libcomputer.DiveComputer;
import com.galrelin.common.libcomputer.ResourceCache;
import com.galrelin.common.serialize.Holder;
import com.galrelin.common.serialize.PropertyStore;
import com.galrelin.common.simulation.DiveStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * A tool represented on the screen by N other tools.
 */
public class CompoundTool extends DiveComputerToolDescription {
	protected List<DiveComputerTool>	tools;
	private int							selectedIndex;

	public CompoundTool() {
		super();
		// -1 means evaluate() returns the highest value among the child tools.
		this.selectedIndex = -1; // Use the highest value as the value
		this.tools = new ArrayList<DiveComputerTool>();
	}
	
	@Override
	public float evaluate(DiveStatus status) {
		float value;
		
		if (this.selectedIndex < 0) {
			// Use the highest value as the value
			value = super.evaluate(status);
			for (DiveComputerTool tool : this.tools) {
				float current = tool.getDescription().evaluate(status);
				if (current > value) {
					value = current;
				}
			}
		} else if (this.selectedIndex < this.tools.size()) {
			// Use the selected tool value
			value = this.tools.get(selectedIndex).getDescription().evaluate(status);
		} else {
			// Use the base class value, wrong selected index range
			value = super.evaluate(status);
		}
		
		return value;
	}

	/**
	 * Places every tool in the compound correctly and also
	 * <br>prepares for drawing.
	 */
	@Override
	public void layout() {
		super.layout();
		for (DiveComputerTool tool : this.tools) {
			// Child positions are relative to this tool, so each child offset is this offset plus
			// the child position, e.g. (20,20) + (5,30) = (25,50).
			tool.getDescription().offset.x = this.offset.x + tool.getDescription().getPosition().x;
			tool.getDescription().offset.y = this.offset.y + tool.getDescription().getPosition().y;
			// Needs this.offset, which bind() sets; calling layout before bind fails.
			tool.getDescription().layout();
		}
	}

	@Override
	public void draw(Canvas canvas, DiveStatus status) {
		for (DiveComputerTool tool : this.tools) {
			tool.draw(canvas, status);
		}
	}

	@Override
	public void bind(DiveComputer computer, ResourceCache cache) {
		super.bind(computer, cache);
		
		for (DiveComputerTool tool : this.tools) {
			// Layout is suppressed here because layout() places the children relative to this
			// tool's offset.
			tool.bind(computer, cache, false);
		}
	}
	
	@Override
	public boolean readFields(PropertyStore store) {
		// Children are only read when the base fields were read.
		if (super.readFields(store)) {
			// Read all tools
			if (store.startElement("toolList")) {
				// The tool list is replaced only when a "toolList" container exists; children that
				// fail to read are dropped.
				this.tools = new ArrayList<DiveComputerTool>();
				Object obj = store.nextElement(null, "tool");
				while (obj != null) {
					DiveComputerTool tool = new DiveComputerTool();
					if (tool.readFields(store)) {
						this.tools.add(tool);
					}
					obj = store.nextElement(obj, "tool");
				}
				store.endElement();
			}
			
			Holder<Integer> valIdx = new Holder<Integer>();
			store.readInt("valueIndex", valIdx);
			this.selectedIndex = valIdx.getValue().intValue();

			return true;
		} else {
			return false;
		}
	}
}
