/*
 * Holds one logged dive profile: a time-ordered list of (time, depth) points with optional
 * per-point channels for position, air pressure, water temperature and heading, plus tanks, tank
 * switches, UTM waypoints and decompression settings. getSample turns the points into DiveSample
 * records and adds one surfacing sample past the last point, which getPointCount counts.
 * interpolate blends two samples. getAverageDepthBetween integrates depth over time by trapezoids
 * and feeds calculateSac, which writes per-tank ratios into each tank's extraValue and may remove
 * switches that name a missing tank. writeFields and readFields store and restore the same keys
 * and nested tank, point, switch and waypoint elements through the serialize archive.
 */
package com.galrelin.common.divelog.log;

import android.graphics.PointF;

import com.galrelin.common.serialize.Holder;
import com.galrelin.common.serialize.PropertyStore;
import com.galrelin.common.serialize.SerialArchive;
import com.galrelin.common.serialize.Serializable;
import com.galrelin.common.serialize.SerializeException;
import com.galrelin.common.simulation.tank.PressureStep;
import com.galrelin.common.simulation.tank.TankInformation;
import com.galrelin.common.util.StreamUtil;
import com.galrelin.common.util.UtmPoint;

import java.util.ArrayList;
import java.util.List;

public class DiveLogProfile extends Serializable {

	/**
	 * Flat record of one profile instant; tank is its only reference field, and interpolate does
	 * not blend it.
	 */
	public static class DiveSample {
		public float depth;
		public float time;
		public float positionX;
		public float positionY;
		public float waterTemperature;
		public float airPressure;
		public float heading;
		public TankInformation tank;

		/**
		 * alpha weights s1 and 1 - alpha weights s2, so alpha 1 returns s1's values and alpha 0
		 * returns s2's; the result's tank stays null.
		 */
		public static DiveSample interpolate(DiveSample s1, DiveSample s2,
				float alpha) {
			DiveSample result = new DiveSample();
			result.depth = alpha * s1.depth + (1.0f - alpha) * s2.depth;
			result.time = alpha * s1.time + (1.0f - alpha) * s2.time;
			result.positionX = alpha * s1.positionX + (1.0f - alpha)
					* s2.positionX;
			result.positionY = alpha * s1.positionY + (1.0f - alpha)
					* s2.positionY;
			result.waterTemperature = alpha * s1.waterTemperature + (1.0f - alpha)
					* s2.waterTemperature;
			result.airPressure = alpha * s1.airPressure + (1.0f - alpha)
					* s2.airPressure;
			// Headings 180 degrees or more apart are closer the other way round, across north.
			if (Math.abs(s1.heading - s2.heading) < 180.0f)
				result.heading = alpha * s1.heading + (1.0f - alpha) * s2.heading;
			else {
				// Headings wrap around at 360 degrees
				float h1 = s1.heading, h2 = s2.heading;
				// The lower heading is lifted by 360 before blending; e.g. 350 and 10 at alpha 0.5
				// become 350 and 370, giving 360 % 360 = 0 instead of 180.
				if (h1 < h2)
					h1 += 360.0f;
				else
					h2 += 360.0f;
				result.heading = (alpha * h1 + (1.0f - alpha) * h2) % 360.0f;
			}
			return result;
		}
	};

	private int number;
	private String diveId;
	private float depth;
	private float time;
	private float surfaceInterval;
	/**
	 * Whole-dive SAC set by calculateSac or readFields; writeFields stores it only when positive.
	 */
	private float sac = 0.0f;
	/**
	 * Each PressureStep's pressure holds the switch time and its stepIndex the tank index; null
	 * until readFields finds a switch element, and calculateSac removes entries whose index is
	 * outside tanks.
	 */
	private List<PressureStep> switches;
	private // Depth points are (time, depth)
	List<PointF> points = new ArrayList<PointF>();
	/**
	 * Optional channels parallel to points by index; each is null when absent, and its has method
	 * reports it only when its size equals the point count.
	 */
	private List<PointF> positions;
	private List<Float> airPressures;
	private List<Float> waterTemperatures;
	private List<Float> headings;
	/**
	 * calculateSac takes tank 0 as the gas breathed from time 0, and getSample attaches tank 0 to
	 * every sample.
	 */
	private List<TankInformation> tanks = new ArrayList<TankInformation>();
	/**
	 * GasSupply reused as a waypoint: its volume holds the time, its gas index the event and its
	 * spec the UTM position.
	 */
	private List<GasSupply> waypoints;
	private boolean ccr;
	private boolean autoPlanSquare;

