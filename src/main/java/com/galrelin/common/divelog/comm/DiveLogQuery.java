/*
 * Holds search options for DiveLogHeaderList and DiveLogService: sort field and order, a 1-based
 * page that the list advances after each answer, and filters kept as ordered pairs.
 */
package com.galrelin.common.divelog.comm;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class DiveLogQuery
{
    public SortField sortField;
    public SortOrder sortOrder;
    public int page;
    public int pageSize;
    public DiveLogSource source;
    public boolean fetchAll;
	private List<Pair<QueryFilter, String>> filters;
    
    /**
     * By default the query sorts by date in descending order, asks for page 1 with 15 rows, uses
     * all sources, and has fetchAll set.
     */
    public DiveLogQuery()
    {
    	this.filters = new ArrayList<Pair<QueryFilter, String>>();
    	this.sortField = SortField.Date;
    	this.sortOrder = SortOrder.Descending;
    	this.page = 1;
    	this.pageSize = 15;
    	this.source = DiveLogSource.All;
    	this.fetchAll = true;
    }
    
    public void addFilter(QueryFilter filter, String value)
    {
    	// Duplicate filters are kept in the order they were added.
    	this.filters.add(new Pair<QueryFilter, String>(filter, value));
    }
    
    @SuppressWarnings("unchecked")
	public Pair<QueryFilter, String>[] getFilters()
    {
    	// Returns null rather than an empty array when no filter is set, and callers check for
    	// both.
    	if(this.filters.size() == 0)
    		return null;
    	
    	Pair<QueryFilter, String>[] array = new Pair[this.filters.size()];
    	return this.filters.toArray(array);
    }
    
    public enum SortField
    {
    	Name,
    	Date,
    	Owner,
    	Type,
    	Location
    }
    
    public enum SortOrder
    {
    	Ascending,
    	Descending
    }
    
    public enum QueryFilter
    {
    	MyLogs,
    	FriendsLogs,
    	AllLogs,
    	UserLogs,
    	DateStart,
    	DateEnd,
    	LocationName,
    	LogType,
    	ProfilesOnly
    }
    
    public enum DiveLogSource
    {
    	Local,
    	Cloud,
    	All
    }
}
