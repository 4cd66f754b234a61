/*
 * Builds the header list for a DiveLogQuery by asking DiveLogService for one page per reload and
 * merging each answer into headers. With a DiveLogStore, server rows whose log id matches a stored
 * copy are replaced by that copy, with its sync state updated. On an error, or when there is no
 * service, the stored headers are shown instead. Headers in Local state are then filtered by the
 * query. The list is re-sorted whenever such headers were added.
 */
package com.galrelin.common.divelog.comm;

import android.util.Pair;

import com.galrelin.common.divelog.local.DiveLogStore;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.widgets.HeaderSource;
import com.galrelin.common.networking.ResultCallback;
import com.galrelin.common.util.DateTime;

import java.text.ParseException;
import java.util.ArrayList;

/**
 * Merges server search results with locally stored headers, paging through query.page.
 * setQuery must supply the query before reload.
 */
public class DiveLogHeaderList implements HeaderSource
{
	private DiveLogService service;
	private DiveLogStore localStore;
	private boolean loading;
	private ArrayList<DiveLogHeader> headers;
	private Runnable listener;
	private DiveLogQuery query;
	/**
	 * This is -1 after setQuery, meaning no answer has arrived yet. Otherwise it holds the
	 * server's page count, or 0 after an error.
	 */
	private int totalCount;
	private ResultCallback<DiveLogHeaderResult> resultHandler = new ResultCallback<DiveLogHeaderResult>()
	{
		@Override
		public void onResult(DiveLogHeaderResult result)
		{
			loading = false;
			boolean resort = false;
			boolean change = false;
			
			// The first answer after setQuery, or any answer after an error, always
			// notifies the listener, even with no rows.
			if(totalCount <= 0)
				change = true;
			
			if(localStore == null)
			{
				if(result.headers != null && result.headers.size() > 0)
				{
					headers.addAll(result.headers);
					change = true;
				}
			}
			else
			{
				if(result.headers != null)
				{
					DiveLogHeader[] local = localStore.getAllHeaders();
					
					change |= (result.headers.size() > 0);					
					
					// Headers in Local sync state are added only on the first page of a fetchAll
					// query, and they set resort so the merged list is sorted again.
					if(query.page == 1 && query.fetchAll && local != null)
					{
						for(DiveLogHeader header : local)
						{
							if(header.getSyncState() == DiveLogHeader.SyncState.Local)
							{
								headers.add(header);
								resort = true;
								change = true;
							}
						}
					}
					
					for(DiveLogHeader header : result.headers)
					{
						boolean inLocal = false;
						
						if(local != null)
						{
							for(DiveLogHeader cached : local)
							{
								// Stored copies are matched by log id, skipping Local ones. The
								// stored copy is listed instead of the server row. It is marked
								// OutOfSync when compare gives -1 and ServerNewer when it gives 1.
								if(cached.getSyncState() != DiveLogHeader.SyncState.Local && header.getLogId().equals(cached.getLogId()))
								{
									inLocal = true;
									
									int cmp = DiveLogHeader.compare(header, cached);
									
									if(cmp == -1)
										cached.setSyncState(DiveLogHeader.SyncState.OutOfSync);
									else if(cmp == 1)
										cached.setSyncState(DiveLogHeader.SyncState.ServerNewer);
									
									headers.add(cached);
								}
							}
						}

						// Unmatched server rows get the store's name for them as their local id.
						if(inLocal == false)
						{
							header.setLocalId(localStore.getHeaderName(header, null));
							headers.add(header);
						}
					}
				}
				else
				{
					// There are no server rows here, which is always so on the error path. Every
					// stored header not yet listed is appended, and that needs a re-sort.
					DiveLogHeader[] local = localStore.getAllHeaders();
					
					if(local != null && local.length > 0)
					{
						for(DiveLogHeader cached : local)
						{
							if(headers.contains(cached))
								continue;
							headers.add(cached);
							resort = true;
						}
						
						change = true;
					}
				}
			}
			
			// Filters apply only to headers in Local sync state. A later filter of the same kind
			// replaces an earlier one.
			if(query.getFilters() != null && query.getFilters().length > 0)
			{
				DateTime fromDate = null;
				DateTime toDate = null;
				int logType = -1;
				boolean profilesOnly = false;
				
				for(Pair<DiveLogQuery.QueryFilter, String> filter : query.getFilters())
				{
					if(filter.first == DiveLogQuery.QueryFilter.DateEnd)
					{
						toDate = null;

						// A date that does not parse as yyyy-MM-dd leaves that bound null, so the
						// bound is ignored.
						try
						{
							toDate = new DateTime(filter.second, "yyyy-MM-dd");
						} 
						catch (ParseException e)
						{
						}
					}
					else if(filter.first == DiveLogQuery.QueryFilter.DateStart)
					{
						fromDate = null;

						try
						{
							fromDate = new DateTime(filter.second, "yyyy-MM-dd");
						} 
						catch (ParseException e)
						{
						}
					}
					else if(filter.first == DiveLogQuery.QueryFilter.LogType)
					{
						// Only the strings "0" to "4" select a log type. Null or any other value
						// means no type filter.
						if(filter.second == null)
						{
							logType = -1;
						}
						else if(filter.second.equals("4"))
						{
							logType = 4;
						}
						else if(filter.second.equals("3"))
						{
							logType = 3;
						}
						else if(filter.second.equals("2"))
						{
							logType = 2;
						}
						else if(filter.second.equals("1"))
						{
							logType = 1;
						}
						else if(filter.second.equals("0"))
						{
							logType = 0;
						}
						else
						{
							logType = -1;
						}
					}
					else if(filter.first == DiveLogQuery.QueryFilter.ProfilesOnly)
					{
						profilesOnly = true;
					}
				}
				
				for(int index = 0; index < headers.size(); index++)
				{
					DiveLogHeader header = headers.get(index);
					
					if(header.getSyncState() != DiveLogHeader.SyncState.Local)
						continue;
					
					if(fromDate != null && fromDate.compareWith(header.getDiveDate()) > 0)
					{
						// index-- makes the loop look again at the element that shifted into this
						// slot.
						headers.remove(index--);
					}
					else if(toDate != null && toDate.compareWith(header.getDiveDate()) < 0)
					{
						headers.remove(index--);
					}
					else if(logType >= 0 && logType != header.getLogType())
					{
						headers.remove(index--);
					}
					else if(profilesOnly && header.getProfile() == null)
					{
						headers.remove(index--);
					}
				}
			}
			
			try
			{
				while(headers.contains(null))
					headers.remove(null);
			}
			catch(java.lang.NullPointerException ex)
			{
			}
			
			if(resort)
				sortRange(headers, 0, headers.size() - 1);
			
			// On the error path the empty result carries totalPages 0, so totalCount stays 0 and
			// isComplete turns true. query.page advances in both cases.
			totalCount = result.totalPages;
			query.page++;

			if(listener != null && change)
				listener.run();
		}

		@Override
		public void onError(String message)
		{
			loading = false;

			// this is a cheat to prevent this "list" from automatically polling the server
			totalCount = 0;

			DiveLogHeaderResult empty = new DiveLogHeaderResult();
			empty.headers = null;
			onResult(empty);
		}
	};
	