	// Decompression settings for this profile
	private float gfLow = 1.0f;
	private float gfHigh = 1.0f;
	private int sgSet;
	private int conservativism = 1;

	private boolean autoPlanAsc;

	/**
	 * Time-weighted mean depth from time1 to time2, taking the profile as straight lines from an
	 * implied surface start at (0, 0) through the points and back to the surface at the dive's
	 * total time. E.g. points (10, 20) and (20, 20) with time 30, over 0 to 30, give trapezoid
	 * areas 100 + 200 + 100 = 400 over 30, about 13.3.
	 */
	public float getAverageDepthBetween(float time1, float time2) {
		float totalDepth = 0.0f, totalTime = 0.0f;
		PointF last;
		int i;
		// Find the first point after time1 and replace last with the interpolated profile point at
		// time1; if no point is later, last ends as the final point.
		for (last = new PointF(0.0f, 0.0f), i = 0; i < points.size(); ++i) {
			if (points.get(i).x > time1) {
				float alpha = (time1 - last.x)
						/ (points.get(i).x - last.x);
				last = new PointF((1.0f - alpha) * last.x + points.get(i).x
						* alpha, (1.0f - alpha) * last.y + points.get(i).y
						* alpha);
				break;
			}
			last = points.get(i);
		}
		PointF next;
		// Continue from that point, summing trapezoid areas (dt times mean depth) until a point
		// passes time2, where next becomes the interpolated point at time2.
		for (next = new PointF(0.0f, 0.0f); i < points.size(); ++i) {
			if (points.get(i).x > time2) {
				float alpha = ((float) time2 - last.x)
						/ (float) (points.get(i).x - last.x);
				next = new PointF((1.0f - alpha) * last.x
						+ alpha * (float) points.get(i).x, (1.0f - alpha)
						* last.y + alpha * (float) points.get(i).y);
				break;
			}
			float dt = points.get(i).x
					- (float) last.x;
			totalDepth += dt
					* (points.get(i).y + last.y) / 2.0f;
			totalTime += dt;
			last = points.get(i);
		}
		// next still at (0, 0) means no point passed time2, so the closing segment runs to the
		// surface at the dive's total time instead.
		if (next.x == 0.0f && next.y == 0.0f) {
			next = new PointF(time, 0.0f);
		}
		float dt = next.x
				- (float) last.x;
		totalDepth += dt
				* (next.y + last.y) / 2.0f;
		totalTime += dt;
		// A span of zero length returns 0 instead of dividing by zero.
		return totalTime > 0.0f ? totalDepth / totalTime : 0.0f;
	}

	/**
	 * Indexes 0 to size - 1 map to stored points, and each optional channel is copied only where
	 * its list reaches that index. An index at or past the end gives the last sample at depth 0
	 * and the dive's total time, the surfacing sample that getPointCount counts. A negative index
	 * gives sample 0 moved to depth 0 and time 0.
	 */
	public DiveSample getSample(int index) {
		DiveSample result;
		if (index >= 0 && points != null) {
			if (points.size() <= index) {
				// With no points, the surfacing sample is blank apart from its time.
				if (points.size() > 0)
					result = getSample(points.size() - 1);
				else
					result = new DiveSample();
				result.depth = 0.0f;
				result.time = this.time;
			} else {
				result = new DiveSample();
				result.depth = points.get(index).y;
				result.time = points.get(index).x;
				if (positions != null && positions.size() > index) {
					result.positionX = positions.get(index).x;
					result.positionY = positions.get(index).y;
				}
				if (airPressures != null && airPressures.size() > index)
					result.airPressure = airPressures.get(index);
				if (waterTemperatures != null && waterTemperatures.size() > index)
					result.waterTemperature = waterTemperatures.get(index);
				if (headings != null && headings.size() > index)
					result.heading = headings.get(index);
				// Every sample carries the first tank, whatever the switches say.
				if (tanks != null && tanks.size() > 0)
					result.tank = tanks.get(0);

			}
		} else {
			result = getSample(0);
			result.depth = 0.0f;
			result.time = 0.0f;
		}
		return result;
	}

