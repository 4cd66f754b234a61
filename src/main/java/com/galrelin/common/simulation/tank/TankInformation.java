/*
 * Describes one tank in use: gas fractions, start and end pressure, a PPO2 limit, and an optional
 * TankSpec that supplies volume, working pressure and name. writeFields and readFields persist
 * these under the current keys. readLegacyFields maps an older key set onto the same fields and
 * picks a spec either by name or by best match on pressure and volume. While no spec is set, the
 * volume and pressure getters return 0 and getName returns null.
 */
package com.galrelin.common.simulation.tank;

import com.galrelin.common.serialize.Holder;
import com.galrelin.common.serialize.PropertyStore;
import com.galrelin.common.serialize.SerialArchive;
import com.galrelin.common.serialize.SerializeException;
import com.galrelin.common.serialize.Serializable;
import com.galrelin.common.simulation.tank.TankSpec.TankType;

public class TankInformation extends Serializable {

    /** An associated tank archetype, if any. */
    protected TankSpec archetype;

    /** Oxygen fraction. */
    public float o2Fraction;

    /** Helium fraction. */
    public float heFraction;

    /** Start pressure. */
    public float startPressure;

    /** End pressure. */
    public float endPressure;

    /** Maximum PPO2. */
    public float maxPpo2;

    /** Additional value; not serialized or copied. */
    public float extraValue;

    /**
     * @return The tank archetype.
     */
    public TankType getArchetype() {
        // A null spec maps to Undefined, and forType returns null for Undefined, so the value
        // round-trips through storage.
        if (archetype != null) {
            return archetype.type;
        } else {
            return TankType.Undefined;
        }
    }

    @Override
    public void writeFields(SerialArchive archive) throws SerializeException {
        archive.writeOptionalFloat("airmix_o2", o2Fraction);
        archive.writeOptionalFloat("airmix_he", heFraction);
        archive.writeOptionalFloat("pressure_start", startPressure);
        archive.writeOptionalFloat("pressure_end", endPressure);
        archive.writeOptionalFloat("max_ppo2", maxPpo2);
        // Stores the enum constant name, which readFields restores with valueOf, so renaming a
        // TankType constant makes stored values unreadable.
        archive.writeOptionalString("archetype", getArchetype().toString());
    }

    public void setArchetype(TankType type) {
        // forType builds a fresh TankSpec, so the archetype is a separate object from any entry of
        // getAllTanks; passing Undefined stores null.
        this.archetype = TankSpec.forType(type);
    }

    /**
     * Assigns a tank specification.
     * @param spec tank specification
     */
    public void setTankSpec(TankSpec spec) {
        this.archetype = spec;
    }

    @Override
    public boolean readFields(PropertyStore store) {
        Holder<Float> floatHolder = new Holder<>();
        Holder<String> stringHolder = new Holder<>();

        store.readOptionalFloat("airmix_o2", floatHolder);
        // The same holder is reused for every float key, and each value is copied out right after
        // its read.
        this.o2Fraction = floatHolder.getValue();
        store.readOptionalFloat("airmix_he", floatHolder);
        this.heFraction = floatHolder.getValue();

        store.readOptionalFloat("pressure_start", floatHolder);
        this.startPressure = floatHolder.getValue();
        store.readOptionalFloat("pressure_end", floatHolder);
        this.endPressure = floatHolder.getValue();

        // Only max_ppo2 checks the read result; when the key is absent, the value defaults to 1.4.
        if (store.readOptionalFloat("max_ppo2", floatHolder)) {
            this.maxPpo2 = floatHolder.getValue();
        } else {
            this.maxPpo2 = 1.4f;
        }
        
        if (store.readOptionalString("archetype", stringHolder)) {
            // valueOf throws IllegalArgumentException for a name that matches no TankType
            // constant, and this method does not catch it.
            setArchetype(TankType.valueOf(stringHolder.getValue()));
        } else if (store.readOptionalString("type_name", stringHolder)) {
            TankSpec[] specs = TankSpec.getAllTanks();
            for (TankSpec spec : specs) {
                if (spec.name.equals(stringHolder.getValue())) {
                    setTankSpec(spec);
                    return true;
                }
            }
        }

        // Returns true on every path, including when no archetype could be resolved.
        return true;
    }

    /**
     * @return The name of the tank.
     */
    public String getName() {
        return this.archetype == null ? null : this.archetype.name;
    }

    /**
     * Reads an older format.
     */
    public boolean readLegacyFields(PropertyStore store) {
        Holder<Float> floatHolder = new Holder<>();
        Holder<String> stringHolder = new Holder<>();
        // Legacy keys map to the same fields. max_ppo2 is not read here, so maxPpo2 keeps whatever
        // value the object already held.
        store.readOptionalFloat("air_mix", floatHolder);
        this.o2Fraction = floatHolder.getValue();
        store.readOptionalFloat("helium_mix", floatHolder);
        this.heFraction = floatHolder.getValue();
        store.readOptionalFloat("max_pressure", floatHolder);
        this.startPressure = floatHolder.getValue();
        store.readOptionalFloat("final_pressure", floatHolder);
        this.endPressure = floatHolder.getValue();
        
        if (store.readOptionalString("type_name", stringHolder)) {
            TankSpec[] specs = TankSpec.getAllTanks();
            for (TankSpec spec : specs) {
                if (spec.name.equals(stringHolder.getValue())) {
                    this.archetype = spec;
                    return true;
                }
            }
        } else if (store.readOptionalFloat("max_volume", floatHolder)) {
            this.archetype = TankSpec.selectBest(
                this.startPressure, floatHolder.getValue());
        }
        
        return true;
    }

    /**
     * @return The water volume of the tank.
     */
    public float getWaterVolume() {
        return (this.archetype == null) ? 0 : this.archetype.waterVolume;
    }

    /**
     * @return The working pressure of the tank.
     */
    public float getWorkingPressure() {
        return (this.archetype == null) ? 0 : this.archetype.workingPressure;
    }

    /**
     * @return The gas volume of the tank.
     */
    public float getGasVolume() {
        return (this.archetype == null) ? 0 : this.archetype.getGasVolume();
    }

    /**
     * @return The fraction of nitrogen in the tank.
     */
    public float getN2Fraction() {
        // Nitrogen is whatever the other two gases leave: 0.21 oxygen and 0.35 helium give 0.44.
        return 1 - o2Fraction - heFraction;
    }

    public float getStartGasLitres() {
        // Example: water volume 12 and start pressure 200 give 12 / 1.03325 * 200 * 1.01972, about
        // 2368.6.
        return this.archetype == null ? 0
            : (this.archetype.waterVolume / 1.03325f)
            * this.startPressure * 1.01972f;
    }

    public float getEndGasLitres() {
        // Same formula as getStartGasLitres, applied to the end pressure.
        return this.archetype == null ? 0
            : (this.archetype.waterVolume / 1.03325f)
            * this.endPressure * 1.01972f;
    }

    @Override
    public Object clone() {
        // Returns a new TankInformation built by copy rather than a superclass clone.
        return copy();
    }

    /**
     * @return A duplicate of this tank information.
     */
    public TankInformation copy() {
        TankInformation ti = new TankInformation();
        // The spec reference is shared, not duplicated, so both copies see changes to its public
        // fields.
        ti.archetype = this.archetype;
        ti.o2Fraction = this.o2Fraction;
        ti.heFraction = this.heFraction;
        ti.startPressure = this.startPressure;
        ti.endPressure = this.endPressure;
        ti.maxPpo2 = this.maxPpo2;
        return ti;
    }
}