	public DiveLogHeaderList(DiveLogService service, DiveLogStore localStore)
	{
		this.service = service;
		this.localStore = localStore;
		this.loading = false;
		this.headers = new ArrayList<DiveLogHeader>();
		this.listener = null;
		this.totalCount = -1;
	}
	
	/**
	 * Returns a negative value when l belongs after r, which is what makes sortRange put r first.
	 * A null header or null field counts as smallest, so it lands first in ascending order and
	 * last in descending order.
	 */
	private int compareHeaders(DiveLogHeader l, DiveLogHeader r)
	{
		int res = 1;
		
		if(l != null)
		{
			Comparable cl = null;
			Comparable cr = null;
			
			if(r == null)
				res = -1;
			else
			{
				switch(query.sortField)
				{
				case Date:
					cl = l.getDiveDate();
					cr = r.getDiveDate();
					break;
				case Location:
					cl = l.getSiteName();
					cr = r.getSiteName();
					break;
				case Name:
					cl = l.getDisplayName();
					cr = r.getDisplayName();
					break;
				case Owner:
					cl = l.getUserName();
					cr = r.getUserName();
					break;
				case Type:
					cl = l.getLogType();
					cr = r.getLogType();
					break;
				}
				
				if(cl == null && cr == null)
					res =  0;
				else if(cl == null)
					res = 1;
				else if(cr == null)
					res = -1;
				else
					res = cr.compareTo(cl);
			}
		}
		
		if(query.sortOrder != DiveLogQuery.SortOrder.Ascending)
			res = -res;
		
		return res;
	}
	