	public void setTime(float time) {
		this.time = time;
	}

	// Calculate the SAC rate for the entire dive and for each tank.

	public void calculateSac(DiveSite site) {
		float totalLiters = 0.0f;
		// Depth times water density, plus the site's elevation pressure, gives the ambient
		// pressure the rates are divided by.
		float depthDivisor = 1.0f / site.getWaterDensity();
		float diveElevation = site.getPressureAtElevation();
		for (int tankIndex = 0; tankIndex < tanks.size(); ++tankIndex) {
			TankInformation tank = tanks.get(tankIndex);
			if (tank.startPressure != 0.0f) {
				float tankLiters = tank.getStartGasLitres()
						- tank.getEndGasLitres();
				totalLiters += tankLiters;
				float depthSum = 0.0f, timeSum = 0.0f;
				// Only the first tank counts as in use from time 0; the others start inactive,
				// marked by stepIndex -1, until a switch names them.
				PressureStep lastSwitch = (tank == tanks.get(0) ? new PressureStep(
						0.0f, 0) : new PressureStep(-1.0f, -1));
				if (switches != null) {
					for (int switchIndex = 0; switchIndex < switches.size(); ++switchIndex) {
						PressureStep nextSwitch = switches.get(switchIndex);
						// While the tank is in use, the span up to this switch is folded into
						// depthSum as a running time-weighted mean; e.g. mean 10 over 60 and then
						// mean 20 over 30 gives (20*30 + 10*60)/90 = 13.3. Any switch ends the
						// span.
						if (lastSwitch.stepIndex != -1) {
							float dt = nextSwitch.pressure - lastSwitch.pressure;
							if (timeSum + dt > 0.0f)
								depthSum = (getAverageDepthBetween(
									lastSwitch.pressure, nextSwitch.pressure)
									* dt + depthSum * timeSum)
									/ (timeSum + dt);
							lastSwitch = new PressureStep(-1.0f, -1);
							timeSum += dt;
						}
						// A switch naming a tank index outside the list is removed from switches
						// itself, and the index steps back so the following entry is not skipped.
						if (tanks.size() > nextSwitch.stepIndex
								&& nextSwitch.stepIndex >= 0) {
							if (tank == tanks.get(nextSwitch.stepIndex))
								lastSwitch = nextSwitch;
						} else {
							switches.remove(switchIndex--);
						}
					}
				}
				// A tank still in use after the last switch is credited up to the dive's end time.
				if (lastSwitch.stepIndex != -1) {
					float dt = this.time - lastSwitch.pressure;
					depthSum = (getAverageDepthBetween(lastSwitch.pressure,
							this.time)
							* dt + depthSum * timeSum)
							/ (timeSum + dt);
					timeSum += dt;
				}
				// The time base is divided by 60 before it is used in the rate.
				timeSum /= 60.0f;
				float sac = (tankLiters / timeSum) // SAC rate absolute
						// atmospheres
						/ (depthSum / depthDivisor + diveElevation);
				sac *= 1.03321f;
				tank.extraValue = sac;
			}
		}

		// The whole-dive rate uses total litres over the full dive time and the mean depth from 0
		// to time; a mean depth of 0 gives a rate of 0.
		float avgDepth = getAverageDepth();
		if (avgDepth > 0.0f)
			sac = (totalLiters / (time / 60.0f))
					/ (avgDepth / depthDivisor + diveElevation)
					* 1.03321f;
		else
			sac = 0.0f;

		// extraValue ends as a ratio: 1 for a single tank or when the dive SAC is 0, otherwise the
		// tank's SAC over the dive's. Tanks skipped above for zero start pressure keep their old
		// extraValue and are divided too.
		if (tanks.size() == 1) {
			tanks.get(0).extraValue = 1.0f;
		} else if (tanks.size() > 1) {
			for (TankInformation tank : tanks) {
				if (sac == 0.0f)
					tank.extraValue = 1.0f;
				else
					tank.extraValue /= sac;
			}
		}
	}

	public float getAverageDepth() {
		return getAverageDepthBetween(0.0f, time);
	}

