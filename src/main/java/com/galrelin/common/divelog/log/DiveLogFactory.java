/*
 * Builds a new local dive log header with default gear applied. createHeader loads the default
 * gear set once and passes it to both createUserData and createProfile, so user data and profile
 * start from the same gear. Each of them accepts a null gear set and keeps its own defaults.
 */
package com.galrelin.common.divelog.log;

import android.content.Context;

import com.galrelin.common.divelog.DiveLogGlobals;
import com.galrelin.common.divelog.DiveLogPrefs;
import com.galrelin.common.simulation.tank.TankInformation;
import com.galrelin.common.simulation.tank.TankSpec;

public class DiveLogFactory
{

  public static DiveLogProfile createProfile(
      final Context context,
      DiveLogPrefs.GearSet gearSet)
  {
    DiveLogProfile result = new DiveLogProfile();

    TankInformation tank = new TankInformation();
    TankSpec        spec = null;

    if (gearSet != null) {
      spec   = gearSet.tank;
      tank.o2Fraction = gearSet.airMix;
      tank.endPressure = gearSet.endPressure;
    } else {
      spec  = TankSpec.forType(TankSpec.TankType.AL80);
      tank.o2Fraction = 0.21f;
    }

    tank.setTankSpec(spec);
    // A gear set can carry a null tank spec, so the start pressure is only taken from the working
    // pressure when a spec exists.
    if (spec != null) {
      tank.startPressure = spec.workingPressure;
    }

    result.addTank   (tank);
    result.setConservativism(DiveLogPrefs.getUserConservatism(context));
    return result;
  }

  public static DiveLogUserData createUserData (
      int logType,
      DiveLogPrefs.GearSet gearSet
  )
  {
    DiveLogUserData result = new DiveLogUserData();

    result.setLogType(logType);

    if (gearSet != null) {
      result.setBcdBrand (gearSet.bcdModel);
      result.setBcdType  (gearSet.bcdType);
      result.setExposureBrand(gearSet.suitBrand);
      result.setExposureType(gearSet.suitType);
      result.setSuitStyle(gearSet.suitForm);
      // Gear weights are scaled by 1000 before storing, so a gear set value of 2.5 is stored as
      // 2500.
      result.setGearWeights(1000.0f * gearSet.weights);
      result.setExposureThickness(gearSet.suitThickness);
    }

    return result;
  }

  public static DiveLogHeader createHeader(
      int logType, final Context context)
  {
    DiveLogPrefs.GearSet gearSet = DiveLogPrefs.loadDefaultGearSet(context);

    DiveLogHeader header = new DiveLogHeader(DiveLogHeader.SyncState.Local);
    header.setUserData(createUserData(logType, gearSet));
    header.setProfile (createProfile(context, gearSet));
    header.setLogType (logType);
    header.setActionCreate();

    // A local id is only assigned when the global log cache exists. The cache names the header
    // after its type, user data and profile are set.
    if (DiveLogGlobals.logCache != null) {
      header.setLocalId(DiveLogGlobals.logCache.getHeaderName(header, context));
    }

    return header;
  }
}
