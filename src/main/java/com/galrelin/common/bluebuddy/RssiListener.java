/*
 * Callback receiving a signal-strength reading as an integer RSSI.
 */
package com.galrelin.common.bluebuddy;

public interface RssiListener {
  void onRssiRead(int rssi);
}
