/*
 * Holds per-organization flags saying which extra fields a log upload must carry, all false until
 * set; DsoServiceClient fills most of them from a ruleset reply and reads several when building an
 * upload, and toString gives a compact summary.
 */
package com.galrelin.common.dsocloud.model;

public class UploadRules {

	// information an organization requires with an uploaded log
	
	public String organizationId;

	public boolean surfaceIntervalRequired = false; 
	public boolean locationRequired = false; 
	public boolean gasMixRequired = false;
	public boolean waterVisibilityRequired = false; 
	public boolean diveGroupRequired = false; 
	public boolean diveBuddiesRequired = false; 
	public boolean diverIdRequired = false; 
	public boolean autoIncidentRequired = false;
	public boolean alwaysRequiresProfile = false; 
	
	@Override
	public String toString() { 
		// Writes the organization id, if any, then a bracketed comma list of short tags for the
		// set flags, e.g. id 12 with location and gas mix gives 12[loc,mix]; with no id and no
		// flags it gives [].
		StringBuilder sb = new StringBuilder(); 
		if (organizationId != null) { 
			sb.append(organizationId);
		}
		sb.append("[");
		// first becomes true once any tag is written, so commas go only between tags.
		boolean first = false;
		if (surfaceIntervalRequired) { 
			sb.append("surf_int");
			first = true;
		}
		if (locationRequired) { 
			if (first) {sb.append(",");}
			sb.append("loc");
			first = true;
		}
		if (gasMixRequired) { 
			if (first) {sb.append(",");}
			sb.append("mix");
			first = true;
		}
		if (waterVisibilityRequired) { 
			if (first) {sb.append(",");}
			sb.append("vis");
			first = true;
		}
		if (diveGroupRequired) { 
			if (first) {sb.append(",");}
			sb.append("group");
			first = true;
		}
		if (diveBuddiesRequired) { 
			if (first) {sb.append(",");}
			sb.append("buddy");
			first = true;
		}
		if (diverIdRequired) { 
			if (first) {sb.append(",");}
			sb.append("diver_id");
			first = true;
		}
		if (autoIncidentRequired) { 
			if (first) {sb.append(",");}
			sb.append("auto_incident");
			first = true;
		}
		if (alwaysRequiresProfile) { 
			if (first) {sb.append(",");}
			sb.append("profile");
		}
		sb.append("]");
		return sb.toString();
	}
}