	// merge sort of the range [s, e], inclusive
	private void sortRange(ArrayList<DiveLogHeader> values, int s, int e)
	{
		// Two elements are ordered by one compare and swap. A larger range is split at mid, for
		// example [0, 4] into [0, 2] and [3, 4]; each half is copied, sorted, and merged back
		// starting at s.
		if(s >= e)
			return;
		
		if(s == (e - 1))
		{
			if(compareHeaders(values.get(s), values.get(e)) < 0)
			{
				DiveLogHeader temp = values.get(s);
				values.set(s, values.get(e));
				values.set(e, temp);
			}
		}
		else
		{
			ArrayList<DiveLogHeader> left;
			ArrayList<DiveLogHeader> right;
			int mid = (s + e) / 2;
			
			left = new ArrayList<DiveLogHeader>();
			for(int i = s; i <= mid; i++)
				left.add(values.get(i));
			right = new ArrayList<DiveLogHeader>();
			for(int i = mid + 1; i <= e; i++)
				right.add(values.get(i));
			
			sortRange(left, 0, left.size() - 1);
			sortRange(right, 0, right.size() - 1);

			int mc = left.size();
			int uc = right.size();
			int m = 0, n = 0;
			
			while(m < uc || n < mc)
			{
				if(n == mc)
				{
					values.set(s, right.get(m));
					m++;
					s++;
				}
				else if(m == uc)
				{
					values.set(s, left.get(n));
					n++;
					s++;
				}
				else
				{
					// A right element goes first only when the compare is negative, so ties keep
					// the left element first and the sort stays stable.
					if(compareHeaders(left.get(n), right.get(m)) < 0)
					{
						values.set(s, right.get(m));
						m++;
						s++;
					}
					else
					{
						values.set(s, left.get(n));
						n++;
						s++;
					}
				}
			}
		}
	}

	@Override
	public void setQuery(DiveLogQuery query)
	{
		// Only the query and totalCount are reset. Paging starts from whatever page the new query
		// holds.
		this.query = query;
		this.totalCount = -1;
	}

	@Override
	public void setChangeListener(Runnable listener)
	{
		this.listener = listener;
	}

	@Override
	public DiveLogHeader[] getHeaders()
	{
		DiveLogHeader[] array = new DiveLogHeader[headers.size()];
		return headers.toArray(array);
	}

	@Override
	public int getSize()
	{
		return headers.size();
	}

	@Override
	public void reload()
	{
		if(this.loading)
			return;

		if(this.isComplete())
			return;

		// Without a service the error path runs at once, so only stored headers are shown.
		if(service != null)
			this.loading = service.searchLogs(query, resultHandler);
		else
			resultHandler.onError("no communicator");
	}

	@Override
	public boolean isLoading()
	{
		return this.loading;
	}

	@Override
	public boolean isComplete()
	{
		if(totalCount == -1)
			return false;
		
		// For example, with totalCount 3, three answers leave query.page at 4 and loading stops.
		return (totalCount < query.page);
	}
}