	/**
	 * Writes the scalars first, then one element per tank, point, switch and waypoint, under the
	 * key names that readFields expects.
	 */
	@Override
	public void writeFields(SerialArchive ar) throws SerializeException {
		ar.writeOptionalFloat("depth", depth);
		ar.writeOptionalFloat("time", time);
		ar.writeOptionalFloat("surf_int", surfaceInterval);
		// Empty ids and non-positive SAC values are left out.
		if (!StreamUtil.isEmpty(diveId))
			ar.writeOptionalString("id", diveId);
		ar.writeOptionalInt("number", number);
		ar.writeOptionalBoolean("ccr", ccr);
		if (sac > 0.0f)
			ar.writeOptionalFloat("sac", sac);

		ar.writeOptionalBoolean("autoPlanAsc", autoPlanAsc);
		ar.writeOptionalBoolean("autoPlanSquare", autoPlanSquare);
		// decoSettings is written only when a value differs from the defaults gfLow 1, gfHigh 1
		// and conservativism 1; sgSet is written only for conservativism 3.
		if (gfLow < 1.0f || gfHigh < 1.0f || conservativism != 1) {
			ar.startElement("decoSettings");
			ar.writeOptionalFloat("gfLow", gfLow);
			ar.writeOptionalFloat("gfHigh", gfHigh);
			ar.writeOptionalInt("conservativism", conservativism);
			if (conservativism == 3) {
				ar.writeOptionalInt("sgSet", sgSet);
				if (sgSet != 0)
					;
			}
			ar.endElement();
		}

		int tankNumber = 0;
		for (TankInformation tank : tanks) {
			ar.startElement("tank");
			// local true tells readFields to use tank.readFields rather than readLegacyFields, and
			// number is the list position used to restore the order.
			ar.writeOptionalBoolean("local", true);
			ar.writeOptionalInt("number", tankNumber);
			tank.writeFields(ar);
			ar.endElement();
			++tankNumber;
		}
		int pointCount = points.size();
		for (int i = 0; i < pointCount; ++i) {
			ar.startElement("point");
			ar.writeOptionalFloat("time", points.get(i).x);
			ar.writeOptionalFloat("depth", points.get(i).y);
			// Each channel is written for a point only where its list reaches that index.
			if (positions != null && i < positions.size()) {
				ar.writeOptionalFloat("x", positions.get(i).x);
				ar.writeOptionalFloat("y", positions.get(i).y);
			}
			if (airPressures != null && i < airPressures.size())
				ar.writeOptionalFloat("air_pressure", airPressures.get(i));
			if (waterTemperatures != null && i < waterTemperatures.size())
				ar.writeOptionalFloat("water_temperature",
						waterTemperatures.get(i));
			if (headings != null && i < headings.size())
				ar.writeOptionalFloat("heading", headings.get(i));
			ar.endElement();
		}
		if (switches != null) {
			for (PressureStep pi : switches) {
				ar.startElement("switch");
				ar.writeOptionalInt("tank_index", pi.getStepNumber());
				ar.writeOptionalFloat("time", pi.pressure);
				ar.endElement();
			}
		}
		if (waypoints != null) {
			for (GasSupply supply : waypoints) {
				ar.startElement("waypoint");
				ar.writeOptionalFloat("time", supply.getVolume());
				ar.writeOptionalInt("event", supply.getGasIndex());
				// The UTM spec is split into easting, northing, zone and hemisphere so that
				// readFields can rebuild it.
				ar.writeOptionalDouble("easting", supply.getSpec().getEasting());
				ar.writeOptionalDouble("northing", supply.getSpec().getNorthing());
				ar.writeOptionalInt("zone", supply.getSpec().getZone());
				ar.writeOptionalBoolean("is_north", supply.getSpec().isNorth());
				ar.endElement();
			}
		}
	}

	public void addTank(TankInformation tank) {
		tanks.add(tank);
	}

	public void setDiveId(String id) {
		this.diveId = id;
	}

	/**
	 * Null becomes an empty list, keeping points non-null for the other methods; a given list is
	 * kept itself, not copied.
	 */
	public void setPoints(List<PointF> points) {
		if (points != null) {
			this.points = points;
		} else {
			this.points = new ArrayList<PointF>();
		}
	}

