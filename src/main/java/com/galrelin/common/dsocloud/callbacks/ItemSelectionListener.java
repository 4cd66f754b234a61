/*
 * Callback through which list fragments report the tapped cloud node.
 */
package com.galrelin.common.dsocloud.callbacks;

import com.galrelin.common.dsocloud.model.CloudNode;

public interface ItemSelectionListener
{
    public void onItemSelected(CloudNode item);
}
