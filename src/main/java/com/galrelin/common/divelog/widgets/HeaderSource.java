/*
 * Supplies headers loaded for a query, reports size, loading and completion state, and notifies
 * one change listener.
 */
package com.galrelin.common.divelog.widgets;

import com.galrelin.common.divelog.comm.DiveLogQuery;
import com.galrelin.common.divelog.log.DiveLogHeader;

public interface HeaderSource
{
    void reload();
    DiveLogHeader[] getHeaders();
    int getSize();
    boolean isLoading();
    boolean isComplete();

    void setQuery(DiveLogQuery syncMasterQuery);

    void setChangeListener(Runnable runnable);
}
