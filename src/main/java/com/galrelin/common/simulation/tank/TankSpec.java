/*
 * Catalogue of cylinder specifications, each with a display name, working pressure, water volume
 * and TankType. forType is the only source of instances and builds a new object on every call.
 * getEuTanks and getStandardTanks group the specs, and getEuFirstTanks and getStandardFirstTanks
 * join the two groups in opposite orders. selectBest scores every entry of getAllTanks against a
 * requested pressure and capacity, and TankInformation uses these lists to resolve stored names.
 */
package com.galrelin.common.simulation.tank;

public class TankSpec {

    /** Tank name. */
    public String name;

    /** Working pressure. */
    public float workingPressure;

    /** Water volume. */
    public float waterVolume;

    /** Tank type. */
    public TankType type;

    /** Type of the tank. */
    public enum TankType {
        AL13,
        AL30,
        AL40,
        AL53,
        AL63,
        AL80,
        LP77,
        LP85,
        LP95,
        LP104,
        LP108,
        LP120,
        HP80,
        HP100,
        HP120,
        HP130,
        DoubleAL40,
        DoubleAL80,
        DoubleLP77,
        DoubleLP85,
        DoubleLP95,
        DoubleLP104,
        DoubleLP108,
        DoubleLP120,
        DoubleHP80,
        DoubleHP100,
        DoubleHP120,
        DoubleHP130,
        EU7,
        EU10,
        EU12,
        EU14,
        EU15,
        EU18,
        EU20,
        DoubleEU7,
        DoubleEU10,
        DoubleEU12,
        DoubleEU14,
        DoubleEU15,
        DoubleEU18,
        DoubleEU20,
        ClosedCircuit,
        /**
         * Has no case in forType, and it is the value TankInformation.getArchetype reports when no
         * spec is attached.
         */
        Undefined
    }

    /**
     * Private, so instances come only from forType, which keeps each name, pressure and volume
     * tied to its type.
     */
    private TankSpec(String name, float pressure, float waterVolume, TankType tankType) {
        this.name = name;
        this.workingPressure = pressure;
        this.waterVolume = waterVolume;
        this.type = tankType;
    }

    /**
     * Scores how well a tank matches the given pressure and capacity.
     */
    private static float scoreTank(TankSpec spec, float pressure, float capacity) {
        // The capacity term is 600 minus the absolute distance to getGasVolume. EU-12L has 12 *
        // 203.9 = 2446.8, so a capacity of 2400 scores 553.2; with 200 as the pressure, the term
        // below adds 191.2, for about 744.4.
        float diff = Math.abs(capacity - spec.getGasVolume());
        float score = 600 - diff;

        diff = spec.workingPressure - pressure;
        if (diff < 0) {
            // A tank rated below the requested pressure loses quadratically: 185.6 against 200
            // gives diff -14.4 and 400 - 3317.8, so such tanks score far below any rated at or
            // above the request.
            score += 400 + (-16 * diff * diff);
        } else {
            // A tank rated at or above the request loses only logarithmically: 203.9 against 200
            // gives diff 3.9 and about 400 - 208.8 = 191.2.
            score += 400 - (131.4f * (float) Math.log(1 + diff));
        }

        return score;
    }

    public static TankSpec selectBest(float pressure, float capacity) {
        // The list puts EU tanks first, and only a strictly higher score replaces the leader, so
        // on a tie the earlier entry in that order is returned. The list always has 40 entries, so
        // null is never returned here.
        TankSpec[] tanks = getAllTanks();
        TankSpec bestTank = null;
        if (tanks.length > 0) {
            bestTank = tanks[0];
            float bestScore = scoreTank(bestTank, pressure, capacity);
            for (int i = 1; i < tanks.length; i++) {
                TankSpec tank = tanks[i];
                float score = scoreTank(tank, pressure, capacity);
                if (score > bestScore) {
                    bestScore = score;
                    bestTank = tank;
                }
            }
        }
        return bestTank;
    }

