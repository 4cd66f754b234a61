/*
 * Callback for connect and disconnect events and DiscoveredDevice read results.
 */
package com.galrelin.common.bluebuddy;

import com.galrelin.common.bluebuddy.model.DiscoveredDevice;

public interface ConnectionListener {
    void onConnected();
    void onDisconnected();
    void onReadResult(DiscoveredDevice newDevice);
}