	/**
	 * Restores what writeFields stores. When decoSettings is absent, gfLow, gfHigh and
	 * conservativism keep their current values. Always returns true.
	 */
	@Override
	public boolean readFields(PropertyStore ps) {
		Holder<String> stringHolder = new Holder<String>();
		Holder<Float> floatHolder = new Holder<Float>();
		Holder<Integer> intHolder = new Holder<Integer>();
		Holder<Boolean> boolHolder = new Holder<Boolean>();
		Holder<Double> doubleHolder = new Holder<Double>();

		ps.readOptionalFloat("depth", floatHolder);
		setDepth(floatHolder.getValue());
		ps.readOptionalFloat("time", floatHolder);
		setTime(floatHolder.getValue());
		ps.readOptionalFloat("surf_int", floatHolder);
		setSurfaceInterval(floatHolder.getValue());
		ps.readOptionalString("id", stringHolder);
		setDiveId(stringHolder.getValue());
		ps.readOptionalInt("number", intHolder);
		setNumber(intHolder.getValue());
		// ccr is read as text and is true only when that text is exactly "1".
		if (ps.readOptionalString("ccr", stringHolder))
            setCcr(stringHolder.getValue().equals("1"));
		if (ps.readOptionalFloat("sac", floatHolder))
			setSac(floatHolder.getValue());

		// A missing autoPlan flag resets to false rather than keeping the old value.
		if (ps.readOptionalBoolean("autoPlanAsc", boolHolder))
			setAutoPlanAsc(boolHolder.getValue());
		else
			setAutoPlanAsc(false);

		if (ps.readOptionalBoolean("autoPlanSquare", boolHolder))
			setAutoPlanSquare(boolHolder.getValue());
		else
			setAutoPlanSquare(false);

		if (ps.startElement("decoSettings")) {
			if (ps.readOptionalFloat("gfLow", floatHolder))
				setGfLow(floatHolder.getValue());
			else
				setGfLow(1.0f);
			if (ps.readOptionalFloat("gfHigh", floatHolder))
				setGfHigh(floatHolder.getValue());
			else
				setGfHigh(1.0f);

			ps.readOptionalInt("conservativism", intHolder);
			conservativism = intHolder.getValue();

			// sgSet is read only under conservativism 3, and only a nonzero value replaces the
			// current one.
			if (conservativism == 3) {
				ps.readOptionalInt("sgSet", intHolder);
				if (intHolder.getValue() != 0)
					setSgSet(intHolder.getValue());
			}
			ps.endElement();
		}

		// Tanks are first gathered in read order, together with their stored numbers, and then
		// reordered.
		Object key = ps.nextElement(null, "tank");
		List<Integer> tankEncodings = new ArrayList<Integer>();
		List<TankInformation> tanks = new ArrayList<TankInformation>();
		while (key != null) {
			TankInformation tank = new TankInformation();
			ps.readOptionalInt("number", intHolder);
			tankEncodings.add(intHolder.getValue());
			ps.readOptionalBoolean("local", boolHolder);
			if (boolHolder.getValue()) {
				tank.readFields(ps);
			} else {
				tank.readLegacyFields(ps);
			}
			tanks.add(tank);
			key = ps.nextElement(key, "tank");
		}
		// A log without tanks gets one default tank with o2Fraction 0.21, so tank 0 exists
		// afterwards.
		if (tanks.size() == 0) {
			this.tanks = new ArrayList<TankInformation>();
			this.tanks.add(new TankInformation());
			this.tanks.get(0).o2Fraction = 0.21f;
		} else {
			// Order the tanks by their stored numbers
			List<TankInformation> ntanks = new ArrayList<TankInformation>();
			// Numbers start at 0, or at 1 when no tank has number 0. Slot i-base takes the tank
			// whose stored number is i. If no tank has that number, the tank read at position
			// i-base fills the slot.
			int base = tankEncodings.contains(0) ? 0 : 1;
			// E.g. numbers [2, 0, 1] give base 0 and the order tanks[1], tanks[2], tanks[0].
			// Numbers [1, 3] give base 1: slot 0 takes the tank numbered 1, and slot 1, with no
			// tank numbered 2, takes tanks[1]. With repeated numbers the first match wins.
			for (int i = base; i < tankEncodings.size() + base; ++i) {
				int ni = 0;
				for (ni = 0; ni < tankEncodings.size()
						&& tankEncodings.get(ni) != i; ++ni)
					;
				if (ni == tankEncodings.size())
					ntanks.add(tanks.get(i - base));
				else
					ntanks.add(tanks.get(ni));
			}
			this.tanks = ntanks;
		}

		// points and positions start empty for this read.
		points = new ArrayList<PointF>();
		positions = null;
		key = ps.nextElement(null, "point");
		boolean first = true;
		while (key != null) {
			ps.readOptionalFloat("time", floatHolder);
			float time = floatHolder.getValue();
			ps.readOptionalFloat("depth", floatHolder);
			float depth = floatHolder.getValue();
			PointF pt = new PointF(time, depth);
			// A point at exactly time 0 and depth 0 is dropped, because getAverageDepthBetween
			// already starts from (0, 0) on its own.
			if (time == 0.0f && depth == 0.0f) {
				key = ps.nextElement(key, "point");
				continue;
			}
			points.add(pt);
			// The first kept point decides which channels exist. Each list is created only if that
			// point has its key, and positions needs both x and y. After that, one value is read
			// for every later point.
			if (first) {
				if (ps.readOptionalString("x", stringHolder))
                    if (ps.readOptionalString("y", stringHolder))
                        positions = new ArrayList<PointF>();
                if (ps.readOptionalString("air_pressure", stringHolder))
                    airPressures = new ArrayList<Float>();
                if (ps.readOptionalString("water_temperature", stringHolder))
                    waterTemperatures = new ArrayList<Float>();
                if (ps.readOptionalString("heading", stringHolder))
                    headings = new ArrayList<Float>();
				first = false;
			}
			if (positions != null) {
				ps.readOptionalFloat("x", floatHolder);
				float x = floatHolder.getValue();
				ps.readOptionalFloat("y", floatHolder);
				PointF np = new PointF(x, floatHolder.getValue());
				positions.add(np);
			}
			if (airPressures != null) {
				ps.readOptionalFloat("air_pressure", floatHolder);
				airPressures.add(floatHolder.getValue());
			}
			if (waterTemperatures != null) {
				ps.readOptionalFloat("water_temperature", floatHolder);
				waterTemperatures.add(floatHolder.getValue());
			}
			if (headings != null) {
				ps.readOptionalFloat("heading", floatHolder);
				headings.add(floatHolder.getValue());
			}
			key = ps.nextElement(key, "point");
		}

		// The switches list is replaced only when at least one switch element exists.
		key = ps.nextElement(null, "switch");
		if (key != null)
			switches = new ArrayList<PressureStep>();
		while (key != null) {
			PressureStep step = new PressureStep();
			ps.readOptionalInt("tank_index", intHolder);
			ps.readOptionalFloat("time", floatHolder);
			// setFromNumber takes the time and tank index, the pair that writeFields stored from
			// pressure and getStepNumber.
			step.setFromNumber(floatHolder.getValue(), intHolder.getValue());
			switches.add(step);
			key = ps.nextElement(key, "switch");
		}

		key = ps.nextElement(null, "waypoint");
		if (key != null)
			waypoints = new ArrayList<GasSupply>();
		while (key != null) {
			ps.readOptionalFloat("time", floatHolder);
			float time = floatHolder.getValue();
			ps.readOptionalInt("event", intHolder);
			int event = intHolder.getValue();
			ps.readOptionalDouble("easting", doubleHolder);
			double easting = doubleHolder.getValue();
			ps.readOptionalDouble("northing", doubleHolder);
			double northing = doubleHolder.getValue();
			ps.readOptionalInt("zone", intHolder);
			int zone = intHolder.getValue();
			ps.readOptionalBoolean("is_north", boolHolder);
			boolean north = boolHolder.getValue();
			// UtmPoint takes northing before easting.
			GasSupply waypoint = new GasSupply(time, event, new UtmPoint(
					northing, easting, zone, north));
			waypoints.add(waypoint);
			key = ps.nextElement(key, "waypoint");
		}

		return true;
	}

