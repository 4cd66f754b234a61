/*
 * Reads one screen of a skin. The "use" attribute maps to a ScreenType, which DiveComputer uses to
 * pick a slot. Each "toolList" child has its own use of generic, metric or imperial and holds
 * "tool" children. DiveComputer draws the generic list first and then the metric or imperial list.
 */
package com.galrelin.common.libcomputer;

import com.galrelin.common.libcomputer.tool.DiveComputerTool;
import com.galrelin.common.serialize.Holder;
import com.galrelin.common.serialize.PropertyStore;
import com.galrelin.common.serialize.Serializable;

import java.util.ArrayList;
import java.util.List;

public class DiveComputerScreen extends Serializable {
	
	/**
	 * Except Unknown, each value has a fixed slot in DiveComputer's screen array.
	 */
	public enum ScreenType {
		MainDive,
		MainSurface,
		MainDeco,
		AlarmDecoEntry,
		AlarmDecoViolation,
		AlarmAscentRate,
		AlarmSafeStop,
		AlarmLowAir,
		AlarmPPO2,
		AlarmCNS,
		Unknown }
	
	public ScreenType getType() { return this.type; }
	private ScreenType type;
	
	@Override
	public boolean readFields(PropertyStore archive) {
		
		Holder<String> holder = new Holder<String>();
		Object tmp;
		List<DiveComputerTool> tools;
		DiveComputerTool tool;
		
		// lockedOwner is read only when name is absent.
		if (archive.readOptionalString("name", holder)) 
			name = holder.getValue();
		else if (archive.readOptionalString("lockedOwner", holder))
			name = holder.getValue();
		
		// An unrecognised use gives Unknown, which DiveComputer drops; a missing use leaves the
		// type null.
		if (archive.readOptionalString("use", holder)) {
			if (holder.getValue().equals("DiveMain"))
				type = ScreenType.MainDive;
			else if (holder.getValue().equals("SurfMain"))
				type = ScreenType.MainSurface;
			else if (holder.getValue().equals("DecoMain"))
				type = ScreenType.MainDeco;
			else if (holder.getValue().equals("AlFastAscent"))
				type = ScreenType.AlarmAscentRate;
			else if (holder.getValue().equals("AlDecoEntry"))
				type = ScreenType.AlarmDecoEntry;
			else if (holder.getValue().equals("AlDecoViolation"))
				type = ScreenType.AlarmDecoViolation;
			else if (holder.getValue().equals("AlSafetyStop"))
				type = ScreenType.AlarmSafeStop;
			else if (holder.getValue().equals("AlLowAir"))
				type = ScreenType.AlarmLowAir;
			else if (holder.getValue().equals("AlCNSViolation"))
				type = ScreenType.AlarmCNS;
			else if (holder.getValue().equals("AlPPO2Warning"))
				type = ScreenType.AlarmPPO2;
			else
				type = ScreenType.Unknown;
		}
		
		tmp = archive.nextElement(null, "toolList");
		
		while (tmp != null) {
			
			//Populate the tool list
			
			archive.readOptionalString("use", holder);
			
			// Each toolList builds a fresh list, so a later list with the same use replaces the
			// earlier one.
			tools = new ArrayList<DiveComputerTool>();
			
			Object t = archive.nextElement(null, "tool");
			while (t != null) {
				tool = new DiveComputerTool();
				
				// Tools whose readFields returns false are left out.
				if (tool.readFields(archive))
					tools.add(tool);
				
				t = archive.nextElement(t, "tool");
			}
					
			// The holder still holds this toolList's use, read before the tool loop. Lists with
			// any other use are read and then dropped.
			if (holder.getValue().equals("generic")){
				genericTools = tools;
			}else if (holder.getValue().equals("metric")){
				metricTools = tools;
			}else if (holder.getValue().equals("imperial")){
				imperialTools = tools;
			}
										
			tmp = archive.nextElement(tmp, "toolList");
		}
		
		return true;
	}
	
	/**
	 * Each list stays null when no toolList with that use was read.
	 */
	private List<DiveComputerTool> genericTools;
	private List<DiveComputerTool> metricTools;
	private List<DiveComputerTool> imperialTools;
	
	public List<DiveComputerTool> getGenericTools() { return genericTools; }
	public List<DiveComputerTool> getMetricTools() { return metricTools; }
	public List<DiveComputerTool> getImperialTools() { return imperialTools; }
	private String name;
	
}
