/*
 * Flattens nested elements into one Bundle by giving every value a key built from its element
 * path, then writes that Bundle to the Parcel on close. startElement and endElement move through a
 * tree of Section nodes, one per element, whose toString gives the key prefix. Values go under
 * prefix plus id, optional ones under prefix plus "*" plus id. close first records each section
 * path with its repeat index, the keys BundleArchive.nextElement tests with containsKey.
 */
package com.galrelin.common.serialize.xml;

import android.os.Bundle;
import android.os.Parcel;

import com.galrelin.common.serialize.SerialArchive;
import com.galrelin.common.serialize.SerializeException;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes values into a Bundle that is written to a Parcel on close.
 */
public class ParcelArchive extends SerialArchive {

	private Section rootSection;
	/**
	 * Section whose path prefixes new keys; it becomes null only after an endElement at the root,
	 * and writes then use bare ids.
	 */
	private Section currentSection;
	
	private Parcel parcel;
	private Bundle bundle;

	public ParcelArchive(Parcel parcel, int flags) {
		rootSection = new Section();
		currentSection = rootSection;
		this.parcel = parcel;
		bundle = new Bundle();
	}

	/**
	 * Recurses depth-first; the root's empty path gets no entry.
	 */
	private void writeSection(Section section) {
		// Write the section and it's keys to the bundle object
		if (section.toString().length() > 0)
			bundle.putInt(section.toString(), section.index);
		for (Section child: section.children)
			writeSection(child);
	}
	
	@Override
	public void endElement() {
		// Moving to the parent keeps the closed section in the tree, so its path and repeat count
		// survive until close.
		if (currentSection != null)
			currentSection = currentSection.parent;
	}

	@Override
	public boolean startElement(String key) {
		boolean retval = false;
		if (currentSection == null)
			currentSection = new Section(key, rootSection);
		else
			currentSection = new Section(key, currentSection);
		retval = true;
		return retval;
	}

	@Override
	public boolean writeString(String id, String value)
			throws SerializeException {
		boolean retval = false;
		// Writes after close throw because close sets bundle to null; ids starting with "*" are
		// refused so plain keys never collide with the keys writeOptionalString builds.
		if (bundle == null) throw new SerializeException(
				"ParcelOutputArchive is already closed");
		else if (id.startsWith("*")) throw new SerializeException(
				"Values cannot begin with \"*\"");
		else {
			// No separator is put between path and id: id "name" inside path "item1_x" becomes
			// "item1_xname".
			if (currentSection == null) bundle.putString(id, value);
			else bundle.putString(currentSection.toString() + id, value);
			retval = true;
		}
		return retval;
	}
	
	@Override
	public void close() {
		while ((currentSection != null) && (currentSection != rootSection))
			endElement();
		// Sections are recorded only here, so nothing reaches the Parcel before close.
		writeSection(rootSection);
		if (bundle != null) {
			parcel.writeBundle(bundle);
			bundle = null;
		}
	}

	@Override
	public boolean writeOptionalString(String id, String value) throws SerializeException {
		boolean retval = false;
		if (bundle == null) throw new SerializeException(
				"ParcelOutputArchive is already closed");
		else {
			if (currentSection == null) bundle.putString(id, value);
			else bundle.putString(currentSection.toString() + "*" + id, value);
			retval = true;
		}
		return retval;
	}
	
	private class Section {

		public String name;
		public Section parent;
		public List<Section> children;
		public int index;

		public Section() {
			name = "";
			parent = null;
			children = new ArrayList<Section>();
			index = 0;
		}

		public Section(String n) {
			this();
			name = n;
		}

		public Section(String n, Section p) {
			this(n);

			// Count the number of elements with the same name
			int count = 0;
			// index counts earlier siblings with the same name: the first "item" gets 0, the
			// second 1.
			for (int loop = 0; loop < p.children.size(); loop++)
				if (p.children.get(loop).name.equals(n)) count += 1;
			index = count;

			// Register with parent
			parent = p;
			p.children.add(this);
		}

		@Override
		public String toString() {
			String retval;
			if (parent == null) retval = "";
			else retval = parent.toString();
			// The root's empty name adds nothing; otherwise names join with "_" and a non-zero
			// index is appended, so an "x" inside the second "item" gives "item1_x".
			if (name.length() == 0) {
				// Return parents name, unchanged
			} else if (retval.length() == 0) {
				if (index == 0)
					retval = name;
				else
					retval = String.format("%s%d", name, index);
			} else if (index == 0) {
				retval = String.format("%s_%s", retval, name);
			} else {
				retval = String.format("%s_%s%d", retval, name, index);
			}
			return retval;
		}
	}
}
