/*
 * Draws fixed content that does not depend on the dive status: a bitmap, a text laid along a path,
 * or both. bind prepares both items before the base bind sets the offset. layout then derives the
 * bitmap rectangle and the text path from that offset and the size. So bind must run before
 * layout, and layout before draw.
 */
package com.galrelin.common.libcomputer.tool;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;

import com.galrelin.common.libcomputer.DiveComputer;
import com.galrelin.common.libcomputer.ResourceCache;
import com.galrelin.common.libcomputer.indicator.ToolBitmap;
import com.galrelin.common.libcomputer.indicator.ToolTextFormat;
import com.galrelin.common.serialize.Holder;
import com.galrelin.common.serialize.PropertyStore;
import com.galrelin.common.simulation.DiveStatus;

public class StaticItemTool extends DiveComputerToolDescription {
	protected ToolBitmap     bitmap;
	protected ToolTextFormat textFormat;
	protected String         text;

	/**
	 * Destination rectangle built from offset and size; it is only built when a bitmap is present.
	 */
	private Rect             bounds;
	private Path             textPath;

	public StaticItemTool() {
		super();
		this.bitmap = null;
	}
	
	@Override
	public void layout() {
		super.layout();
		if (this.bitmap != null) {
			this.bounds = new Rect(this.offset.x, this.offset.y, this.offset.x + this.size.x,
					this.offset.y + this.size.y);
		}
		if (this.textFormat != null) {
			// The path is built once per layout; draw reuses it and renders the text along it with
			// zero horizontal and vertical offset.
			this.textPath = this.textFormat.createPath(this.offset, this.size);
		}
	}

	@Override
	public void draw(Canvas canvas, DiveStatus status) {
		if (this.bitmap != null) {
			canvas.drawBitmap(this.bitmap.bitmap, this.bitmap.bounds, this.bounds, this.bitmap.paint);
		}
		if (this.textFormat != null) {
			canvas.drawTextOnPath(this.text, this.textPath, 0, 0, this.textFormat.paint);
		}
	}

	@Override
	public void bind(DiveComputer computer, ResourceCache cache) {
		// Both items are prepared before the base bind, which loads the indicators and computes
		// the offset that layout later reads.
		if (this.bitmap != null) {
			this.bitmap.prepare(cache);
		}
		if (this.textFormat != null) {
			this.textFormat.prepare(computer, cache);
		}
		
		super.bind(computer, cache);
	}
	
	@Override
	public boolean readFields(PropertyStore store) {
		if (store.startElement("bitmap")) {
			this.bitmap = new ToolBitmap();
			this.bitmap.readFields(store);
			store.endElement();
		}
		if (store.startElement("static_text")) {
			this.textFormat = new ToolTextFormat();
			this.textFormat.readFields(store);
			Holder<String> str = new Holder<String>();
			// display_text is read inside the static_text container, before endElement closes it.
			store.readStringInto("display_text", str);
			this.text = str.getValue();
			store.endElement();
		}
		// super.readFields always runs; the tool is rejected when neither a bitmap nor static
		// text was given.
		return super.readFields(store) && ((this.bitmap != null) || (this.textFormat != null));
	}

}
