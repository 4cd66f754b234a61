/*
 * Holds one gear item's listing and ownership data and moves it to and from a keyed string store.
 * writeFields stores each field under a fixed key, and readFields reads the same keys back.
 * Ownership is stored as "Y" or "N" text. An owned item's end date is stored as MM/dd/yy text,
 * with an "expires" flag that tells readFields whether to look for it. Neither method touches rank
 * or icon, so both keep whatever value the object already holds.
 */
package com.galrelin.common.libcomputer;

import android.graphics.Bitmap;

import com.galrelin.common.serialize.Holder;
import com.galrelin.common.serialize.PropertyStore;
import com.galrelin.common.serialize.SerialArchive;
import com.galrelin.common.serialize.SerializeException;
import com.galrelin.common.serialize.Serializable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ComputerInfo extends Serializable {
	public String gearName;
	public String gearId;
	public String gearManufacturer;
	public String gearIcon;
	public float price;
	public String folder;
	public boolean owned;
	public Date endUse;
	public int rank;
	public Bitmap icon;

	/**
	 * gearId starts null while name and manufacturer start empty, and price starts at 0.99 until
	 * readFields overwrites it.
	 */
	public ComputerInfo() {
		gearId = null;
		gearName = "";
		rank = 0;
		gearManufacturer = "";
		endUse = null;
		price = 0.99f;
		icon = null;
	}
	
	@Override
	public void writeFields(SerialArchive sa) throws SerializeException {
		sa.writeString("gearId", gearId);
		sa.writeString("gearName", gearName);
		sa.writeString("gearManufacturer", gearManufacturer);
		sa.writeString("gearIcon", gearIcon);
		sa.writeFloat("price", price);
		sa.writeString("folder", folder);
		if (owned) {
			sa.writeString("owned", "Y");
		}
		else {
			sa.writeString("owned", "N");
		}
		
		// The expires key is written only for owned items: "Y" together with endUse when a date is
		// set, otherwise "N". Unowned items write neither key.
		if (owned && endUse != null) {
			// Month first with a two-digit year. readFields must parse with the same pattern.
			SimpleDateFormat format = new SimpleDateFormat("MM/dd/yy");
			sa.writeString("endUse", format.format(endUse));
			sa.writeString("expires", "Y");
		}
		else if (owned) {
			sa.writeString("expires", "N");
		}
	}

	@Override
	public boolean readFields(PropertyStore sa) {
		Holder<String> holderString = new Holder<String>();
		Holder<Float> holderFloat = new Holder<Float>();
		sa.readStringInto("gearId", holderString);
		gearId = holderString.getValue();
		sa.readStringInto("gearName", holderString);
		gearName = holderString.getValue();
		sa.readStringInto("gearManufacturer", holderString);
		gearManufacturer = holderString.getValue();
		sa.readStringInto("gearIcon", holderString);
		gearIcon = holderString.getValue();
		sa.readFloat("price", holderFloat);
		price = holderFloat.getValue().floatValue();
		sa.readStringInto("folder", holderString);
		folder = holderString.getValue();
		sa.readStringInto("owned", holderString);
		// Anything other than the exact text "Y" leaves owned false.
		owned = holderString.getValue() != null && holderString.getValue().equals("Y");
		// An unowned item, or an owned one whose expires key cannot be read, ends with no end
		// date. "N" clears the date, and any other expires value tries to read endUse.
		if (owned && sa.readStringInto("expires", holderString)) {
			if (holderString.getValue() != null && holderString.getValue().equals("N")) {
				endUse = null;
			}
			else {
				if (sa.readStringInto("endUse", holderString)) {
					SimpleDateFormat format = new SimpleDateFormat("MM/dd/yy");
					try {
						endUse = format.parse(holderString.getValue());
					} catch (ParseException e) {
						endUse = null;
					}
				}
			}
		}
		else {
			endUse = null;
		}

		// Returns true on every path, so callers cannot tell a partial read from a full one.
		return true;
	}

}