    /**
     * @return The tank specification associated with a type.
     * @param type Type of tank.
     */
    public static TankSpec forType(TankType type) {
        TankSpec spec = null;
        // Each call allocates a new TankSpec, so results should be compared by type or name, not
        // by reference; Undefined matches no case and yields null.
        switch (type) {
            case AL13:
                spec = new TankSpec("Al 13", 210.9f, 1.8f, type);
                break;
            case AL30:
                spec = new TankSpec("Al 30", 210.9f, 4.16f, type);
                break;
            case AL40:
                spec = new TankSpec("Al 40", 210.9f, 5.55f, type);
                break;
            case AL53:
                spec = new TankSpec("Al 53", 210.9f, 7.35f, type);
                break;
            case AL63:
                spec = new TankSpec("Al 63", 210.9f, 8.74f, type);
                break;
            case AL80:
                spec = new TankSpec("Al 80", 210.9f, 10.74f, type);
                break;
            case LP77:
                spec = new TankSpec("LP 77", 185.6f, 12.14f, type);
                break;
            case LP85:
                spec = new TankSpec("LP 85", 185.6f, 13.0f, type);
                break;
            case LP95:
                spec = new TankSpec("LP 95", 185.6f, 14.66f, type);
                break;
            case LP104:
                spec = new TankSpec("LP 104", 185.6f, 16.4f, type);
                break;
            case LP108:
                spec = new TankSpec("LP 108", 185.6f, 17.12f, type);
                break;
            case LP120:
                spec = new TankSpec("LP 120", 185.6f, 18.93f, type);
                break;
            case HP80:
                spec = new TankSpec("HP 80", 242.0f, 9.682f, type);
                break;
            case HP100:
                spec = new TankSpec("HP 100", 242.0f, 12.09f, type);
                break;
            case HP120:
                spec = new TankSpec("HP 120", 242.0f, 14.51f, type);
                break;
            case HP130:
                spec = new TankSpec("HP 130", 242.0f, 15.72f, type);
                break;
            case DoubleAL40:
                // Double specs keep the single working pressure and twice the water volume, for
                // example 5.55 becomes 11.1; in the HP 80 case the doubled value is rounded, 9.682
                // becoming 19.36.
                spec = new TankSpec("Double Al 40", 210.9f, 11.1f, type);
                break;
            case DoubleAL80:
                spec = new TankSpec("Double Al 80", 210.9f, 21.48f, type);
                break;
            case DoubleLP77:
                spec = new TankSpec("Double LP 77", 185.6f, 24.28f, type);
                break;
            case DoubleLP85:
                spec = new TankSpec("Double LP 85", 185.6f, 26.0f, type);
                break;
            case DoubleLP95:
                spec = new TankSpec("Double LP 95", 185.6f, 29.32f, type);
                break;
            case DoubleLP104:
                spec = new TankSpec("Double LP 104", 185.6f, 32.8f, type);
                break;
            case DoubleLP108:
                spec = new TankSpec("Double LP 108", 185.6f, 34.24f, type);
                break;
            case DoubleLP120:
                spec = new TankSpec("Double LP 120", 185.6f, 37.86f, type);
                break;
            case DoubleHP80:
                spec = new TankSpec("Double HP 80", 242.0f, 19.36f, type);
                break;
            case DoubleHP100:
                spec = new TankSpec("Double HP 100", 242.0f, 24.18f, type);
                break;
            case DoubleHP120:
                spec = new TankSpec("Double HP 120", 242.0f, 29.02f, type);
                break;
            case DoubleHP130:
                spec = new TankSpec("Double HP 130", 242.0f, 31.44f, type);
                break;
            case EU7:
                spec = new TankSpec("EU-7L", 203.9f, 7.0f, type);
                break;
            case EU10:
                spec = new TankSpec("EU-10L", 203.9f, 10.0f, type);
                break;
            case EU12:
                spec = new TankSpec("EU-12L", 203.9f, 12.0f, type);
                break;
            case EU14:
                spec = new TankSpec("EU-14L", 203.9f, 14.0f, type);
                break;
            case EU15:
                spec = new TankSpec("EU-15L", 203.9f, 15.0f, type);
                break;
            case EU18:
                spec = new TankSpec("EU-18L", 203.9f, 18.0f, type);
                break;
            case EU20:
                spec = new TankSpec("EU-20L", 203.9f, 20.0f, type);
                break;
            case DoubleEU7:
                spec = new TankSpec("Double EU-7L", 203.9f, 14.0f, type);
                break;
            case DoubleEU10:
                spec = new TankSpec("Double EU-10L", 203.9f, 20.0f, type);
                break;
            case DoubleEU12:
                spec = new TankSpec("Double EU-12L", 203.9f, 24.0f, type);
                break;
            case DoubleEU14:
                spec = new TankSpec("Double EU-14L", 203.9f, 28.0f, type);
                break;
            case DoubleEU15:
                spec = new TankSpec("Double EU-15L", 203.9f, 30.0f, type);
                break;
            case DoubleEU18:
                spec = new TankSpec("Double EU-18L", 203.9f, 36.0f, type);
                break;
            case DoubleEU20:
                spec = new TankSpec("Double EU-20L", 203.9f, 40.0f, type);
                break;
            case ClosedCircuit:
                // Zero pressure and volume give a gas volume of 0.
                spec = new TankSpec("CCR", 0, 0, type);
                break;
        }

        return spec;
    }

