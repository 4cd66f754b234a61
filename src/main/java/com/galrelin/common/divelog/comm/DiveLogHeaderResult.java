/*
 * One page of header search results, plus the server's total page count.
 */
package com.galrelin.common.divelog.comm;

import com.galrelin.common.divelog.log.DiveLogHeader;

import java.util.List;

public class DiveLogHeaderResult
{
	public int totalPages;
	public List<DiveLogHeader> headers;
}