	/**
	 * Returns null when there is no list or the number is out of range.
	 */
	public GasSupply getWaypoint(int waypointNumber) {
		if (waypoints == null || waypointNumber < 0
				|| waypointNumber >= waypoints.size()) {
			return null;
		} else {
			return waypoints.get(waypointNumber);
		}
	}

	public void setDepth(float depth) {
		this.depth = depth;
	}

	/**
	 * Stores the caller's list itself, or null to drop the channel.
	 */
	public void setWaterTemperatures(List<Float> temperatures) {
		if (temperatures != null)
			this.waterTemperatures = temperatures;
		else
			this.waterTemperatures = null;
	}

	public void setAutoPlanAsc(boolean autoPlanAsc) {
		this.autoPlanAsc = autoPlanAsc;
	}

	public boolean hasDiveId() {
		return !StreamUtil.isEmpty(diveId);
	}

	public void setSurfaceInterval(float surfaceInterval) {
		this.surfaceInterval = surfaceInterval;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public void setWaypoints(List<GasSupply> waypoints) {
		if (waypoints != null)
			this.waypoints = waypoints;
		else
			this.waypoints = null;
	}

	public void setAutoPlanSquare(boolean autoPlanSquare) {
		this.autoPlanSquare = autoPlanSquare;
	}

	/**
	 * True only when there is one temperature per depth point.
	 */
	public boolean hasWaterTemperatures() {
		return waterTemperatures != null
				&& waterTemperatures.size() == points.size();
	}

	/**
	 * Returns null for a number outside the tank list.
	 */
	public TankInformation getTank(int tankNumber) {
		if (tankNumber < 0 || tankNumber >= tanks.size())
			return null;
		return tanks.get(tankNumber);
	}

	public void setGfLow(float gfLow) {
		this.gfLow = gfLow;
	}

	public void setAirPressures(List<Float> pressures) {
		if (pressures != null)
			this.airPressures = pressures;
		else
			this.airPressures = null;
	}

	public boolean hasHeadings() {
		return headings != null && headings.size() == points.size();
	}

	public void setGfHigh(float gfHigh) {
		this.gfHigh = gfHigh;
	}

	public void setSgSet(int sgSet) {
		this.sgSet = sgSet;
	}

	public boolean hasAirPressures() {
		return airPressures != null && airPressures.size() == points.size();
	}

	public void setSac(float sac) {
		this.sac = sac;
	}

	public void setConservativism(int conservativism) {
		this.conservativism = conservativism;
	}

	public boolean hasPositions() {
		return positions != null && positions.size() == points.size();
	}

	public boolean hasWaypoints() {
		return waypoints != null && waypoints.size() > 0;
	}

	/**
	 * One more than the number of points, to cover the surfacing sample that getSample builds past
	 * the last point; 1 when points is null.
	 */
	public int getPointCount() {
		return points != null ? points.size() + 1 : 1;
	}

	public int getWaypointCount() {
		return (waypoints != null ? waypoints.size() : 0);
	}

	public float getTime() {
		return time;
	}

	public float getDepth() {
		return depth;
	}

	public float getSurfaceInterval() {
		return surfaceInterval;
	}

	public String getDiveId() {
		return diveId;
	}

	public int getNumber() {
		return number;
	}

	public float getGfLow() {
		return gfLow;
	}

	public float getGfHigh() {
		return gfHigh;
	}

	public boolean isCcr() {
		return ccr;
	}

	public boolean isAutoPlanSquare() {
		return autoPlanSquare;
	}

	public float getSac() {
		return sac;
	}

	public int getTankCount() {
		return tanks.size();
	}

	/**
	 * Leaves the list empty, so getSample then gives each sample a null tank.
	 */
	public void clearTanks() {
		tanks.clear();
	}

	/**
	 * Returns a new array copied from switches, or null when there are none.
	 */
	public PressureStep[] getSwitches() {
		PressureStep[] switches = null;
		if (this.switches != null && this.switches.size() > 0) {
			switches = new PressureStep[this.switches.size()];
			this.switches.toArray(switches);
		}
		return switches;
	}

	public int getSgSet() {
		return sgSet;
	}

	public int getConservativism() {
		return conservativism;
	}

	public void setCcr(boolean ccr) {
		this.ccr = ccr;
	}
}
