package com.galrelin.common.libcomputer.tool;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.galrelin.common.libcomputer.DiveComputer;
import com.galrelin.common.libcomputer.ResourceCache;
import com.galrelin.common.serialize.Holder;
import com.galrelin.common.serialize.PropertyStore;
import com.galrelin.common.serialize.Serializable;
import com.galrelin.common.simulation.DiveStatus;

/**
 * One tool entry: its type, subtype and source, plus a description object shared through
 * ToolDescriptionFactory.
 */
public class DiveComputerTool extends Serializable {
	private int                           type;
	private int                           subtype;
	private String source;
	private DiveComputerToolDescription description;

	public DiveComputerTool() {
		super();
		this.description = null;
	}
	
	public String getSource() {
		return this.source;
	}
	
	/**
	 * Draws the tool display.
	 * <br>The description must be loaded before this method is called.
	 * @param canvas The canvas to draw on.
	 * @param status The current dive status.
	 */
	public void draw(Canvas canvas, DiveStatus status) {
		if (this.description != null) {
			this.description.draw(canvas, status);
		}
	}
	
	/**
	 * Binds (prepares) the dive computer and resources (if needed)
	 * then performs layout operations.
	 * <br>This method is used to load resources if needed.
	 * <br>computer A reference to the dive computer.
	 * @param cache A resource cache.
	 */
	public void bind(DiveComputer computer, ResourceCache cache) {
		bind(computer, cache, true);
	}
	
	/**
	 * Binds resources and (optionally) performs layout operations.
	 * <br>computer A reference to the dive computer.
	 * @param cache A resource cache.
	 * @param doLayout Whether layout operations should be performed after bind.
	 */
	public void bind(DiveComputer computer, ResourceCache cache, boolean doLayout) {
		if (this.description != null) {
			this.description.bind(computer, cache);
			if (doLayout) {
				this.description.layout();
			}
		}
	}
	
	/**
	 * Tests whether the tool is outside the given screen area.
	 * <br>Used to determine whether a tool can be discarded.
	 * @param displayArea The screen area to test
	 * @return <b>True</b> if the tool is outside the area, <b>false</b> otherwise.
	 */
	public boolean isOutside(Rect displayArea) {
		if (this.description != null) {
			Rect me = new Rect(description.getOffset().x, description.getOffset().y, description
					.getOffset().x
					+ description.getSize().x, description.getOffset().y + description.getSize().y);
			// Rect.intersect changes only the local rectangle, not displayArea.
			return !me.intersect(displayArea);
		} else {
			// A tool without a description is treated as outside, so it can be discarded.
			return true;
		}
	}

	@Override
	public boolean readFields(PropertyStore store) {
		Holder<String> strVal = new Holder<String>();
		Holder<Integer> intVal = new Holder<Integer>();
		
		//  optional 'source' field
		store.readOptionalString("source", strVal);
		this.source = strVal.getValue();
		
		// Read the 'type' container
		if (store.startElement("type")) {
			// A "type" container without "typeValue" sets type to 0; without the container, type
			// keeps its prior value.
			if (store.readOptionalInt("typeValue", intVal)) {
				this.type = intVal.getValue().intValue();
			} else {
				this.type = 0;
			}
			store.endElement();
		}
		
		// Read the 'subtype' container
		if (store.startElement("subtype")) {
			if (store.readOptionalInt("subtypeValue", intVal)) {
				this.subtype = intVal.getValue().intValue();
			} else {
				this.subtype = 0;
			}
			store.endElement();
		} else {
			this.subtype = 0;
		}
		
		// Look for an existing description
		this.description = ToolDescriptionFactory.get(this);
		if (this.description != null) {
			return true;
		} else {
			// Use the class field to create a description for it
			this.description = ToolDescriptionFactory.createDescription(this);
			if (this.description != null) {
				// Load fields
				try {
					// Any exception while reading makes the tool fail to load, and the description
					// is not registered with the factory.
					store.readObject("description", this.description);
				} catch (Exception exception) {
					return false;
				}
				ToolDescriptionFactory.put(this, this.description);
				return true;
			} else {
				return false;
			}
		}
	}
	
	public int getType() {
		return this.type;
	}
	
	public int getSubtype() {
		return this.subtype;
	}
	
	public DiveComputerToolDescription getDescription() {
		return this.description;
	}
}
