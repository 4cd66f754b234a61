/*
 * Declares the cloud operations as asynchronous calls: each takes a ResultCallback that later gets
 * either onResult or onError, and returns a boolean. In DsoServiceClient that boolean is true when
 * the request was accepted and false when a request sharing the same pending-callback slot is
 * still outstanding, so callers must wait for the callback before retrying.
 */
package com.galrelin.common.dsocloud.model;

import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.log.DiveLogProfile;
import com.galrelin.common.networking.ResultCallback;
import com.galrelin.common.util.DateTime;

import java.util.List;

public interface DsoService { 

	// get_groups

    public boolean getGroups(int organizationId, ResultCallback<List<CloudNode>> callback);
    /**
     * Same group query as getGroups with the product added to the path; in DsoServiceClient both
     * share one slot, so only one of them can be pending.
     */
    public boolean getGroupsForOrganization(int organizationId, String product, 
    		ResultCallback<List<CloudNode>> callback);

	// uploadLog

    public boolean uploadLog(DiveLogHeader header, UploadRules rules, ResultCallback<String> callback);

	// uploadProfile
    public boolean uploadProfile(DiveLogHeader header, String logId, ResultCallback<String> callback);
    public boolean uploadProfileTrail(DiveLogProfile logProfile, String logId, ResultCallback<String> callback);

	// getOrganizations

    public boolean getOrganizations(ResultCallback<List<CloudNode>> callback);
    /**
     * An implementation may answer at once without sending anything.
     */
    public boolean lookupDiverId(String product, 
    		DateTime startDate, ResultCallback<String> callback);
    /**
     * The product goes into the path; this shares its slot with getOrganizations.
     */
    public boolean getOrganizationsFor(String product, ResultCallback<List<CloudNode>> callback); 
	
	// requestApproval
    
    public boolean requestDeviceApproval(String macAddress, String name, int type,
    		String email, String firstName, String lastName, String phoneNumber, String notes, 
    		int orgId, int groupId, 
    		ResultCallback<Void> callback);
    
    // getOrganizationRuleset
    
    public boolean getOrganizationRuleset(String organizationId, 
    		ResultCallback<UploadRules> callback);

	// get_approved_groups
    
    public boolean getApprovedGroups(String organizationId, 
    		ResultCallback<List<CloudNode>> callback);
}
