/*
 * Reads one font description from the archive: its name, a system font file, an engine height, and
 * a system font size and fixer value. Only the name, file, size and fixer have getters.
 */
package com.galrelin.common.libcomputer;

import com.galrelin.common.serialize.Holder;
import com.galrelin.common.serialize.PropertyStore;
import com.galrelin.common.serialize.Serializable;

public class DiveComputerFont  extends Serializable {

	public String getName() { return name; }
	private String name;
	
	@Override
	public boolean readFields(PropertyStore archive) {
		
		Holder<String> holder = new Holder<String>();
		Holder<Integer> holder2 = new Holder<Integer>();
		
		archive.readOptionalString("name", holder);
		name = holder.getValue();
		
		archive.readStringInto("systemFontFile", holder);
		systemFontFile = holder.getValue();
		// One Integer holder serves all three reads, and each value is unboxed as soon as it is
		// read.
		archive.readInt("engineHeight", holder2);
		engineHeight = holder2.getValue();
		
		archive.readInt("systemFontSize", holder2);
		systemFontSize = holder2.getValue();
		
		archive.readInt("systemFontFixer", holder2);
		systemFontFixer = holder2.getValue();
		
		return true;
	}
	
	private String systemFontFile;
	private int engineHeight;
	
	private int systemFontSize;
	private int systemFontFixer;
	
	public String getSystemFontFile() {
		return systemFontFile;
	}
	
	public int getSystemFontSize() {
		return systemFontSize;
	}
	
	public int getSystemFontFixer() {
		return systemFontFixer;
	}
}
