/*
 * Callback receiving the DiveSite passed when a site is selected.
 */
package com.galrelin.common.divelog.widgets;

import com.galrelin.common.divelog.log.DiveSite;

public interface DiveSiteListener
{
    void onSiteSelected(DiveSite site);
}
