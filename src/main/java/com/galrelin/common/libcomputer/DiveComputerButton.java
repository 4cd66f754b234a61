/*
 * Reads one button description: an up/down state, a number word mapped to 1–4, a size, a position
 * and a bitmap name. DiveComputer uses getNumber and isUp to place the button in its grid.
 */
package com.galrelin.common.libcomputer;

import android.graphics.Point;

import com.galrelin.common.serialize.Holder;
import com.galrelin.common.serialize.PropertyStore;
import com.galrelin.common.serialize.Serializable;

public class DiveComputerButton extends Serializable {

	public int getNumber() { return number; }
	private int number;

	@Override
	public boolean readFields(PropertyStore archive) {
		
		Holder<String> holder = new Holder<String>();
		
		// Up is true only when the state is present and exactly "Up"; a missing or different value
		// counts as down.
		up = (archive.readOptionalString("state", holder) && holder.getValue().equals("Up"));
		
		if (archive.readOptionalString("number", holder)) {
			// Unrecognised words give 0, which readButtons discards; a missing number leaves the
			// field at its default of 0.
			if (holder.getValue().equals("One"))
				number = 1;
			else if (holder.getValue().equals("Two"))
				number = 2;
			else if (holder.getValue().equals("Three"))
				number = 3;
			else if (holder.getValue().equals("Four"))
				number = 4;
			else
				number = 0;
		}
		
		size = new Point();
		position = new Point();
		
		archive.readPoint("size", size);
		archive.readPoint("position", position);
		archive.readStringInto("bitmapName", holder);
		bitmapName = holder.getValue();
		
		return true;
	}
	
	private boolean up;
	private Point size;
	private Point position;
	private String bitmapName;
	
	public boolean isUp() {
		return up;
	}
}
