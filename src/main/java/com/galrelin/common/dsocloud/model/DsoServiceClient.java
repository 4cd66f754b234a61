/*
 * Client for the dive-log cloud service: each operation except lookupDiverId builds a RequestTask
 * with a service path and parameters, enqueues it on one RequestQueue over a single secure
 * connection, and returns at once. Each kind of operation owns a pending-callback field and a
 * StringCallback listener; while that field is set the call returns false, otherwise it stores the
 * caller's callback and enqueues. The listener parses the reply (XML for lists and rules, plain
 * text for uploads and approvals), calls onResult or onError once and clears the field. The three
 * upload methods share one field, so only one upload of any kind is pending at a time.
 */
package com.galrelin.common.dsocloud.model;

import com.galrelin.common.divelog.comm.DiveLogRequests;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.log.DiveLogProfile;
import com.galrelin.common.divelog.log.DiveLogUserData;
import com.galrelin.common.networking.HttpRequest;
import com.galrelin.common.networking.HttpRequest.RequestMethod;
import com.galrelin.common.networking.NetworkRequest;
import com.galrelin.common.networking.RequestQueue;
import com.galrelin.common.networking.RequestTask;
import com.galrelin.common.networking.ResultCallback;
import com.galrelin.common.networking.StringCallback;
import com.galrelin.common.serialize.Holder;
import com.galrelin.common.serialize.PropertyStore;
import com.galrelin.common.serialize.xml.XmlDomArchive;
import com.galrelin.common.simulation.tank.TankInformation;
import com.galrelin.common.util.DateTime;
import com.galrelin.common.util.StreamUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DsoServiceClient implements DsoService { 

    // this connects to the cloud and uploads dive logs
    private NetworkRequest connection;
    /**
     * Every request goes through this queue over the one connection; operations enqueue and return
     * without waiting, and the answer arrives later through the listener given to createRequest.
     */
    protected RequestQueue requestQueue;

    /**
     * Shared instance, created on the first getInstance call and returned by every later one.
     */
    protected static DsoServiceClient instance; 

    protected String productId;

    /**
     * Sets up the single connection to the service host with secure transport enabled and builds
     * the request queue on top of it; both live as long as the instance.
     */
    protected DsoServiceClient() {
        connection = new NetworkRequest("www.logcloud.example", 
        		"");
        connection.setSecure(true);
        requestQueue = new RequestQueue(connection);

        productId = "57";
    }
    
    protected static DsoServiceClient createInstance() { 
    	return new DsoServiceClient(); 
    } 

    /**
     * Creates the instance through createInstance on first use; later calls return the same
     * object, so all callers share its pending-callback slots.
     */
    public static DsoServiceClient getInstance() {
        if (instance == null) { 
        	instance = createInstance();
        } 
        return instance;
    }

    /**
     * Builds a task for the given service path and routes its string reply to the given listener;
     * callers add parameters and enqueue it themselves.
     */
    protected RequestTask createRequest(String url, StringCallback listener) { 
		RequestTask request = new RequestTask();
		request.setUrl(url);
		request.setStringCallback(listener);
		return request; 
    }
    
    // --- get_groups --- //

    private ResultCallback<List<CloudNode>> groupsCallback;
    /**
     * Parses the reply to getGroups and getGroupsForOrganization, which both store their callback
     * in groupsCallback.
     */
    private StringCallback groupsListener = new StringCallback() {

		@Override
		public void onSuccess(String result) {
			// The raw reply body is read as an XML document; the element names below are the ones
			// expected under the groups root.
			PropertyStore xml = new XmlDomArchive(result);
	        Holder<Integer> intHolder = new Holder<Integer>();
	        Holder<String> strHolder = new Holder<String>();

	        List<CloudNode> groups = new ArrayList<CloudNode>();

        	// If the groups root is absent, no error is raised: the callback still receives an
        	// empty list through onResult.
        	if (xml.startElement("groups")) {
        		Object dom = xml.nextElement(null, "group");
            	while (dom != null) {
                	CloudNode group = new CloudNode();

                	xml.readOptionalString("name", strHolder);
                    group.name = strHolder.getValue();
                    // The group id is kept in the size field and the request value in position,
                    // the same mapping the organizations listener uses.
                    xml.readOptionalInt("id", intHolder);
                    group.size = intHolder.getValue();
                    xml.readOptionalInt("request", intHolder);
                    group.position = intHolder.getValue();

                    groups.add(group);
                	
                    dom = xml.nextElement(dom, "group");
            	}
            	xml.endElement();
        	}
        	
            // The callback runs before the field is cleared, so a new group query started from
            // inside onResult is refused with false.
            if (groupsCallback != null) {
            	groupsCallback.onResult(groups);
            	groupsCallback = null;
            }
        }

		@Override
		public void onError(String result) {
            // Error text from the transport is passed on unchanged and the slot is freed.
            if (groupsCallback != null) {
            	groupsCallback.onError(result);
            	groupsCallback = null;
            }
		}
    }; 
    
    /**
     * Accepts only when no group query is pending; the organization id is appended to the path,
     * e.g. 12 gives service/dso/get-groups/12.
     */
    @Override
    public boolean getGroups(int organizationId, ResultCallback<List<CloudNode>> callback) { 
    	String url = "service/dso/get-groups/" + organizationId;
        if (groupsCallback == null) {
    		RequestTask request = createRequest(url, groupsListener);
    		groupsCallback = callback;
			requestQueue.enqueue(request);
			return true; 
        }
        return false; 
    }
    
    @Override
    public boolean getGroupsForOrganization(int organizationId, String product, 
    		ResultCallback<List<CloudNode>> callback) { 
    	// Same as getGroups with the product as one more path segment, e.g. organization 12 and
    	// product x give get-groups/12/x; it shares groupsCallback, so it is refused while either
    	// query is pending.
    	String url = "service/dso/get-groups/" + organizationId + "/" + product;
        if (groupsCallback == null) {
    		RequestTask request = createRequest(url, groupsListener);
    		groupsCallback = callback;
			requestQueue.enqueue(request);
			return true; 
        }
        return false; 
    }
	
    // --- uploadLog --- //

    private ResultCallback<String> logCallback;
    /**
     * Handles replies to all three upload calls; a reply counts as success only if it is a decimal
     * integer, and that string is handed to the callback as the id.
     */
    private StringCallback uploadListener = new StringCallback() {

        // the result is expected to be a numeric id
		@Override
		public void onSuccess(String result) {
			// A null body is reported as an error with the text (null).
			if (result == null) { 
				// failed
	            if (logCallback != null) {
	            	// The callback is copied and the field cleared before it runs, so the callback
	            	// itself can start the next upload, e.g. uploadProfile right after uploadLog
	            	// succeeds.
	            	ResultCallback<String> lc = logCallback;
	            	logCallback = null;
	            	lc.onError("(null)");
	            }
			} 
			else { 
				// validate: it should be a number
				try { 
					// Only the check matters; the parsed value is dropped and the original string
					// is passed on. For example 4821 succeeds, while text such as ok, or a number
					// beyond int range, throws and goes to onError.
					Integer.parseInt(result);
					// succeeded
		            if (logCallback != null) {
		            	ResultCallback<String> lc = logCallback;
		            	logCallback = null;
		            	lc.onResult(result);
		            }
				}
				catch (NumberFormatException e) { 
					// failed
		            if (logCallback != null) {
		            	// The reply text that failed parsing becomes the error message.
		            	ResultCallback<String> lc = logCallback;
		            	logCallback = null;
		            	lc.onError(result);
		            }
				}
			}
        }

		@Override
		public void onError(String result) {
            if (logCallback != null) {
            	ResultCallback<String> lc = logCallback;
            	logCallback = null;
            	lc.onError(result);
            }
		}
	};
	
    /**
     * Builds the log upload from the header's user-data fields and, where present, its profile,
     * adding rule-dependent fields only when rules is not null. Returns false without building
     * anything while any upload is pending.
     */
    @Override
    public boolean uploadLog(DiveLogHeader header, UploadRules rules, ResultCallback<String> callback) {

    	boolean available = false; 
        
        if (logCallback == null) {
    		RequestTask request = createRequest("service/dso/logs/v2/upload-log", uploadListener);
    		// The callback is stored before the parameters are built. The MAC address from
    		// bb_device_id is then sent lower-cased without colons, e.g. AA:BB:CC:DD:EE:FF becomes
    		// aabbccddeeff; the header must carry that field.
    		logCallback = callback;
    		
            // BT mac address
            request.addParam("mac_address", header.getUserDataField("bb_device_id").toLowerCase().replace(":", ""), RequestMethod.POST);
            // first, last name;
            String firstName = null; 
            String lastName = null; 
    		// The sci_diver text is split on single spaces: the first non-empty part becomes the
    		// first name and every later part is joined into the last name, e.g. Ann Marie Smith
    		// gives Ann and Marie Smith.
    		if (!StreamUtil.isEmpty(header.getUserDataField("sci_diver"))) {
        		String[] parts = header.getUserDataField("sci_diver").split(" ");
        		for (int i = 0; i < parts.length; i++) {
        			if (firstName == null) { 
        				// Empty parts before the first name, from leading or doubled spaces, are
        				// skipped; after it they are kept, so doubled spaces survive inside the
        				// last name.
        				if (!StreamUtil.isEmpty(parts[i])) {
        					firstName = parts[i];
        				}
        			}
        			else { 
        				if (lastName == null) {
        					lastName = parts[i];
        				}
        				else { 
        					lastName = lastName + " " + parts[i];
        				}
        			}
        		}
        		// Reached when every part was empty; the fixed default first and last names are
        		// used, as in the branch below for a missing diver field.
        		if (firstName == null) { 
					firstName = "John";
					lastName = "Doe";       			
        		}
        		else if (lastName == null) {
        			// A single word is sent as both first and last name, e.g. Sam gives Sam and
        			// Sam.
        			lastName = firstName;
        		}
        		
        		request.addParam("first_name", firstName, RequestMethod.POST);
        		request.addParam("last_name", lastName, RequestMethod.POST);
    		}
    		else { 
                // No diver text at all: the same fixed default names are sent.
                request.addParam("first_name", "John", RequestMethod.POST);
                request.addParam("last_name", "Doe", RequestMethod.POST);
    		}
    		
    		// The dive date is sent as year-month-day and 24-hour time with seconds, built from
    		// the header's DateTime; the header must have a dive date.
    		DateTime startDate = header.getDiveDate();
    		
            // date
            request.addParam("start_date", DateTime.createFormat("yyyy-MM-dd HH:mm:ss").format(startDate.toDate()), RequestMethod.POST);

            // dive info
            DiveLogUserData userData = header.getUserData();
            // Depths come from the profile when the header has one, else from user data; Locale.US
            // keeps the decimal point a dot on any device locale, e.g. 18.27 is sent as 18.3.
            if (header.getProfile() != null) { 
            	request.addParam("max_depth", String.format(Locale.US, "%.1f", header.getProfile().getDepth()), RequestMethod.POST);
            } 
            else { 
            	request.addParam("max_depth", String.format(Locale.US, "%.1f", userData.getMaxDepth()), RequestMethod.POST);
            } 
            if (header.getProfile() != null) { 
                request.addParam("avg_depth", String.format(Locale.US, "%.1f", header.getProfile().getAverageDepth()), RequestMethod.POST);
            } 
            else { 
	            // Without a profile the stored avg_depth text is sent as it is, not reformatted.
	            request.addParam("avg_depth", header.getUserDataField("avg_depth"), RequestMethod.POST);
            }
            // Bottom time is rounded to a whole number, e.g. 42.6 becomes 43; the water
            // temperature below is sent as min_temp to one decimal.
            request.addParam("dive_time", String.format(Locale.US, "%.0f", userData.getBottomTime()), RequestMethod.POST);
            request.addParam("min_temp", String.format(Locale.US, "%.1f", userData.getWaterTemp()), RequestMethod.POST);
            
            // AAUS fields
            request.addParam("dive_purpose", header.getUserDataField("aaus_purpose"), RequestMethod.POST);
            request.addParam("dive_mode", header.getUserDataField("aaus_mode"), RequestMethod.POST);
            request.addParam("breathing_gas", header.getUserDataField("aaus_gas"), RequestMethod.POST);
            request.addParam("planning_method", header.getUserDataField("aaus_plan"), RequestMethod.POST);
            // This flag is always sent as 0, even when environments are listed below.
            request.addParam("specialized_environment", 
            		"0"
            		, RequestMethod.POST);
            {
                // one parameter per ';'-separated environment
                String env = header.getUserDataField("aaus_environment");
                // Each value becomes its own array-style parameter, e.g. cave;night sends
                // specialized_environments[] twice; nothing is sent for a null or empty field.
                if (env != null && env.length() > 0) { 
                	String [] parts = env.split(";");
                	for (int i=0; i < parts.length; i++) { 
                        request.addParam("specialized_environments[]", 
                        		parts[i]
                        		, RequestMethod.POST);
                	}
                }
            }
            // simple checkmark for the incident field
            
            if (Boolean.parseBoolean(header.getUserDataField("aaus_incident")) || 
            		(rules != null && rules.autoIncidentRequired)) { 
            	// Sent as 1 when aaus_incident parses as true (case-insensitive; null or other
            	// text counts as false) or when the rules demand auto incident; otherwise 0 is
            	// sent.
            	request.addParam("incident", "1", RequestMethod.POST);
            } 
            else { 
            	request.addParam("incident", "0", RequestMethod.POST);
            } 

            // Log title
            if (!StreamUtil.isEmpty(header.getDisplayName())) {
                // Title, notes and log_id are optional parameters, each added only when the header
                // has a non-empty value for it.
                request.addParam("title", header.getDisplayName(), RequestMethod.POST);
            }
            // Report
            if (!StreamUtil.isEmpty(userData.getReport())) {
                request.addParam("notes", userData.getReport(), RequestMethod.POST);
            }
            // log id, if available
            String logId = header.getUserDataField("dso_log_id");
            if (!StreamUtil.isEmpty(logId)) { 
	            request.addParam("log_id", logId, RequestMethod.POST);
            }

            // Without rules, buddies, group, location, gas mix and visibility are never sent.
            if (rules != null) { 
	            // dive buddies
	            if (rules.diveBuddiesRequired && !StreamUtil.isEmpty(userData.getDiveBuddy())) {
	                // Buddies need both the rule and a non-empty buddy entry.
	                request.addParam("dive_buddies", userData.getDiveBuddy(), RequestMethod.POST);
	            }
	            // dive group
	            if (rules.diveGroupRequired) { 
		            // The group is sent whenever the rule asks for it, with the sci_group text as
		            // it stands.
		            request.addParam("dive_group", header.getUserDataField("sci_group"), RequestMethod.POST);
	            }
	            // location
	            if (rules.locationRequired) { 
	            	// free-text location
	            	String location = header.getUserDataField("DiveLogHeader.simple_site_name");
	            	// Free-text site name and site external id are independent; either, both or
	            	// neither may be sent.
	            	if (!StreamUtil.isEmpty(location)) { 
	            		request.addParam("location", location, RequestMethod.POST);
	            	}
	            	
	            	// location id
	            	if (userData.getSite() != null && !StreamUtil.isEmpty(userData.getSite().getExternalId())) { 
	            		request.addParam("location_site_id", userData.getSite().getExternalId(), RequestMethod.POST);
	            	}
	            }
	            // gas mix
	            if (rules.gasMixRequired) {
	            	if (header.getProfile() != null && header.getProfile().getTankCount() > 0) { 
	            		// Only the first tank's oxygen fraction is sent, to two decimals, e.g.
	            		// 0.32; nothing is sent when there is no profile or no tank.
	            		request.addParam("gas_mix", String.format(Locale.US, "%.2f", header.getProfile().getTank(0).o2Fraction), RequestMethod.POST);
	            	}
	            }
	            // water visibility
	            if (rules.waterVisibilityRequired) { 
		            // Visibility is sent from user data to one decimal place whenever the rule is
		            // set.
		            request.addParam("water_visibility", String.format(Locale.US, "%.1f", userData.getWaterVisibility()), RequestMethod.POST);
	            }
            }
            
    		// The request is queued only after every parameter is added; the reply goes to
    		// uploadListener.
    		requestQueue.enqueue(request);
    		available = true; 
        }
        return available;
    }

    // --- uploadProfile --- //
    @Override
    public boolean uploadProfile(DiveLogHeader header, String logId, ResultCallback<String> callback) 
    {
    	// Sends profile summary values tied to logId, such as the id uploadLog's callback
    	// received; the reply must also be a decimal integer to count as success.
    	boolean available = false; 
        // Shares logCallback with the other uploads, so it returns false while any upload is
        // pending.
        if (logCallback == null) {
            // The header must carry a profile, since its values are read directly.
            DiveLogProfile logProfile = header.getProfile();
            
    		RequestTask request = createRequest("service/dso/logs/upload-profile", uploadListener);
    		logCallback = callback;
    		
    		request.addParam("log_id", logId, RequestMethod.POST);
    		
    		String diveId = header.getUserDataField("dso_dive_id");
    		if (!StreamUtil.isEmpty(diveId)) { 
    			request.addParam(diveId, logId, RequestMethod.POST);
    		}
    		
            // Depth to one decimal, time and surface interval rounded to whole numbers, all with a
            // dot as decimal separator.
            request.addParam("max_depth", String.format(Locale.US, "%.1f", logProfile.getDepth()), RequestMethod.POST);
            request.addParam("dive_time", String.format(Locale.US, "%.0f", logProfile.getTime()), RequestMethod.POST);
            request.addParam("surface_interval", String.format(Locale.US, "%.0f", logProfile.getSurfaceInterval()), RequestMethod.POST);
            
            // Tank parameters come from the first tank only and are skipped entirely when there is
            // none; oxygen and helium fractions go to two decimals, e.g. 0.21 and 0.35.
            TankInformation t0 = logProfile.getTank(0);
            if (t0 != null) { 
	            request.addParam("tank_max_volume", String.format(Locale.US, "%.1f", t0.getGasVolume()), RequestMethod.POST);
	            request.addParam("tank_max_pressure", String.format(Locale.US, "%.1f", t0.startPressure), RequestMethod.POST);
	            request.addParam("tank_final_pressure", String.format(Locale.US, "%.1f", t0.endPressure), RequestMethod.POST);
	            request.addParam("air_mix", String.format(Locale.US, "%.2f", t0.o2Fraction), RequestMethod.POST);
            	request.addParam("helium_mix", String.format(Locale.US, "%.2f", t0.heFraction), RequestMethod.POST);
            	request.addParam("tank_name", t0.getName(), RequestMethod.POST);
            	request.addParam("tank_type", t0.getArchetype().toString(), RequestMethod.POST);
            }
            
            // flag closed-circuit rebreather profiles
            if (logProfile.isCcr()) {
                // The ccr parameter is sent only for closed-circuit profiles; other uploads omit
                // it.
                request.addParam("ccr", "1", RequestMethod.POST);
            }
            
            // Profile flags from DiveLogRequests are sent as a plain decimal integer under
            // extra_data.
            int maxFlag = DiveLogRequests.getProfileFlags(logProfile);
            request.addParam("extra_data", String.format(Locale.US, "%d", maxFlag), RequestMethod.POST);

    		requestQueue.enqueue(request);
    		available = true; 
        }
        return available;
    }

    // --- uploadProfileTrail --- //
    @Override
    public boolean uploadProfileTrail(DiveLogProfile logProfile, String logId, ResultCallback<String> callback) {

        // append a profile string for this logId
        String url = "service/dso/logs/upload-profile-trail/" + logId;
    	// Uses the shared upload slot, so it returns false while any upload is pending; the log id
    	// travels in the path, not as a parameter.
    	boolean available = false; 
        if (logCallback == null) {
    		RequestTask request = createRequest(url, uploadListener);
    		logCallback = callback;
    		
            int maxFlag = DiveLogRequests.getProfileFlags(logProfile);
            // The profile flags go out as a decimal integer, added without an explicit request
            // method.
            request.addParam("extraData", String.format(Locale.US, "%d", maxFlag));
    		
    		// The samples are built by DiveLogRequests as one request part named data and attached
    		// whole.
    		HttpRequest requestData = DiveLogRequests.buildProfileSampleData(logProfile, "data");
    		request.addParam(requestData); 
    		
    		requestQueue.enqueue(request);
    		available = true; 
        }      
        
        return available; 
    }
    
    // --- get_organizations --- //

    private ResultCallback<List<CloudNode>> organizationsCallback;
    /**
     * Parses the replies to getOrganizations and getOrganizationsFor, which share
     * organizationsCallback; each organization element yields a node with id in size and request
     * in position.
     */
    private StringCallback organizationsListener = new StringCallback() {

		@Override
		public void onSuccess(String result) {
			PropertyStore xml = new XmlDomArchive(result);
	        Holder<Integer> intHolder = new Holder<Integer>();
	        Holder<String> strHolder = new Holder<String>();

	        List<CloudNode> organizations = new ArrayList<CloudNode>();

        	// A missing organizations root still yields onResult with an empty list, not an error.
        	if (xml.startElement("organizations")) {
        		Object dom = xml.nextElement(null, "organization");
            	while (dom != null) {
                	CloudNode node = new CloudNode();

                	xml.readOptionalString("name", strHolder);
                    node.name = strHolder.getValue();
                    xml.readOptionalInt("id", intHolder);
                    node.size = intHolder.getValue();
                    xml.readOptionalInt("request", intHolder);
                    node.position = intHolder.getValue();

                    organizations.add(node);
                	
                	dom = xml.nextElement(dom, "organization");
            	}
            	xml.endElement();
        	}

            // As with groups, the callback runs before the field clears, so an organization query
            // started inside it would be refused.
            if (organizationsCallback != null) {
            	organizationsCallback.onResult(organizations);
            	organizationsCallback = null;
            }
		}

		@Override
		public void onError(String result) {
            if (organizationsCallback != null) {
            	organizationsCallback.onError(result);
            	organizationsCallback = null;
            }
		}
    };
    
    // --- getOrganizations --- //
    
    @Override
    public boolean getOrganizations(ResultCallback<List<CloudNode>> callback) { 
        // Returns false while getOrganizations or getOrganizationsFor is pending, since both use
        // this field.
        if (organizationsCallback == null) {
    		RequestTask request = createRequest("service/dso/get-organizations", organizationsListener);
    		organizationsCallback = callback;
			requestQueue.enqueue(request);
			return true; 
        }
        return false; 
    }

    
    // --- lookupDiverId --- //
    // 
    // sends no request and reports an empty result
    
    @Override
    public boolean lookupDiverId(String product, DateTime startDate, ResultCallback<String> callback) { 
    	// The callback runs before this method returns, and since no slot is used the call is
    	// never refused.
    	callback.onResult(null);
    	return true; 
    }

    // --- getOrganizationsFor --- //
    
    @Override
    public boolean getOrganizationsFor(String product, ResultCallback<List<CloudNode>> callback) { 
    	// The product becomes a path segment, e.g. product x gives
    	// service/dso/get-organizations/x.
    	String url = "service/dso/get-organizations/" + product;
        if (organizationsCallback == null) {
    		RequestTask request = createRequest(url, organizationsListener);
    		organizationsCallback = callback;
			requestQueue.enqueue(request);
			return true; 
        }
        return false; 
    }
    
    // --- request_approval --- //

    private ResultCallback<Void> approvalCallback;
    /**
     * Handles the device approval reply: a null body or the exact text ok counts as success with a
     * null result; any other text, including OK in capitals, goes to onError.
     */
    private StringCallback approvalListener = new StringCallback() {

		@Override
		public void onSuccess(String result) {
            // Without a pending callback the reply is ignored.
            if (approvalCallback != null) {
            	// expects an argument "ok"
            	if (result == null) {
                	approvalCallback.onResult(null);
                	approvalCallback = null;
            	}
            	else if (result.equals("ok")) { 
                	approvalCallback.onResult(null);
                	approvalCallback = null;
            	}
            	else { 
                	// The unexpected reply text becomes the error message.
                	approvalCallback.onError(result);
                	approvalCallback = null;
            	}
            }
		}

		@Override
		public void onError(String result) {
            if (approvalCallback != null) {
            	approvalCallback.onError(result);
            	approvalCallback = null;
            }
		}
    }; 
    
    @Override
    public boolean requestDeviceApproval(String macAddress, String name, int type,
    		String email, String firstName, String lastName, String phoneNumber, String notes, 
    		int orgId, int groupId, 
    		ResultCallback<Void> callback) { 
    	// Returns false while an approval request is pending; otherwise every argument is sent as
    	// a POST parameter, numbers written in decimal with Locale.US.
    	boolean available = false; 
        if (approvalCallback == null) {
    		RequestTask request = createRequest("service/dso/devices/request-approval", approvalListener);
    		approvalCallback = callback;
    		
    		request.addParam("mac_address", macAddress, RequestMethod.POST);
    		request.addParam("name", name, RequestMethod.POST);
    		request.addParam("device_type", String.format(Locale.US, "%d", type), RequestMethod.POST);
    		request.addParam("email", email, RequestMethod.POST);
    		request.addParam("first_name", firstName, RequestMethod.POST);
    		request.addParam("last_name", lastName, RequestMethod.POST);
    		request.addParam("phone_number", phoneNumber, RequestMethod.POST);
    		request.addParam("notes", notes, RequestMethod.POST);
    		request.addParam("org_id", String.format(Locale.US, "%d", orgId), RequestMethod.POST);
    		// A negative groupId means no group: the parameter is left out, e.g. -1 sends org_id
    		// but no group_id.
    		if (groupId >= 0) { 
    			request.addParam("group_id", String.format(Locale.US, "%d", groupId), RequestMethod.POST);
    		}
    		
    		requestQueue.enqueue(request);
    		available = true; 
        }
        return available; 
    }
    
    // ruleset 

    private ResultCallback<UploadRules> rulesetCallback;
    /**
     * Remembers the id asked for, so the parsed rules carry the requested id rather than one read
     * from the reply.
     */
    private String rulesetOrganizationId;
	
    /**
     * Reads an organizations list where each organization may hold a ruleset element, and reports
     * the rules of the first organization only.
     */
    private StringCallback rulesetListener = new StringCallback() {

		@Override
		public void onSuccess(String result) {
			PropertyStore xml = new XmlDomArchive(result);
	        Holder<Integer> intHolder = new Holder<Integer>();
	        Holder<String> strHolder = new Holder<String>();

	        // query stays null when the root is missing, and that case ends in onError below.
	        List<UploadRules> query = null;
	        if (xml.startElement("organizations")) { 
	        	Object dom = xml.nextElement(null, "organization");
	        	query = new ArrayList<UploadRules>();  
	        	while (dom != null) {
	            	CloudNode node = new CloudNode();

	            	xml.readOptionalString("name", strHolder);
	                node.name = strHolder.getValue();
	                xml.readOptionalInt("id", intHolder);
	                node.size = intHolder.getValue();

	                UploadRules rules = new UploadRules();
	                // Every entry gets the id passed to getOrganizationRuleset.
	                rules.organizationId = rulesetOrganizationId;

	                // Without a ruleset element all flags keep their false defaults.
	                if (xml.startElement("ruleset")) {
	                	xml.readOptionalInt("diver_id", intHolder);
	                	// Each flag is true for any nonzero integer, e.g. 1 or 2, and false for 0.
	                	rules.diverIdRequired = intHolder.getValue() != 0;
	                	xml.readOptionalInt("location", intHolder);
	                	rules.locationRequired = intHolder.getValue() != 0;
	                	xml.readOptionalInt("water_visibility", intHolder);
	                	rules.waterVisibilityRequired = intHolder.getValue() != 0;
	                	xml.readOptionalInt("dive_group", intHolder);
	                	rules.diveGroupRequired = intHolder.getValue() != 0;
	                	xml.readOptionalInt("gas_mix", intHolder);
	                	rules.gasMixRequired = intHolder.getValue() != 0;
	                	xml.readOptionalInt("auto_incident", intHolder);
	                	rules.autoIncidentRequired = intHolder.getValue() != 0;
	                	xml.readOptionalInt("always_requires_profile", intHolder);
	                	rules.alwaysRequiresProfile = intHolder.getValue() != 0;
	                	xml.readOptionalInt("dive_buddies", intHolder);
	                	rules.diveBuddiesRequired = intHolder.getValue() != 0;
	                	xml.endElement();
	                }
	                query.add(rules);
	            	
	                dom = xml.nextElement(dom, "organization");
	        	}
	        	xml.endElement();

        		if (rulesetCallback != null) { 
        			// Zero organizations give onResult with null rather than an error; several
        			// give only the first one's rules.
        			if (query.size() > 0) { 
        				rulesetCallback.onResult(query.get(0));
        			}
        			else { 
                		rulesetCallback.onResult(null);
        			}
            		rulesetCallback = null;
        		}
    			
	        } 
            // After a successful result the field is already null, so this only fires when the
            // organizations root was missing; the raw reply is then the error text.
            if (rulesetCallback != null) {
            	rulesetCallback.onError(result);
            	rulesetCallback = null;
            }
		}

		@Override
		public void onError(String result) {
            if (rulesetCallback != null) {
            	rulesetCallback.onError(result);
            	rulesetCallback = null;
            }
		}
    }; 
    
    @Override
    public boolean getOrganizationRuleset(String organizationId, ResultCallback<UploadRules> callback) { 
    	// Accepted only when no ruleset query is pending; the organization id becomes the last
    	// path segment.
    	String url = "service/dso/devices/organization-ruleset/" + organizationId;
        if (rulesetCallback == null) {
    		RequestTask request = createRequest(url, rulesetListener);
    		rulesetCallback = callback;
    		// Stored alongside the callback, since the listener copies it into every parsed
    		// UploadRules.
    		rulesetOrganizationId = organizationId;
			requestQueue.enqueue(request);
			return true; 
        }
        return false; 
    }

	// get_approved_groups

    private ResultCallback<List<CloudNode>> approvedGroupsCallback;
    /**
     * Reads organizations, each with optional nested group elements, into a two-level tree of
     * CloudNode entries.
     */
    private StringCallback approvedGroupsListener = new StringCallback() {

		@Override
		public void onSuccess(String result) {
			PropertyStore xml = new XmlDomArchive(result);
	        Holder<Integer> intHolder = new Holder<Integer>();
	        Holder<String> strHolder = new Holder<String>();

	        // Unlike the group and organization listeners, a missing root here is reported through
	        // onError with the raw reply.
	        List<CloudNode> query = null;
        	if (xml.startElement("organizations")) {
        		Object dom = xml.nextElement(null, "organization");
        		query = new ArrayList<CloudNode>();
	        	while (dom != null) {
	            	CloudNode node = new CloudNode();

	            	xml.readOptionalString("name", strHolder);
	                node.name = strHolder.getValue();
	                xml.readOptionalInt("id", intHolder);
	                node.size = intHolder.getValue();

	                // we may be reading a set of groups for this node
	                Object domNode = xml.nextElement(null, "group");
	                if (domNode != null) { 
	                	// children is created only when at least one group exists, so
	                	// organizations without groups leave it unset.
	                	node.children = new ArrayList<CloudNode>();
	                }
	                while (domNode != null) { 
	                	CloudNode group = new CloudNode();
	                	xml.readOptionalString("name", strHolder);
	                	group.name = strHolder.getValue();
	                    xml.readOptionalInt("id", intHolder);
	                    group.size = intHolder.getValue();
	                    node.children.add(group);
	                    
	                	domNode = xml.nextElement(domNode, "group");
	                }
	                
	                query.add(node);
	            	
	                dom = xml.nextElement(dom, "organization");
	        	}
	        	xml.endElement();

	        	// success
	            if (approvedGroupsCallback != null) {
	            	approvedGroupsCallback.onResult(query);
	            	approvedGroupsCallback = null;
	            }
        	}
        	else { 
        		// fail
	            if (approvedGroupsCallback != null) {
	            	approvedGroupsCallback.onError(result);
	            	approvedGroupsCallback = null;
	            }
        	}
		}

		@Override
		public void onError(String result) {
            if (approvedGroupsCallback != null) {
            	approvedGroupsCallback.onError(result);
            	approvedGroupsCallback = null;
            }
		}
    }; 
    
    @Override
    public boolean getApprovedGroups(String organizationId, 
    		ResultCallback<List<CloudNode>> callback) { 
    	String url = "service/dso/devices/approved-groups/" + organizationId;
        // Returns false while an approved-groups query is pending; the organization id is the last
        // path segment.
        if (approvedGroupsCallback == null) {
    		RequestTask request = createRequest(url, approvedGroupsListener);
    		approvedGroupsCallback = callback;
			requestQueue.enqueue(request);
			return true; 
        }
        return false; 
    }
    
}
