/*
 * Describes a dive site: address parts, depth, rating, location and two ids, an external id stored
 * as "id" and a local id. CREATOR rebuilds it from a Parcel. writeFields with serializeFields
 * writes it, and readFields with deserializeFields reads it, including for the "site" element of
 * DiveLogUserData. Elevation is kept in the Location when there is one, and otherwise in the
 * inherited field.
 */
package com.galrelin.common.divelog.log;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.galrelin.common.serialize.Holder;
import com.galrelin.common.serialize.PropertyStore;
import com.galrelin.common.serialize.SerialArchive;
import com.galrelin.common.serialize.SerializeException;
import com.galrelin.common.simulation.DiveSiteAttributes;
import com.galrelin.common.util.StreamUtil;

public class DiveSite extends DiveSiteAttributes
{
  public static final Parcelable.Creator<DiveSite> CREATOR =
      new Parcelable.Creator<DiveSite>() {
        // A SerializeException while unparceling is printed and replaced by an empty site, so this
        // method never returns null.
        public DiveSite createFromParcel(Parcel in) {
          try {
            return new DiveSite(in);
          } catch (SerializeException ex) {
            ex.printStackTrace();
            return new DiveSite();
          }
        }

        public DiveSite[] newArray(int size) {
          return new DiveSite[size];
        }
      };

  private float   maxDepth;
  private float   rating;

  private String name;
  private String state;
  private String country;
  private String city;
  private String county;
  private String description;

  private Location  location;

  private String externalId;
  /**
   * -1 means no local id. The default constructor and readFields use it when no id is found.
   */
  private int localId;

  /**
   * Default constructor
   */
  public DiveSite()
  {
    localId = -1;
  }

  public DiveSite(Parcel source) throws SerializeException
  {
    super(source);
  }

  public int getLocalId()
  {
    return localId;
  }

  public float getMaxDepth()
  {
    return maxDepth;
  }

  public float getRating()
  {
    return rating;
  }

  public String getName()
  {
    return name;
  }

  public String getState()
  {
    return state;
  }

  public String getCountry()
  {
    return country;
  }

  public String getCity()
  {
    return city;
  }

  public String getCounty()
  {
    return county;
  }

  public String getDescription()
  {
    return description;
  }

  public String getExternalId()
  {
    return externalId;
  }

  public Location getLocation()
  {
    return location;
  }

  public void setLocalId(int id)
  {
    localId = id;
  }

  public void setMaxDepth(float depth)
  {
    maxDepth = depth;
  }

  public void setRating(float rating)
  {
    this.rating = rating;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public void setState(String state)
  {
    this.state = state;
  }

  public void setCountry(String country)
  {
    this.country = country;
  }

  public void setCity(String city)
  {
    this.city = city;
  }

  public void setCounty(String county)
  {
    this.county = county;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public void setExternalId(String id) {
    this.externalId = id;
  }

  /**
   * Writes into the Location when there is one, so getElevation reads the same value back;
   * otherwise the inherited field holds it.
   */
  @Override
  public void setElevation(float elevation)
  {
    if (location == null) {
      super.setElevation(elevation);
      return;
    }

    location.setAltitude(elevation);
  }

  @Override
  public float getElevation()
  {
    return location == null ? super.getElevation()
                            : (float)location.getAltitude();
  }

  public void setLocation(Location pos)
  {
    location = pos;
  }

  /**
   * Writes localId first, then the shared fields, which readFields reads back to match.
   */
  @Override
  public void writeFields(SerialArchive archive) throws SerializeException
  {
    archive.writeOptionalInt("localId", localId);
    serializeFields(archive);
  }

  /**
   * deserializeFields sets localId from "_id" first. The "localId" entry read here then overrides
   * it, and when that entry is missing localId becomes -1 whatever "_id" held.
   */
  @Override
  public boolean readFields(PropertyStore store)
  {
    Holder<Integer> iTmp = new Holder<Integer>();

    boolean ret = deserializeFields(store);

    if (store.readOptionalInt("localId", iTmp)) {
      localId = iTmp.getValue();
    } else {
      localId = -1;
    }

    return ret;
  }

  /**
   * With a Location, latitude, longitude and elevation are written as doubles. Without one, only
   * elevation is written, as a float from the inherited field.
   */
  public void serializeFields(SerialArchive archive) throws SerializeException
  {
    if (!StreamUtil.isEmpty(externalId))
      archive.writeOptionalString("id", externalId);

    archive.writeString("name", name);

    if (!StreamUtil.isEmpty(country)) archive.writeString("country", country);
    if (!StreamUtil.isEmpty(state)) archive.writeString("state", state);

    if (location != null) {
      archive.writeDouble("latitude", location.getLatitude());
      archive.writeDouble("longitude", location.getLongitude());
      archive.writeDouble("elevation", location.getAltitude());
    } else {
      archive.writeFloat("elevation", elevation);
    }

    if (!StreamUtil.isEmpty(county)) archive.writeString("county", county);
    if (!StreamUtil.isEmpty(city)) archive.writeString("city", city);

    archive.writeFloat("maxDepth", maxDepth);

    if (!StreamUtil.isEmpty(description))
      archive.writeString("description", description);

    archive.writeFloat("rating", rating);

    archive.writeInt("waterType", waterType.ordinal());
  }

  /**
   * Always creates a new Location, so after a read the elevation comes from it rather than from
   * the inherited field. Always returns true.
   */
  public boolean deserializeFields(PropertyStore store)
  {
    Holder<String>  sTmp  = new Holder<String>();
    Holder<Double>  dTmp  = new Holder<Double>();
    Holder<Float>   fTmp  = new Holder<Float>();
    Holder<Integer> iTmp  = new Holder<Integer>();

    store.readOptionalString("id", sTmp);
    externalId = sTmp.getValue();

    if (store.readInt("_id", iTmp)) {
      localId = iTmp.getValue();
    } else {
      localId = -1;
    }

    store.readStringInto("name", sTmp); name = sTmp.getValue();
    store.readStringInto("country", sTmp); country = sTmp.getValue();
    store.readStringInto("state", sTmp); state = sTmp.getValue();

    store.readDouble("latitude", dTmp); double latitude = dTmp.getValue();
    store.readDouble("longitude", dTmp); double longitude = dTmp.getValue();
    store.readDouble("elevation", dTmp); double altitude = dTmp.getValue();

    location = new Location("ReefLog");

    location.setLongitude(longitude);
    location.setLatitude(latitude);
    location.setAltitude(altitude);

    store.readStringInto("county", sTmp); county = sTmp.getValue();
    store.readStringInto("city", sTmp); city = sTmp.getValue();

    store.readFloat("maxDepth", fTmp); maxDepth = fTmp.getValue();

    store.readStringInto("description", sTmp); description = sTmp.getValue();
    store.readFloat("rating", fTmp); setRating(fTmp.getValue());

    // The water type is read back from the ordinal that serializeFields writes, through
    // WaterType.fromValue.
    store.readInt("waterType", iTmp); setWaterType(WaterType.fromValue(iTmp.getValue()));

    return true;
  }
}
