/*
 * Records a handwritten signature as an ordered list of glyphs, each an ordered list of stroke
 * samples holding a position divided by the view's baseline size and a pressure. Callers open a
 * glyph with addGlyph and append samples built from touch events. writeFields emits nested "glyph"
 * and "stroke" elements with x, y and w values, and readFields walks those same elements back in
 * the same order, replacing any glyphs already held.
 */
package com.galrelin.common.ui;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.MotionEvent;

import com.galrelin.common.serialize.Holder;
import com.galrelin.common.serialize.PropertyStore;
import com.galrelin.common.serialize.SerialArchive;
import com.galrelin.common.serialize.Serializable;
import com.galrelin.common.serialize.SerializeException;
import com.galrelin.common.ui.widgets.SignatureView;

import java.util.ArrayList;
import java.util.List;

public class Signature extends Serializable {

	/**
	 * Rebuilds a Signature through its Parcel constructor; newArray only allocates the array, and
	 * its slots start as null.
	 */
	public static final Parcelable.Creator<Signature> CREATOR = new Parcelable.Creator<Signature>(){

		@Override
		public Signature createFromParcel(Parcel source) {
			return new Signature(source);
		}

		@Override
		public Signature[] newArray(int size) {
			return new Signature[size];
		}
		
	};
	
	/**
	 * One touch sample: position in baseline-relative units plus the pointer pressure.
	 */
	public static class Stroke{
		public PointF position = new PointF();
		public float pressure = 0;
		
		public Stroke(){}
		/**
		 * Only the first pointer is read; an event with no pointers leaves the sample at position
		 * (0,0) with pressure 0. Example: baseline 200 and a touch at x 100 give position.x 0.5.
		 */
		public Stroke(MotionEvent event, SignatureView view){
			this();
			MotionEvent.PointerCoords tmpCoords = new MotionEvent.PointerCoords();
			if (event.getPointerCount() > 0){
				event.getPointerCoords(0, tmpCoords);
				// coordinates are stored relative to the view's baseline size
				position.x = tmpCoords.x / view.getSignatureSizeBaseline();
				position.y = tmpCoords.y / view.getSignatureSizeBaseline();
				pressure = tmpCoords.pressure;
			}
		}
	}
	
	/**
	 * Strokes in the order they were appended, which is the order they are written and read back.
	 */
	public static class Glyph extends ArrayList<Stroke>{}
	
	/**
	 * This field has no initializer, so the Parcel constructor leaves it as whatever the
	 * superclass construction set; readFields creates the list when it is still null.
	 */
	private List<Glyph> glyphs; 
	
	public Signature(){
		glyphs = new ArrayList<Glyph>();
	}
	
	public Signature(Parcel source) {
		super(source);
	}

	public int size(){
		return glyphs.size();
	}
	
	public Glyph getGlyph(int index){
		return glyphs.get(index);
	}
	
	/**
	 * An empty signature writes no elements; each glyph element holds its strokes in list order,
	 * matching the nesting readFields expects.
	 */
	@Override
	public void writeFields(SerialArchive archive) throws SerializeException {
		for(Glyph glyph : glyphs){
			archive.startElement("glyph");
			for(Stroke stroke : glyph){
				archive.startElement("stroke");
				archive.writeOptionalFloat("x", stroke.position.x);
				archive.writeOptionalFloat("y", stroke.position.y);
				archive.writeOptionalFloat("w", stroke.pressure);
				archive.endElement();
			}
			archive.endElement();
		}
	}

	@Override
	public boolean readFields(PropertyStore store) {
		// One holder is reused for all three values, so each getValue must directly follow its own
		// readOptionalFloat call.
		Holder<Float> holder = new Holder<Float>();
		Object node;
		if (glyphs == null){
			glyphs = new ArrayList<Glyph>();
		}
		else{
			glyphs.clear();
		}
		// Passing null starts at the first "glyph" element, and passing the previous node moves to
		// the next one; the inner loop does the same for "stroke" within the current glyph.
		node = store.nextElement(null, "glyph");
		while(node != null){
			Glyph glyph = addGlyph();
			Object subNode = store.nextElement(null, "stroke");
			while(subNode != null){
				Stroke stroke = new Stroke();
				store.readOptionalFloat("x", holder);
				stroke.position.x = holder.getValue();
				store.readOptionalFloat("y", holder);
				stroke.position.y = holder.getValue();
				store.readOptionalFloat("w", holder);
				stroke.pressure = holder.getValue();
				glyph.add(stroke);
				subNode = store.nextElement(subNode, "stroke");
			}
			node = store.nextElement(node, "glyph");
		}
		// Returns true in every case, including when no glyph elements are present.
		return true;
	}
	
	/**
	 * Appends a new empty glyph and returns that same list object, so strokes added to the result
	 * become part of this signature.
	 */
	public Glyph addGlyph(){
		Glyph result = new Glyph();
		glyphs.add(result);
		return result;
	}
}