    public static TankSpec[] getEuTanks() {
        // Fourteen EU specs, singles then doubles, with volume increasing within each group.
        TankSpec[] tanks = new TankSpec[]{
            forType(TankType.EU7),
            forType(TankType.EU10),
            forType(TankType.EU12),
            forType(TankType.EU14),
            forType(TankType.EU15),
            forType(TankType.EU18),
            forType(TankType.EU20),
            forType(TankType.DoubleEU7),
            forType(TankType.DoubleEU10),
            forType(TankType.DoubleEU12),
            forType(TankType.DoubleEU14),
            forType(TankType.DoubleEU15),
            forType(TankType.DoubleEU18),
            forType(TankType.DoubleEU20)
        };
        return tanks;
    }

    public static TankSpec[] getStandardTanks() {
        // 26 specs. AL13, DoubleHP130 and ClosedCircuit, although built by forType, appear neither
        // here nor in the EU list, so getAllTanks, selectBest and name lookups never return them.
        TankSpec[] tanks = new TankSpec[]{
            forType(TankType.AL30),
            forType(TankType.AL40),
            forType(TankType.AL53),
            forType(TankType.AL63),
            forType(TankType.AL80),
            forType(TankType.LP77),
            forType(TankType.LP85),
            forType(TankType.LP95),
            forType(TankType.LP104),
            forType(TankType.LP108),
            forType(TankType.LP120),
            forType(TankType.HP80),
            forType(TankType.HP100),
            forType(TankType.HP120),
            forType(TankType.HP130),
            forType(TankType.DoubleAL40),
            forType(TankType.DoubleAL80),
            forType(TankType.DoubleLP77),
            forType(TankType.DoubleLP85),
            forType(TankType.DoubleLP95),
            forType(TankType.DoubleLP104),
            forType(TankType.DoubleLP108),
            forType(TankType.DoubleLP120),
            forType(TankType.DoubleHP80),
            forType(TankType.DoubleHP100),
            forType(TankType.DoubleHP120)
        };
        return tanks;
    }

    /**
     * @return a list of all tanks we know about
     */
    public static TankSpec[] getAllTanks() {
        // Delegates to the EU-first order, which decides which spec selectBest picks when scores
        // are equal.
        return getEuFirstTanks();
    }

    /**
     * @return a list of all tanks we know about, EU tanks first
     */
    public static TankSpec[] getEuFirstTanks() {
        TankSpec[] tanks1 = getEuTanks();
        TankSpec[] tanks2 = getStandardTanks();
        // Sized for both groups, 14 + 26 = 40 entries, with EU entries copied to the front and
        // standard entries after them.
        TankSpec[] combined = new TankSpec[tanks1.length + tanks2.length];
        System.arraycopy(tanks1, 0, combined, 0, tanks1.length);
        System.arraycopy(tanks2, 0, combined, tanks1.length, tanks2.length);
        return combined;
    }

    /**
     * @return a list of all tanks we know about, standard tanks first
     */
    public static TankSpec[] getStandardFirstTanks() {
        TankSpec[] tanks1 = getEuTanks();
        TankSpec[] tanks2 = getStandardTanks();
        TankSpec[] combined = new TankSpec[tanks1.length + tanks2.length];
        // Same 40 entries as getEuFirstTanks, but standard specs fill indices 0 to 25 and EU specs
        // 26 to 39.
        System.arraycopy(tanks2, 0, combined, 0, tanks2.length);
        System.arraycopy(tanks1, 0, combined, tanks2.length, tanks1.length);
        return combined;
    }

    /**
     * @return The gas volume of the tank.
     */
    public float getGasVolume() {
        // AL80 gives 10.74 * 210.9, about 2265.1; this is the value scoreTank compares with the
        // requested capacity.
        return waterVolume * workingPressure;
    }
}
