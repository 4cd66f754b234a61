/*
 * Declares the dive log backend calls. Each request method hands its answer to a ResultCallback.
 * Callers in this code store the returned boolean as their loading flag, treating true as a
 * request in flight.
 */
package com.galrelin.common.divelog.comm;

import android.util.Pair;

import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.log.DiveLogProfile;
import com.galrelin.common.divelog.log.DiveLogSequence;
import com.galrelin.common.divelog.log.DiveLogUserData;
import com.galrelin.common.divelog.log.DiveSite;
import com.galrelin.common.divelog.log.GasSupply;
import com.galrelin.common.libcomputer.ComputerInfo;
import com.galrelin.common.networking.ResultCallback;

import java.util.List;

public interface DiveLogService
{
	/**
	 * Answers with one page of headers for query.page. DiveLogHeaderList uses totalPages in the
	 * result to stop paging.
	 */
	boolean searchLogs(DiveLogQuery query, ResultCallback<DiveLogHeaderResult> resultHandler);
	boolean getLogItems(String divelogId, ResultCallback<List<GasSupply>> resultHandler);
	boolean getLogSequence(String divelogId, ResultCallback<DiveLogSequence> resultHandler);
	boolean getLogProfile(String divelogId, ResultCallback<DiveLogProfile> resultHandler);
	boolean getSettings(ResultCallback<List<Pair<String, String>>> resultHandler);
	boolean getUserData(String userId, ResultCallback<DiveLogUserData> resultHandler);
	boolean sendLogComment(String logId, String text, ResultCallback<Void> resultHandler);
	boolean updateLogHeader(DiveLogHeader header, ResultCallback<Void> resultHandler);
	boolean updateDiveSite(String name, boolean isAdd, ResultCallback<DiveSite> resultHandler);
	boolean setLogFlag(String logId, int flagIndex, ResultCallback<Void> resultHandler);
	/**
	 * page is 1-based. DiveLogCommentList asks for 25 per page and stops once totalPages is below
	 * its next page.
	 */
	boolean getLogComments(String logId, int page, int pageSize, ResultCallback<LogCommentResult> resultHandler);
	boolean createLogHeader(DiveLogHeader newHeader, ResultCallback<Void> resultHandler);
	boolean searchDiveSites(DiveSiteSearch search, ResultCallback<List<DiveSite>> resultHandler);
	boolean getComputers(ResultCallback<List<ComputerInfo>> resultHandler);
	boolean getComputersForModel(String modelNumber, ResultCallback<List<ComputerInfo>> resultHandler);
	boolean getLogXml(String logId, ResultCallback<String> resultHandler);
	/**
	 * Reports login state directly, without a callback, unlike the request methods.
	 */
	boolean isLoggedIn();
}
