/*
 * Stores a site's water type and elevation, serializes both fields, and converts depth to absolute
 * pressure. pressureAt adds the surface pressure for the elevation to depth times a density factor
 * for the water type.
 */
package com.galrelin.common.simulation;

import android.os.Parcel;

import com.galrelin.common.serialize.Holder;
import com.galrelin.common.serialize.PropertyStore;
import com.galrelin.common.serialize.SerialArchive;
import com.galrelin.common.serialize.SerializeException;
import com.galrelin.common.serialize.Serializable;

public class DiveSiteAttributes extends Serializable
{
	public enum WaterType
	{
		Salt,
		Fresh;
		/**
		 * Maps 0 to Salt and 1 to Fresh; any other value gives null.
		 */
		public static WaterType fromValue(int value)
		{
			WaterType result;
			switch (value)
			{
			case 0x00:
				result = Salt;
				break;
			case 0x01:
				result = Fresh;
				break;
			default:
				result = null;
				break;
			}
			return result;
		}
	}
	
	public DiveSiteAttributes()
	{
		this.waterType = WaterType.Salt;
	}
	
	public DiveSiteAttributes(Parcel parcel)
	{
		super(parcel);
	}
	
	@Override
	public void writeFields(SerialArchive archive) throws SerializeException
	{
		// The water type is saved as its ordinal, which fromValue reverses, so reordering the
		// constants changes how saved data is read back.
		archive.writeInt("waterType", this.waterType.ordinal());
		archive.writeFloat("elevation", this.elevation);
	}	
	
	public void setWaterType(WaterType waterType)
	{
		this.waterType = waterType;
	}
	
	@Override
	public boolean readFields(PropertyStore storage)
	{
		Holder<Float> elevation = new Holder<Float>();
		Holder<Integer> waterType = new Holder<Integer>();
		
		// Both fields are read and applied before the method returns true, whatever the reads
		// found.
		storage.readInt("waterType", waterType);
		setWaterType(WaterType.fromValue(waterType.getValue()));
		
		storage.readFloat("elevation", elevation);
		this.setElevation(elevation.getValue());
			
		return true;
	}
	
	public void setElevation(float elevation)
	{
		this.elevation = elevation;
	}
	
	public float pressureAt(float depth)
	{
		return this.getPressureAtElevation() + depth * this.getWaterDensity();
	}
	
	public float getElevation()
	{
		return this.elevation;
	}
	
	public float getWaterDensity()
	{
		float result;
		switch (this.waterType)
		{
		case Fresh:
			result = 0.09991723f;
			break;
			
		case Salt:
		// Salt and any unmatched case share the salt factor.
		default:
			result = 0.102335714f;
			break;
		}
		
		return result;
	}
	
	// Standard-atmosphere pressure at the site's elevation, converted from pascal to kgf/cm2
	public float getPressureAtElevation()
	{
		double L = -0.0065;
		double T0 = 288.15;
		float p0 = 101325.0f;
		
		// At elevation 0 this gives 101325 * 1.0197e-5, about 1.033; higher elevations give less.
		return (float) Math.pow((T0 / (this.getElevation() * L + T0)), -5.25266041202685) * p0 * 1.0197e-05f;
	}
	
	protected float elevation;
	protected WaterType waterType;
}
