/*
 * Pairs a gas volume with an index into WaypointType and an optional UtmPoint, which stays null
 * with the two-argument constructor. getGasMix turns the index into a WaypointType constant.
 */
package com.galrelin.common.divelog.log;

import com.galrelin.common.simulation.WaypointType;
import com.galrelin.common.util.UtmPoint;

public class GasSupply {
  private float       volume;
  private int         gasIndex;
  private UtmPoint    spec;

  public GasSupply(float volume, int gasIndex, UtmPoint spec) {
    this(volume, gasIndex);
    this.spec = spec;
  }

  public GasSupply(float volume, int gasIndex) {
    this.volume   = volume;
    this.gasIndex = gasIndex;
  }

  public float getVolume() {
    return volume;
  }

  public int getGasIndex() {
    return gasIndex;
  }

  /**
   * An index outside the enum's range, such as -1, gives WaypointType.Nothing instead of throwing.
   */
  public WaypointType getGasMix() {
    if (gasIndex < 0 || gasIndex >= WaypointType.values().length)
      return WaypointType.Nothing;
    return WaypointType.values()[gasIndex];
  }

  public UtmPoint getSpec() {
    return spec;
  }
}
