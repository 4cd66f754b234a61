/*
 * Builds the RequestTask objects the app sends to the dive-log server. Each public factory picks
 * an endpoint path, gets an action parameter through createBaseRequest when it has one, and adds
 * string parameters formatted with Locale.US so that decimals always use a dot. The dive upload
 * also attaches a binary part from buildProfileSampleData, and the events upload attaches one from
 * buildProfileLocationData; both pack values little-endian into a byte array wrapped in an
 * HttpRequest. getProfileFlags reports which optional sample columns are present, and its value
 * travels with the sample data as extraData. The class holds no state, and every method is static.
 */
package com.galrelin.common.divelog.comm;

import com.galrelin.common.util.StreamUtil;
import com.galrelin.common.util.UtmPoint;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.log.DiveLogProfile;
import com.galrelin.common.divelog.log.DiveSite;
import com.galrelin.common.divelog.log.GasSupply;
import com.galrelin.common.networking.HttpRequest;
import com.galrelin.common.networking.RequestTask;
import com.galrelin.common.networking.StringCallback;
import com.galrelin.common.simulation.tank.PressureStep;
import com.galrelin.common.simulation.tank.TankInformation;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DiveLogRequests {
    
    /**
     * The log id is joined straight into the URL path rather than sent as a parameter, so no
     * action parameter is needed.
     */
    public static RequestTask createGetEventsRequest(String logId, StringCallback stringCallback) {
        String url = "mobile/divePAL/log/events/get-events/" + logId;
        return createBaseRequest(url, null, stringCallback);
    }

    public static RequestTask createComputersRequest(String manufacturer, String appId, StringCallback stringCallback) {
        String url = "mobile/divePAL/ComputersForManufacturerDivePAL.php";
        RequestTask requestTask = createBaseRequest(url, null, stringCallback);
        
        requestTask.addParam("app_id", appId);
        requestTask.addParam("dcId", manufacturer);
        
        return requestTask;
    }

    public static RequestTask createUserComputersRequest(String appId, StringCallback stringCallback) {
    	String url = "mobile/divePAL/UserComputersDivePAL.php";
        RequestTask requestTask = createBaseRequest(url, null, stringCallback);

        requestTask.addParam("app_id", appId);

        return requestTask;
    }

    /**
     * The count is formatted with %d under Locale.US, so it is sent as plain ASCII digits with no
     * grouping separators.
     */
    public static RequestTask createSequenceCountRequest(int sequenceCount, StringCallback stringCallback) {
        String url = "mobile/divePAL/log/log_handler.php";
        RequestTask requestTask = createBaseRequest(url, "wdlogsequence", stringCallback);
        
        requestTask.addParam("numDives", String.format(Locale.US, "%d", sequenceCount));
        
        return requestTask;
    }
    
    /**
     * Every criterion is optional: a zero coordinate, a zero radius, a null or empty string, or a
     * false flag adds no parameter, so a default DiveSiteSearch sends only the action.
     */
    public static RequestTask createSiteFilterRequest(DiveSiteSearch search, StringCallback stringCallback) {
        String url = "mobile/divePAL/log/log_handler.php";
        RequestTask requestTask = createBaseRequest(url, "divesitesfilter", stringCallback);
        
        // Coordinates are sent only when both are nonzero, so a point lying exactly on the equator
        // or the prime meridian sends neither. Values go out with six decimals, for example
        // 12.3456789 becomes 12.345679.
        if (search.longitude != 0.0 && search.latitude != 0.0) {
            requestTask.addParam("longitude", String.format(Locale.US, "%.6f", search.longitude));
            requestTask.addParam("latitude", String.format(Locale.US, "%.6f", search.latitude));

            // The radius is nested inside the coordinate check, so a radius without a location is
            // never sent.
            if (search.searchRadius != 0.0f) {
                requestTask.addParam("searchRadius", String.format(Locale.US, "%.2f", search.searchRadius));
            }
        }

        if (!StreamUtil.isEmpty(search.name)) {
        	requestTask.addParam("name", search.name);
        }
        if (!StreamUtil.isEmpty(search.country)) {
            requestTask.addParam("country", search.country);
        }
        if (!StreamUtil.isEmpty(search.state)) {
            requestTask.addParam("state", search.state);
        }

        if (search.searchPending) {
            requestTask.addParam("searchPending", "1");
        }
        if (search.noLimit) {
            requestTask.addParam("noLimit", "1");
        }
        
        return requestTask;
    }
    
    /**
     * Reads the header's profile and user data to fill a single log-entry request. Numeric values
     * use %f, which always gives six decimals, so a depth of 18.5 is sent as 18.500000.
     */
    public static RequestTask createLogUploadRequest(DiveLogHeader logHeader, StringCallback stringCallback) {
        String url = "mobile/divePAL/log/log_handler.php";
        RequestTask requestTask = createBaseRequest(url, "wuserdivelog", stringCallback);
        
        requestTask.addParam("logType", String.format(Locale.US, "%d", logHeader.getLogType()));
        
        requestTask.addParam("maxDepth", String.format(Locale.US, "%f", logHeader.getProfile().getDepth()));
        requestTask.addParam("surfaceInt", String.format(Locale.US, "%f", logHeader.getProfile().getSurfaceInterval()));
        
        requestTask.addParam("diveNumber", String.format(Locale.US, "%d", logHeader.getUserData().getDiveNumber()));
        requestTask.addParam("bottomTime", String.format(Locale.US, "%f", logHeader.getProfile().getTime()));
        requestTask.addParam("waterTemp", String.format(Locale.US, "%f", logHeader.getUserData().getWaterTemp()));
        requestTask.addParam("airTemp", String.format(Locale.US, "%f", logHeader.getUserData().getAirTemp()));
        
        // Both formatters are pinned to GMT, so the sent date and start time do not shift with the
        // device's time zone. The start time repeats the hour and minute already contained in
        // diveDate.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
        TimeZone gmt = TimeZone.getTimeZone("GMT");
        dateFormat.setTimeZone(gmt);
        timeFormat.setTimeZone(gmt);

        requestTask.addParam("diveDate", dateFormat.format(logHeader.getUserData().getDiveDate().toDate()));
        requestTask.addParam("startTime", timeFormat.format(logHeader.getUserData().getDiveDate().toDate()));
        
        // Report is optional, but summary below is added even when it is empty.
        if (!StreamUtil.isEmpty(logHeader.getUserData().getReport())) {
            requestTask.addParam("report", logHeader.getUserData().getReport());
        }

        requestTask.addParam("summary", logHeader.getUserData().getSummary());

        if (!StreamUtil.isEmpty(logHeader.getUserData().getSiteId())) {
            requestTask.addParam("siteId", logHeader.getUserData().getSiteId());
        }
        
        // The local privacy codes 1 and 2 are swapped on the wire (1 is sent as 2, 2 as 1), while
        // 0 stays 0. Any other value adds no privacy parameter at all.
        switch (logHeader.getUserData().getPrivacy()) {
        case 0:
            requestTask.addParam("privacy", "0");
            break;
        case 1:
            requestTask.addParam("privacy", "2");
            break;
        case 2:
            requestTask.addParam("privacy", "1");
            break;
        }
        
        if (!StreamUtil.isEmpty(logHeader.getUserData().getLogId())) {
            requestTask.addParam("logId", logHeader.getUserData().getLogId());
        }
        
        if (!StreamUtil.isEmpty(logHeader.getProfile().getDiveId())) {
            requestTask.addParam("diveId", logHeader.getProfile().getDiveId());
        }
        
        requestTask.addParam("waterVisibility", String.format(Locale.US, "%f", logHeader.getUserData().getWaterVisibility()));
        
        if (!StreamUtil.isEmpty(logHeader.getUserData().getDiveBuddy())) {
            requestTask.addParam("diveBuddy", logHeader.getUserData().getDiveBuddy());
        }

        // The computer id is read as a named user-data field rather than through a typed getter,
        // and is sent only when non-empty.
        if (!StreamUtil.isEmpty(logHeader.getUserDataField("DiveLogHeader.computer_id"))) {
            requestTask.addParam("computer_id", logHeader.getUserDataField("DiveLogHeader.computer_id"));
        }

        if (!StreamUtil.isEmpty(logHeader.getUserData().getBcdType())) {
            requestTask.addParam("bcdType", logHeader.getUserData().getBcdType());
        }
        if (!StreamUtil.isEmpty(logHeader.getUserData().getBcdBrand())) {
            requestTask.addParam("bcdBrand", logHeader.getUserData().getBcdBrand());
        }
        
        // Exposure type and suit style are sent as enum ordinals, so reordering either enum's
        // constants changes the numbers the server receives.
        requestTask.addParam("exposureType", String.format(Locale.US, "%d", logHeader.getUserData().getExposureType().ordinal()));
        requestTask.addParam("exposureThickness", String.format(Locale.US, "%f", logHeader.getUserData().getExposureThickness()));
        requestTask.addParam("exposureFormFactor", String.format(Locale.US, "%d", logHeader.getUserData().getSuitStyle().ordinal()));
        if (!StreamUtil.isEmpty(logHeader.getUserData().getExposureBrand())) {
            requestTask.addParam("exposureBrand", logHeader.getUserData().getExposureBrand());
        }
        
        requestTask.addParam("gearWeights", String.format(Locale.US, "%f", logHeader.getUserData().getGearWeights()));
        
        // Dive type and difficulty are fixed strings for every upload and do not come from the
        // header.
        requestTask.addParam("diveType", "Boat");
        requestTask.addParam("difficultyLevel", "Easy");
        
        return requestTask;
    }
    
    /**
     * The low two bits encode which of pressures and temperatures are present: 0 for neither, 1
     * for temperatures only, 2 for both, and 3 for pressures only. Bit value 4 is added when
     * headings exist. For example, pressures and headings without temperatures gives 3 | 4 = 7.
     */
    public static int getProfileFlags(DiveLogProfile diveLogProfile) {
        int extraData = 0;
        
        boolean hasAirPressures = diveLogProfile.hasAirPressures();
        boolean hasWaterTemperatures = diveLogProfile.hasWaterTemperatures();
        boolean hasHeadings = diveLogProfile.hasHeadings();
        
        if (hasAirPressures) {
            if (hasWaterTemperatures) {
                extraData = 2;
            } else {
                extraData = 3;
            }
        } else {
            if (hasWaterTemperatures) {
                extraData = 1;
            }
        }

        if (hasHeadings) {
            extraData |= 4;
        }
        
        return extraData;
    }
    
    /**
     * Packs each kept sample as time, depth, positionX and positionY, then, when present, water
     * temperature, air pressure and heading in that order, as little-endian 32-bit floats.
     * Positions are written as zeros when the profile has none, so every row has the same number
     * of columns.
     */
    public static HttpRequest buildProfileSampleData(DiveLogProfile diveLogProfile, String name) {
        boolean hasAirPressures = diveLogProfile.hasAirPressures();
        boolean hasWaterTemperatures = diveLogProfile.hasWaterTemperatures();
        boolean hasLocations = diveLogProfile.hasPositions();
        boolean hasHeadings = diveLogProfile.hasHeadings();
        
        // The four fixed columns are time, depth and the two position values; each optional column
        // adds one to the row width.
        int sampleValueCount = 4;
        if (hasAirPressures) {
            sampleValueCount++;
        }
        if (hasWaterTemperatures) {
            sampleValueCount++;
        }
        if (hasHeadings) {
            sampleValueCount++;
        }
        
        // Sized for every point; rows dropped by the time filter are trimmed off after the loop.
        float[] sampleData = new float[diveLogProfile.getPointCount() * sampleValueCount];
        
        int skip = 0;
        int index = 0;
        
        // Starting at -11 means the first sample is kept whenever its time is at least -1, because
        // time minus -11 must reach 10.
        float previousTick = -11;
        for (int cnt = 0; cnt < diveLogProfile.getPointCount(); cnt++) {
            DiveLogProfile.DiveSample diveSample = diveLogProfile.getSample(cnt);
            
            // samples less than 10 after the last written one are skipped
            if (!((diveSample.time - previousTick) < 10)) {
                previousTick = diveSample.time;

                sampleData[index++] = diveSample.time;
                sampleData[index++] = diveSample.depth;

                if (hasLocations) {
                    sampleData[index++] = diveSample.positionX;
                    sampleData[index++] = diveSample.positionY;
                } else {
                    sampleData[index++] = 0;
                    sampleData[index++] = 0;
                }

                if (hasWaterTemperatures) {
                    sampleData[index++] = diveSample.waterTemperature;
                }
                if (hasAirPressures) {
                    sampleData[index++] = diveSample.airPressure;
                }
                if (hasHeadings) {
                    sampleData[index++] = diveSample.heading;
                }
            } else {
                skip++;
            }
        }
        
        // Trims to the kept rows. For example, samples at times 0, 5 and 12 with no optional
        // columns keep times 0 and 12, because 5 is less than 10 after 0, so skip is 1 and the
        // array shrinks from 12 floats to 8.
        if (skip > 0) {
            sampleData = Arrays.copyOf(sampleData, sampleValueCount * (diveLogProfile.getPointCount() - skip));
        }
        
        // Four bytes per float, so the 8 floats in the example above become 32 bytes.
        ByteBuffer profileDataBuffer = ByteBuffer.allocate(sampleData.length * 32 / 8);
        profileDataBuffer.order(ByteOrder.LITTLE_ENDIAN);
        
        for (float data : sampleData) {
            profileDataBuffer.putFloat(data);
        }
        
        return new HttpRequest(name, profileDataBuffer.array());
    }
    
    /**
     * Each waypoint takes 23 bytes: a 4-byte int from getVolume truncated to int, one byte holding
     * the low byte of getGasIndex, two 8-byte doubles for UTM easting and northing, one byte for
     * the zone's low byte, and one byte set to 1 for north and 0 otherwise. Everything is written
     * little-endian.
     */
    public static HttpRequest buildProfileLocationData(DiveLogProfile diveLogProfile, String name) {
        int allocateSize = diveLogProfile.getWaypointCount() * 23;
        ByteBuffer profileDataBuffer = ByteBuffer.allocate(allocateSize);
        profileDataBuffer.order(ByteOrder.LITTLE_ENDIAN);

        for (int cnt = 0; cnt < diveLogProfile.getWaypointCount(); cnt++) {
            GasSupply gasSupply = diveLogProfile.getWaypoint(cnt);
            
            int deviceId = (int)gasSupply.getVolume();
            byte deviceType = (byte)(gasSupply.getGasIndex() & 0xff);
            UtmPoint utmPoint = gasSupply.getSpec();
            
            profileDataBuffer.putInt(deviceId);
            profileDataBuffer.put(deviceType);
            profileDataBuffer.putDouble(utmPoint.getEasting());
            profileDataBuffer.putDouble(utmPoint.getNorthing());
            profileDataBuffer.put((byte)(utmPoint.getZone() & 0xff));
            profileDataBuffer.put(utmPoint.isNorth() ? (byte)1 : (byte)0);
        }
            
        return new HttpRequest(name, profileDataBuffer.array());
    }
    
    /**
     * Only the first tank's gas mix and pressures go into this request; additional tanks are sent
     * separately by createTankRequests. The profile samples are attached as a binary part named
     * data.
     */
    public static RequestTask createDiveUploadRequest(DiveLogHeader logHeader, String sequenceId, StringCallback stringCallback) {
        String url = "mobile/divePAL/log/log_handler.php";
        RequestTask requestTask = createBaseRequest(url, "wdlogdive", stringCallback);
        
        DiveLogProfile diveLogProfile = logHeader.getProfile();
        
        requestTask.addParam("seqId", sequenceId);
        requestTask.addParam("maxDepth", String.format(Locale.US, "%f", diveLogProfile.getDepth()));
        requestTask.addParam("diveTime", String.format(Locale.US, "%f", diveLogProfile.getTime()));
        requestTask.addParam("surfaceInt", String.format(Locale.US, "%f", diveLogProfile.getSurfaceInterval()));
        requestTask.addParam("diveNumber", String.format(Locale.US, "%d", diveLogProfile.getNumber()));

        if (diveLogProfile.getTankCount() > 0) {
            TankInformation tankInfo = diveLogProfile.getTank(0);
            requestTask.addParam("airMix", String.format(Locale.US, "%f", tankInfo.o2Fraction));
            requestTask.addParam("heliumMix", String.format(Locale.US, "%f", tankInfo.heFraction));
            requestTask.addParam("maxPPO2", String.format(Locale.US, "%f", tankInfo.maxPpo2));
            if (!StreamUtil.isEmpty(tankInfo.getName())) {
                requestTask.addParam("tankType", tankInfo.getName());
            }
            // The start pressure and the gas volume use a single decimal, so 200.04 is sent as
            // 200.0, while the end pressure below uses %f.
            requestTask.addParam("tankMaxPressure", String.format(Locale.US, "%.1f", tankInfo.startPressure));
            requestTask.addParam("tankMaxVolume", String.format(Locale.US, "%.1f", tankInfo.getGasVolume()));
            // false only when the final pressure is NaN
            if (diveLogProfile.getTank(0).endPressure == diveLogProfile.getTank(0).endPressure) {
                requestTask.addParam("tankFinalPressure", String.format(Locale.US, "%f", tankInfo.endPressure));
            }
        }

        if (diveLogProfile.isCcr()) {
            requestTask.addParam("ccr", "1");
        }

        // Decompression settings are sent only when something differs from the defaults, meaning
        // conservativism is not 0 or either gradient factor is not exactly 1.0. The setId
        // parameter is added only when conservativism is 3, and d2ceiling is always 0 here.
        if (diveLogProfile.getConservativism() != 0 || diveLogProfile.getGfLow() != 1.0f || diveLogProfile.getGfHigh() != 1.0f) {
            requestTask.addParam("decoSettings", "1");
            requestTask.addParam("conservativism", String.format(Locale.US, "%d", diveLogProfile.getConservativism()));
            if (diveLogProfile.getConservativism() == 3) {
                requestTask.addParam("setId", String.format(Locale.US, "%d", diveLogProfile.getSgSet()));
            }
            requestTask.addParam("d2ceiling", "0");
            requestTask.addParam("gfLow", String.format(Locale.US, "%f", diveLogProfile.getGfLow()));
            requestTask.addParam("gfHigh", String.format(Locale.US, "%f", diveLogProfile.getGfHigh()));
        }

        if (diveLogProfile.hasDiveId()) {
            requestTask.addParam("diveId", diveLogProfile.getDiveId());
        }

        // extraData must describe the same optional columns that buildProfileSampleData writes,
        // since both test the same profile flags.
        int extraData = getProfileFlags(diveLogProfile);
        HttpRequest profileData = buildProfileSampleData(diveLogProfile, "data");
        
        requestTask.addParam("extraData", String.format(Locale.US, "%d", extraData));
        
        requestTask.addParam(profileData);
        
        return requestTask;
    }
    
    /**
     * The dive id is joined into the path by string concatenation, so a null id would put the text
     * null into the URL. The waypoint bytes go in a part named data.
     */
    public static RequestTask createEventsUploadRequest(DiveLogProfile diveLogProfile, StringCallback stringCallback) {
        String url = "mobile/divePAL/log/events/write-events/" + diveLogProfile.getDiveId();
        RequestTask requestTask = createBaseRequest(url, null, stringCallback);
        
        HttpRequest locationData = buildProfileLocationData(diveLogProfile, "data");
        requestTask.addParam(locationData);
        
        return requestTask;
    }
    
    /**
     * Unlike the search and info requests, the flag passed here is sent under the name
     * ignorePending, and the county is sent under the name area.
     */
    public static RequestTask createDiveSiteRequest(DiveSite diveSite, boolean searchPending, StringCallback stringCallback) {
        String url = "mobile/divePAL/log/log_handler.php";
        RequestTask requestTask = createBaseRequest(url, "createdivesite", stringCallback);
        
        requestTask.addParam("name", diveSite.getName());
        requestTask.addParam("country", diveSite.getCountry());
        requestTask.addParam("state", diveSite.getState());
        // Name, country, state and description are always added even when null or empty; only area
        // and city are optional.
        requestTask.addParam("latitude", String.format(Locale.US, "%.6f", diveSite.getLocation().getLatitude()));
        requestTask.addParam("longitude", String.format(Locale.US, "%.6f", diveSite.getLocation().getLongitude()));
        requestTask.addParam("description", diveSite.getDescription());
        
        if (!StreamUtil.isEmpty(diveSite.getCounty())) {
            requestTask.addParam("area", diveSite.getCounty());
        }
        if (!StreamUtil.isEmpty(diveSite.getCity())) {
            requestTask.addParam("city", diveSite.getCity());
        }

        if (searchPending) {
            requestTask.addParam("ignorePending", "1");
        }
        
        return requestTask;
    }
    
    /**
     * Paging parameters are sent only when maxCount is positive; with zero or a negative count the
     * request asks only by log id. startPosition is sent as page_number.
     */
    public static RequestTask createCommentsRequest(String logId, int startPosition, int maxCount, StringCallback stringCallback) {
        String url = "mobile/divePAL/log/read_dive_log_comments.php";
        RequestTask requestTask = createBaseRequest(url, null, stringCallback);

        requestTask.addParam("logId", logId);
        
        if (maxCount > 0) {
            requestTask.addParam("page_number", Integer.toString(startPosition));
            requestTask.addParam("number_of_results", Integer.toString(maxCount));
        }
        
        return requestTask;
    }
    
    public static RequestTask createRateSiteRequest(String siteId, int rating, StringCallback stringCallback) {
        String url = "mobile/divePAL/log/log_handler.php";
        RequestTask requestTask = createBaseRequest(url, "ratedivesite", stringCallback);

        requestTask.addParam("siteId", siteId);
        requestTask.addParam("rating", String.format(Locale.US, "%d", rating));
        
        return requestTask;
    }
    
    public static RequestTask createDeleteLogRequest(String logId, StringCallback stringCallback) {
        String url = "mobile/divePAL/log/log_handler.php";
        RequestTask requestTask = createBaseRequest(url, "deletelogdive", stringCallback);

        requestTask.addParam("logId", logId);
        
        return requestTask;
    }
    
    /**
     * Both values are wrapped in HttpRequest objects marked as POST, unlike the plain addParam
     * calls used elsewhere in this class.
     */
    public static RequestTask createCommentRequest(String diveLogId, String commentText, StringCallback stringCallback) {
        String url = "mobile/divePAL/log/write_dive_log_comment.php";
        RequestTask requestTask = createBaseRequest(url, null, stringCallback);

        requestTask.addParam(new HttpRequest("log_id", diveLogId, HttpRequest.RequestMethod.POST));
        requestTask.addParam(new HttpRequest("comment_text", commentText, HttpRequest.RequestMethod.POST));
        
        return requestTask;
    }
    
    public static RequestTask createSiteInfoRequest(String siteId, boolean searchPending, StringCallback stringCallback) {
        String url = "mobile/divePAL/log/log_handler.php";
        RequestTask requestTask = createBaseRequest(url, "divesiteinfo", stringCallback);

        requestTask.addParam("siteId", siteId);
        if (searchPending) {
            requestTask.addParam("searchPending", "1");
        }
        
        return requestTask;
    }
    
    public static RequestTask createSequenceInfoRequest(String logId, StringCallback stringCallback) {
        String url = "mobile/divePAL/log/log_handler.php";
        RequestTask requestTask = createBaseRequest(url, "diveSequenceInfo", stringCallback);

        requestTask.addParam("logId", logId);
        
        return requestTask;
    }
    
    public static RequestTask createComputerManufacturersRequest(String appId, StringCallback stringCallback) {
        String url = "mobile/divePAL/ComputerManufacturerList.php";
        RequestTask requestTask = createBaseRequest(url, null, stringCallback);

        requestTask.addParam("app_id", appId);

        return requestTask;
    }
    
    /**
     * Returns null when there is no profile, when there are fewer than two tanks, or when the
     * switch array is null or empty, so callers must check for null before queuing.
     */
    public static RequestTask createTankSwitchRequest(DiveLogHeader info, StringCallback stringCallback) {
        RequestTask requestTask = null;
        
        DiveLogProfile diveLogProfile = info.getProfile();
        
        if (diveLogProfile != null && diveLogProfile.getTankCount() > 1) {
            PressureStep[] switches = diveLogProfile.getSwitches();
 
            if (switches != null && switches.length != 0) {
                String url = "mobile/divePAL/log/log_handler.php";
                requestTask = createBaseRequest(url, "wdlogtankswitches", stringCallback);
                
                requestTask.addParam("diveId", diveLogProfile.getDiveId());
                
                ByteBuffer switchesData = ByteBuffer.allocate(switches.length * 36);
                switchesData.order(ByteOrder.LITTLE_ENDIAN);
                
                // Each switch is written as two little-endian ints: the step index, then the
                // pressure truncated toward zero, so 152.9 is sent as 152.
                for (int cnt = 0; cnt < switches.length; cnt++) {
                    switchesData.putInt(switches[cnt].stepIndex);
                    switchesData.putInt((int)switches[cnt].pressure);
                }
                
                requestTask.addParam(new HttpRequest("data", switchesData.array()));
            }
        }
        
        return requestTask;
    }

    /**
     * Returns null when there is no profile or at most one tank; a single tank is already covered
     * by createDiveUploadRequest.
     */
    public static List<RequestTask> createTankRequests(DiveLogHeader info, StringCallback stringCallback) {
        List<RequestTask> tankRequests = null;
        
        DiveLogProfile diveLogProfile = info.getProfile();
        
        if (diveLogProfile != null && diveLogProfile.getTankCount() > 1) {
            tankRequests = new ArrayList<>();
            
            String url = "mobile/divePAL/log/log_handler.php";
            // The delete-tanks request goes first in the list and has no callback, so callers get
            // no reply for it. In list order it comes before the per-tank writes.
            RequestTask requestTask = createBaseRequest(url, "deletelogtanks", null);
            requestTask.addParam("diveId", diveLogProfile.getDiveId());

            tankRequests.add(requestTask);
            
            // Null tank slots are skipped, but tankNumber still uses cnt + 1, so the 1-based
            // numbers stay tied to slot positions even when there are gaps.
            for (int cnt = 0; cnt < diveLogProfile.getTankCount(); cnt++) {
                TankInformation tankInfo = diveLogProfile.getTank(cnt);
                if (tankInfo != null) {
                    requestTask = createBaseRequest(url, "wdlogtank", stringCallback);
                    requestTask.addParam("diveId", diveLogProfile.getDiveId());
                    requestTask.addParam("tankName", tankInfo.getName());
                    requestTask.addParam("tankNumber", String.format(Locale.US, "%d", cnt + 1));
                    // Gas fractions and maxPPO2 use two decimals here, unlike the six-decimal %f
                    // in the single-tank dive upload. The tank name is sent both as tankName and
                    // as tankType.
                    requestTask.addParam("airMix", String.format(Locale.US, "%.2f", tankInfo.o2Fraction));
                    requestTask.addParam("heliumMix", String.format(Locale.US, "%.2f", tankInfo.heFraction));
                    requestTask.addParam("maxPPO2", String.format(Locale.US, "%.2f", tankInfo.maxPpo2));
                    requestTask.addParam("tankType", String.format(Locale.US, "%s", tankInfo.getName()));
                    requestTask.addParam("tankMaxPressure", String.format(Locale.US, "%.1f", tankInfo.startPressure));
                    // false only when the final pressure is NaN
                    if (tankInfo.endPressure == tankInfo.endPressure) {
                        // The final pressure is truncated to an int here, whereas the dive upload
                        // sends it with %f.
                        requestTask.addParam("tankFinalPressure", String.format(Locale.US, "%d", (int)tankInfo.endPressure));
                    }
                    
                    tankRequests.add(requestTask);
                }
            }
        }
        
        return tankRequests;
    }
    
    public static RequestTask createUserLogDetailsRequest(String logId, StringCallback stringCallback) { 
        String url = "mobile/divePAL/log/log_handler.php";
        RequestTask requestTask = createBaseRequest(url, "userLogDetails", stringCallback);

        requestTask.addParam("logId", logId);
        
        return requestTask;
    }
    
    /**
     * The app id is sent under the name id, and the gear id under gear_id.
     */
    public static RequestTask createGearItemRequest(String gearId, String appId, StringCallback stringCallback) {
        String url = "mobile/divePAL/GetAppStoreItem.php";
        RequestTask requestTask = createBaseRequest(url, null, stringCallback);

        requestTask.addParam("id", appId);
        requestTask.addParam("gear_id", gearId);
        
        return requestTask;
    }

    public static RequestTask createDiveTrailRequest(String logId, StringCallback stringCallback) { 
        String url = "mobile/divePAL/log/log_handler.php";
        RequestTask requestTask = createBaseRequest(url, "diveTrail", stringCallback);

        requestTask.addParam("logId", logId);
        
        return requestTask;
    }

    /**
     * This is the shared starting point for every factory method. It sets the URL and callback,
     * and adds an action parameter only when an action is given; requests addressed purely by path
     * pass null.
     */
    private static RequestTask createBaseRequest(String url, String action, StringCallback stringCallback) {
        RequestTask requestTask = new RequestTask();
        requestTask.setUrl(url);

        if (action != null) {
            requestTask.addParam("action", action);
        }
        
        requestTask.setStringCallback(stringCallback);
        
        return requestTask;
    }
}
