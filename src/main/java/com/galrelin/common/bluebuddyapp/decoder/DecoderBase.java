/*
 * Shared base for the packet decoders. Each subclass keeps the DownloadPacket, builds a profile
 * and user data in parse, attaches both to a log header and returns finish(log, context). finish
 * fills defaults from app resources and DiveLogPrefs, derives air and water temperatures from the
 * samples when they are unset, and makes sure the profile has a first tank with a gear-set spec
 * and pressures.
 */
package com.galrelin.common.bluebuddyapp.decoder;

import android.content.Context;

import com.galrelin.common.bluebuddyapp.AppResources;
import com.galrelin.common.bluebuddyapp.dcdownload.DownloadPacket;
import com.galrelin.common.divelog.DiveLogPrefs;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.log.DiveLogProfile;
import com.galrelin.common.divelog.log.DiveLogUserData;
import com.galrelin.common.simulation.tank.TankInformation;
import com.galrelin.common.simulation.tank.TankSpec;

public abstract class DecoderBase {

    /**
     * Set once by the constructor; subclasses read its data, state and logRecord while parsing.
     */
    protected DownloadPacket packet;

    public DecoderBase(DownloadPacket packet) {
        this.packet = packet;
    }

    /**
     * The subclasses in this package attach a profile and user data to the log and then return
     * finish's result.
     */
    public abstract DiveLogHeader parse(Context context);

    // Called for some common setup for the base class
    protected DiveLogHeader finish(DiveLogHeader log, Context context) {
        // Relies on parse having already attached both the user data and the profile to the log.
        DiveLogUserData metadata = log.getUserData();
        DiveLogProfile profile = log.getProfile();

        // Apply defaults
        metadata.setSummary(context.getString(AppResources.StringResources.log_default_title));
        metadata.setLogType(4);
        profile.setConservativism(DiveLogPrefs.getDivelogConservatism(context));
        DiveLogPrefs.GearSet gearSet = DiveLogPrefs.loadDefaultGearSet(context);

        // Auto complete all of these metadata fields
        metadata.setBcdBrand(gearSet.bcdModel);
        metadata.setBcdType(gearSet.bcdType);
        metadata.setExposureBrand(gearSet.suitBrand);
        metadata.setSuitStyle(gearSet.suitForm);
        metadata.setExposureThickness(gearSet.suitThickness);
        metadata.setExposureType(gearSet.suitType);
        // The gear-set weight is scaled by 1000 before it is stored, so 7.5 becomes 7500.
        metadata.setGearWeights(1000.0f * gearSet.weights);

        // Figure out some information for some fields as well...
        if (metadata.getAirTemp() == 0.0f && profile.hasWaterTemperatures())
            metadata.setAirTemp(profile.getSample(0).waterTemperature);
        if (metadata.getWaterTemp() == 0.0f && profile.hasWaterTemperatures()) {
            // The minimum is seeded from the air temperature, which the line above may have just
            // set from sample 0, and then scans samples from index 1. Samples of 24, 22 and 23
            // give 22. An air temperature set by the decoder is used as the seed instead.
            float waterTemp = metadata.getAirTemp();
            for (int i = 1; i < profile.getPointCount(); ++i) {
                float temp = profile.getSample(i).waterTemperature;
                if (temp < waterTemp)
                    waterTemp = temp;
            }
            metadata.setWaterTemp(waterTemp);
        }

        TankSpec tankSpec = gearSet.tank;
        TankInformation tank;
        // An existing first tank keeps its O2 fraction; otherwise a tank with the gear-set air mix
        // is added. Either way the gear-set tank spec replaces any spec already on it.
        if (profile.getTankCount() > 0) {
            tank = profile.getTank(0);
        } else {
            tank = new TankInformation();
            tank.o2Fraction = gearSet.airMix;
            profile.addTank(tank);
        }

        tank.setTankSpec(tankSpec);

        if (profile.hasAirPressures()) {
            // Tank pressures, by the way
            tank.startPressure = profile.getSample(0).airPressure;
            tank.endPressure = profile.getSample(profile.getPointCount() - 1).airPressure;
        } else if (tank.endPressure == 0.0f) {
            // Give defaults
            tank.startPressure = tank.getWorkingPressure();
            tank.endPressure = gearSet.endPressure;
        }

        return log;
    }
}
