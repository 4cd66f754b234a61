/*
 * Computes a diver's pressure group by moving one exponential tissue toward the nitrogen pressure
 * at depth, then mapping its tension onto equal bands. Every nextPressureGroup overload leads to
 * the three-argument one, the only place the tension changes. The model holds no dive state, so
 * callers chain the returned groups themselves. One shared instance lives in a static field.
 */
package com.galrelin.common.simulation;

/**
 * Recreational pressure-group model. One tissue, taken from a row of the DiveTables, holds the
 * residual nitrogen of a diver breathing air. Its tension above surface saturation is cut into
 * the groups A to Z, where Z is the surfacing limit of that tissue.
 */
public class DiveModel
{
	/** Letter groups, from no residual nitrogen up to the tissue's limit. */
	public enum PressureGroup
	{
		Desaturated,
		A, B, C, D, E, F, G, H, I, J, K, L, M,
		N, O, P, Q, R, S, T, U, V, W, X, Y, Z;

		public static int toValue(PressureGroup group)
		{
			return group.ordinal();
		}

		/**
		 * Values below 0 give Desaturated, values above Z's give Z.
		 */
		public static PressureGroup fromValue(int value)
		{
			PressureGroup[] groups = values();
			// For example, -2 gives Desaturated and 40 gives Z.
			return groups[Math.max(0, Math.min(value, groups.length - 1))];
		}
	}

	/** Set by SimulationManager.initialize. */
	static DiveModel instance;

	private static final float NITROGEN_FRACTION = 0.79f;
	private static final float WATER_VAPOUR = 0.0627f;

	private final DiveSiteAttributes site;
	private final float halfTime;
	private final float surfaceTension;
	private final float groupWidth;

	/**
	 * @param tableRow a DiveTables row: half-time in minutes, then the tissue's surfacing limit
	 * @param site water and elevation the pressures are taken for
	 */
	DiveModel(float[] tableRow, DiveSiteAttributes site)
	{
		this.site = site;
		this.halfTime = tableRow[0];
		// Tension at the surface: the level of Desaturated and the base of the band scale.
		this.surfaceTension = inspired(0);
		// The range from surface tension to the limit is split into 26 equal bands, Z's ordinal,
		// so the limit is the top of Z. For example, a range of 2.6 gives bands 0.1 wide.
		this.groupWidth = (tableRow[1] - surfaceTension) / PressureGroup.Z.ordinal();
	}

	public static DiveModel getInstance()
	{
		return instance;
	}

	/**
	 * Group after a first dive of timeSec seconds at the average depth avgDepth (m).
	 */
	public PressureGroup nextPressureGroup(float avgDepth, float timeSec)
	{
		return nextPressureGroup(PressureGroup.Desaturated, avgDepth, timeSec);
	}

	/**
	 * Group after a surface interval of surfaceIntervalSec seconds.
	 */
	public PressureGroup nextPressureGroup(PressureGroup start, float surfaceIntervalSec)
	{
		return nextPressureGroup(start, 0, surfaceIntervalSec);
	}

	/**
	 * Group after timeSec seconds at the average depth avgDepth (m), starting from the start
	 * group, taken at the top of its band.
	 */
	public PressureGroup nextPressureGroup(PressureGroup start, float avgDepth, float timeSec)
	{
		float target = inspired(avgDepth);
		// For example, start group C (ordinal 3) with bands 0.1 wide begins 0.3 above surface
		// tension.
		float tension = surfaceTension + start.ordinal() * groupWidth;
		// The tension moves halfway to the target every halfTime minutes; with halfTime 60 and
		// timeSec 3600 the factor is 0.5. At depth 0 the target is the surface tension, so a
		// surface interval can only lower the group.
		tension = target + (tension - target) * (float) Math.pow(2, -timeSec / 60.0f / halfTime);

		// The small margin keeps a tension at the very top of a band in that band.
		int group = (int) Math.ceil((tension - surfaceTension) / groupWidth - 0.001f);
		return PressureGroup.fromValue(group);
	}

	/** Nitrogen pressure breathed from air at the depth. */
	private float inspired(float depth)
	{
		// The site pressure at depth, less the water vapour term, times the nitrogen fraction of
		// air.
		return NITROGEN_FRACTION * (site.pressureAt(depth) - WATER_VAPOUR);
	}
}
