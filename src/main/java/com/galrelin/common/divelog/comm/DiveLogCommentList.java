/*
 * Pages a log's comments in from DiveLogService 25 at a time and appends each page to one list.
 * The change listener is called after every answer or error. page is the next 1-based page to
 * request. totalPages stays -1 until the first answer and tells isComplete when to stop. loading
 * blocks overlapping requests.
 */
package com.galrelin.common.divelog.comm;

import com.galrelin.common.divelog.log.DiveLogComment;
import com.galrelin.common.divelog.widgets.CommentAdapter;
import com.galrelin.common.networking.ResultCallback;
import com.galrelin.common.util.StreamUtil;

import java.util.ArrayList;

public class DiveLogCommentList implements CommentAdapter.CommentSource
{
	private DiveLogService service;
	private int page;
	private ArrayList<DiveLogComment> comments;
	private boolean loading;
	private Runnable listener;
	private String logId;
	private int totalPages;
	private ResultCallback<LogCommentResult> resultHandler = new ResultCallback<LogCommentResult>()
	{
		@Override
		public void onResult(LogCommentResult result)
		{
			loading = false;
			totalPages = result.totalPages;

			if(result.comments != null)
				comments.addAll(result.comments);
			
			// page advances only after an answer. For example, with totalPages 2, two loads leave
			// page at 3 and isComplete turns true.
			page++;
			
			if(listener != null)
				listener.run();
		}

		@Override
		public void onError(String message)
		{
			loading = false;
			
			// this is a cheat to prevent this "list" from automatically polling the server
			totalPages = 0;

			if(listener != null)
				listener.run();
		}
	};
	
	public DiveLogCommentList(DiveLogService service, String logId)
	{
		this.service = service;
		this.logId = logId;
		this.loading = false;
		this.listener = null;
		this.totalPages = -1;
		reset();
	}
	
	@Override
	public void setChangeListener(Runnable listener)
	{
		this.listener = listener;
	}

	@Override
	public DiveLogComment[] getComments()
	{
		DiveLogComment[] array = new DiveLogComment[comments.size()];
		return comments.toArray(array);
	}
	
	public void reset()
	{
		this.page = 1;
		this.totalPages = -1;
		this.comments = new ArrayList<DiveLogComment>();
	}
	
	public void loadMore()
	{
		if(this.loading)
			return;
		
		if(this.isComplete())
			return;
				
		// loading keeps the service's return value, so a call that starts no request leaves the
		// list free to try again.
		this.loading = service.getLogComments(logId, this.page, 25, resultHandler);
	}
	
	public boolean isLoading()
	{
		return this.loading;
	}

	@Override
	public boolean isComplete()
	{
		// An empty logId counts as complete, so no request is ever made for it.
		if(StreamUtil.isEmpty(logId))
			return true;
		
		if(totalPages == -1)
			return false;
		
		return (totalPages < page);
	}
}
