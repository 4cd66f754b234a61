/*
 * Holds one dive's user-entered details: conditions, gear, site, photos and free-form tag/value
 * pairs. The factory fills the gear fields from a gear set. writeFields and readFields map the
 * fields to named entries, with the site written either as a full record or as an id alone.
 * Reading also accepts older layouts: a separate date and start time, a "divePalSiteId" entry
 * instead of a site element, and a bottom time given as H:M. Enum fields are stored by ordinal and
 * decoded through fromCode.
 */
package com.galrelin.common.divelog.log;

import android.net.Uri;

import com.galrelin.common.serialize.Holder;
import com.galrelin.common.serialize.PropertyStore;
import com.galrelin.common.serialize.SerialArchive;
import com.galrelin.common.serialize.Serializable;
import com.galrelin.common.serialize.SerializeException;
import com.galrelin.common.util.DateTime;
import com.galrelin.common.util.StreamUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * User-entered data for one dive log. writeFields writes these fields into an archive, and
 * readFields reads them back from a property store.
 */
public class DiveLogUserData extends Serializable
{
  public enum SuitStyle
  {
    FullBody,
    TwoPiece,
    LongJohns,
    Shorty,
    UserDefined;

    /**
     * Codes are the ordinals that writeFields writes, so reordering the constants changes what
     * stored logs decode to. Any unknown code falls back to FullBody.
     */
    public static SuitStyle fromCode(int method) {
      switch (method) {
        case 1:
          return TwoPiece;
        case 2:
          return LongJohns;
        case 3:
          return Shorty;
        case 4:
          return UserDefined;
      }

      return FullBody;
    }
  }

  public enum ExposureType
  {
    None,
    Wetsuit,
    Drysuit;

    /**
     * Maps 1 to Wetsuit and 2 to Drysuit, matching the ordinals that writeFields writes. Every
     * other code, including 0 and negatives, gives None.
     */
    public static ExposureType fromCode(int method) {
      switch (method) {
        case 1:
          return Wetsuit;
        case 2:
          return Drysuit;
      }

      return None;
    }
  }

  private int   logType;
  private int   diveNumber;
  private int   privacy;
  private int   revisionNumber;
  /**
   * Only readFields sets this, from "has_dive_events"; writeFields does not write it.
   */
  private boolean hasDiveEvents;

  private float maxDepth;
  /**
   * Holds seconds. readFields converts an H:M string to seconds, and getDiveDateLocal adds the
   * value as seconds.
   */
  private float bottomTime;
  private float safetyStopTime;
  private float waterTemp;
  private float airTemp;
  private float waterVisibility;

  private float exposureThickness;
  /**
   * Stored exactly as given. The factory passes in the gear set weight multiplied by 1000.
   */
  private float gearWeights;

  private String bcdType;
  private String bcdBrand;
  private String exposureBrand;

  private ExposureType exposureType;
  private SuitStyle suitStyle;

  private String userName;
  private String summary;
  private String diveBuddy;
  private String report;
  private String siteId;
  /**
   * When a site is linked it takes precedence over siteId. setSiteId copies the id into the site
   * so the two stay in step.
   */
  private DiveSite site;

  /**
   * setPhotos replaces a null list with an empty one.
   */
  private List<Uri> photos = new ArrayList<Uri>();
  private DateTime          diveDate;
  /**
   * Tag/value pairs written under "extraDataTags". readFields clears the map before loading it.
   */
  private Map<String,String> extraData = new HashMap<String,String>();

  private String logId;

  /**
   * logId and siteId start as null, so writeFields skips logId and, with no site either, the site
   * element. The other strings start empty, and visibility starts at 10.
   */
  public DiveLogUserData()
  {
    logId            = null;
    userName         = "";
    diveBuddy        = "";
    report           = "";
    summary          = "";
    siteId           = null;
    exposureType   = ExposureType.None;
    suitStyle      = SuitStyle.FullBody;
    waterVisibility  = 10.0f;
    diveDate         = new DateTime();
  }

  public int getPrivacy()
  {
    return privacy;
  }

  public int getDiveNumber()
  {
    return diveNumber;
  }

  public String getDiveBuddy()
  {
    return diveBuddy;
  }

  public String getSummary()
  {
    return summary;
  }

  public String getReport()
  {
    return report;
  }

  public float getBottomTime()
  {
    return bottomTime;
  }

  public float getSafetyStopTime()
  {
    return safetyStopTime;
  }

  public float getMaxDepth()
  {
    return maxDepth;
  }

  public float getAirTemp()
  {
    return airTemp;
  }

  public float getWaterTemp()
  {
    return waterTemp;
  }

  public float getWaterVisibility()
  {
    return waterVisibility;
  }

  public int getLogType()
  {
    return logType;
  }

  public DateTime getDiveDate()
  {
    return diveDate;
  }

  /**
   * Builds a new DateTime from the dive date's calendar, then adds bottomTime truncated to whole
   * seconds. With a bottom time of 3900 the result is 65 minutes later.
   */
  public DateTime getDiveDateLocal()
  {
    DateTime result = new DateTime(diveDate.getCalendar());
    result.addToField(Calendar.SECOND, (int)bottomTime);
    return result;
  }

  public String getBcdType()
  {
    return bcdType;
  }

  public String getBcdBrand()
  {
    return bcdBrand;
  }

  public String getExposureBrand()
  {
    return exposureBrand;
  }

  public float getExposureThickness()
  {
    return exposureThickness;
  }

  public float getGearWeights()
  {
    return gearWeights;
  }

  public ExposureType getExposureType()
  {
    return exposureType;
  }

  public SuitStyle getSuitStyle()
  {
    return suitStyle;
  }

  /**
   * A linked site wins even when its external id is null; the stored siteId is only used when site
   * is null.
   */
  public String getSiteId()
  {
    return (site == null) ? siteId : site.getExternalId();
  }

  public DiveSite getSite()
  {
    return site;
  }

  public String getLogId()
  {
    return logId;
  }

  /**
   * Gives null both for a missing key and for a key stored with a null value.
   */
  protected String getExtraData(String key)
  {
    return extraData.containsKey(key) ? extraData.get(key) : null;
  }

  public int getRevisionNumber()
  {
    return revisionNumber;
  }

  /**
   * Returns null instead of an empty array when there are no photos, so callers must check for
   * null.
   */
  public Uri[] getPhotoArray()
  {
    Uri[] result = null;

    if (photos != null && photos.size() > 0) {
      result = new Uri[photos.size()];
      result = photos.toArray(result);
    }

    return result;
  }

  /**
   * Returns the list held by this object, so changes made by the caller alter this log's photos.
   */
  public List<Uri> getPhotos()
  {
    return photos;
  }

  public int getPhotoCount()
  {
    return photos != null ? photos.size() : 0;
  }

  public void setPrivacy(int value)
  {
    privacy = value;
  }

  public void setRevisionNumber(int value)
  {
    revisionNumber = value;
  }

  public void setDiveNumber(int value)
  {
    diveNumber = value;
  }

  public void setMaxDepth(float value)
  {
    maxDepth = value;
  }

  public void setDiveBuddy(String value)
  {
    diveBuddy = value;
  }

  public void setSummary(String value)
  {
    summary = value;
  }

  public void setReport(String value)
  {
    report = value;
  }

  public void setSafetyStopTime(float value)
  {
    safetyStopTime = value;
  }

  public void setBottomTime(float value)
  {
    bottomTime = value;
  }

  public void setAirTemp(float value)
  {
    airTemp = value;
  }

  public void setWaterTemp(float value)
  {
    waterTemp = value;
  }

  public void setLogType(int type)
  {
    logType = type;
  }

  public void setExposureThickness(float thickness)
  {
    exposureThickness = thickness;
  }

  public void setGearWeights(float weights)
  {
    gearWeights = weights;
  }

  public void setBcdBrand(String brand)
  {
    bcdBrand = brand;
  }

  public void setBcdType(String type)
  {
    bcdType = type;
  }

  public void setExposureBrand(String brand)
  {
    exposureBrand = brand;
  }

  public void setWaterVisibility(float visibility)
  {
    waterVisibility = visibility;
  }

  public void setLogId(String logId)
  {
    this.logId = logId;
  }

  protected void putExtraData(String key, String value)
  {
    this.extraData.put(key, value);
  }

  protected void removeExtraData(String tag)
  {
    if (this.extraData.containsKey(tag))
      this.extraData.remove(tag);
  }

  public void setUserName(String userName)
  {
    this.userName = userName;
  }

  public void setDiveDate(DateTime time)
  {
    diveDate = time;
  }

  /**
   * Also pushes the id into a linked site, so getSiteId returns the new value whichever source it
   * reads.
   */
  public void setSiteId(String id)
  {
    siteId = id;
    if (site != null)
      site.setExternalId(siteId);
  }

  public void setExposureType(ExposureType type)
  {
    exposureType = type;
  }

  public void setSuitStyle(SuitStyle style)
  {
    suitStyle = style;
  }

  public void addPhoto(Uri photo)
  {
    if (photos == null)
      return;

    photos.add(photo);
  }

  /**
   * Keeps the caller's list itself. A null argument becomes a fresh empty list.
   */
  public void setPhotos(List<Uri> photos)
  {
    if (photos != null)
      this.photos = photos;
    else
      this.photos = new ArrayList<Uri>();
  }

  /**
   * An index outside the list makes List.remove throw IndexOutOfBoundsException.
   */
  public void removePhoto(int index)
  {
    if (photos == null)
      return;

    photos.remove(index);
  }

  public void setSite(DiveSite site)
  {
    this.site = site;
  }

  public boolean hasDiveEvents()
  {
    return hasDiveEvents;
  }

  /**
   * logId, bcdType, bcdBrand and exposureBrand are only written when non-empty. Every other field
   * is always written.
   */
  @Override
  public void writeFields(SerialArchive archive) throws SerializeException
  {
    if (!StreamUtil.isEmpty(logId))
      archive.writeString("logId", logId);

    archive.writeString("userName", userName);
    archive.writeInt("logType", logType);

    // Uses the same pattern that readFields tries first under "diveDateIOS".
    SimpleDateFormat localformat = DateTime.createFormat("yyyy-MM-dd HH:mm:ss");
    archive.writeString("diveDateIOS", localformat.format(diveDate.toDate()));

    archive.writeInt("diveNumber", diveNumber);
    archive.writeString("diveBuddy", diveBuddy);

    archive.writeFloat("bottomTime", bottomTime);
    archive.writeFloat("maxDepth", maxDepth);
    archive.writeFloat("airTemp", airTemp);
    archive.writeFloat("waterTemp", waterTemp);
    archive.writeFloat("waterVisibility", waterVisibility);

    archive.writeString("report", report);
    archive.writeString("summary", summary);

    // A site with a name is written as a full record. Otherwise a non-empty siteId is written
    // alone inside a bare "site" element, and with neither, no site element appears. readFields
    // reads the "id" entry in both cases.
    if (site != null && site.getName() != null) {
      archive.writeRecord("site", site);
    } else if (!StreamUtil.isEmpty(siteId)) {
      archive.startElement("site");
      archive.writeOptionalString("id", siteId);
      archive.endElement();
    }

    archive.writeInt("privacy", privacy);

    if (!StreamUtil.isEmpty(bcdType))
      archive.writeString("bcdType", bcdType);

    if (!StreamUtil.isEmpty(bcdBrand))
      archive.writeString("bcdBrand", bcdBrand);

    // Enums are written as ordinals, which the fromCode methods map back.
    archive.writeInt("exposureType", exposureType.ordinal());
    archive.writeFloat("exposureThickness", exposureThickness);
    archive.writeInt("exposureFormFactor", suitStyle.ordinal());

    if (!StreamUtil.isEmpty(exposureBrand))
      archive.writeString("exposureBrand", exposureBrand);

    archive.writeFloat("gearWeights", gearWeights);

    // Each pair becomes its own "data" element with "tag" and "value" entries, in the map's
    // iteration order.
    if (extraData.size() > 0) {
      archive.startElement("extraDataTags");

      String[] keys = new String[extraData.size()];
      extraData.keySet().toArray(keys);
      for (int i = 0; i < keys.length; ++i) {
        archive.startElement("data");
        archive.writeOptionalString("tag", keys[i]);
        archive.writeOptionalString("value", extraData.get(keys[i]));
        archive.endElement();
      }

      archive.endElement(); // "extraDataTags"
    }
  }

  /**
   * Always returns true. The same holders are reused for every read. privacy and revisionNumber
   * change only when their entries are present.
   */
  @Override
  public boolean readFields(PropertyStore store)
  {
    Holder<String> sTmp      = new Holder<String>();
    Holder<String> sTmp2     = new Holder<String>();
    Holder<Integer> iTmp1    = new Holder<Integer>();
    Holder<Float> fTmp       = new Holder<Float>();

    store.readStringInto("logId", sTmp);
    setLogId(sTmp.getValue());

    store.readStringInto("userName", sTmp);
    setUserName(sTmp.getValue());

    store.readInt("logType", iTmp1);
    setLogType(iTmp1.getValue());

    // The single "diveDateIOS" entry is tried first. Older data keeps the date and the start time
    // in separate entries, which are joined with a space and parsed with the pattern M/d/y H:m.
    String dateString   = "";
    String formatString = "";
    if (store.readStringInto("diveDateIOS", sTmp)) {
      dateString    = sTmp.getValue();
      formatString  = "yyyy-MM-dd HH:mm:ss";
    } else if (store.readStringInto("diveDate", sTmp)
        && store.readStringInto("startTime", sTmp2)) {
      dateString   = sTmp.getValue() + " " + sTmp2.getValue();
      formatString = "M/d/y H:m";
    }

    // The date is taken from the format's calendar, which parse fills in; the Date that parse
    // returns is not used. If neither form is found, an empty string is parsed with an empty
    // pattern. A ParseException from that case or from a bad value falls back to a new DateTime(),
    // the constructor's default.
    try {
      SimpleDateFormat dateFormat  = DateTime.createFormat(formatString);
      dateFormat.parse(dateString);
      setDiveDate(new DateTime(dateFormat.getCalendar()));
    } catch (ParseException e) {
      setDiveDate(new DateTime());
    }

    store.readInt("diveNumber", iTmp1);
    setDiveNumber(iTmp1.getValue());
    store.readStringInto("diveBuddy", sTmp);
    setDiveBuddy(sTmp.getValue());

    // An "H:M" value is converted to seconds, so "1:05" gives (60 + 5) * 60 = 3900. Parts after
    // the second are ignored. A single part is taken unchanged as a number of seconds, and any part
    // that is not a number gives 0.
    store.readStringInto("bottomTime", sTmp);
    String[] timeParts = sTmp.getValue().split(":");

    try {
      // An empty string splits into one empty part, which fails to parse and ends at 0 through the
      // catch. Only input made of colons alone gives zero parts.
      if (timeParts.length == 0) setBottomTime(0.0f);
      if (timeParts.length == 1) {
        setBottomTime(Float.parseFloat(timeParts[0]));
      } else if (timeParts.length >= 2) {
        int hours      = Integer.parseInt(timeParts[0]);
        int minutes    = Integer.parseInt(timeParts[1]);
        setBottomTime (( float ) ((hours * 60 + minutes) * 60));
      }
    } catch (NumberFormatException e) {
      setBottomTime(0.0f);
    }

    store.readFloat("maxDepth", fTmp);
    setMaxDepth(fTmp.getValue());
    store.readFloat("airTemp", fTmp);
    setAirTemp(fTmp.getValue());
    store.readFloat("waterTemp", fTmp);
    setWaterTemp(fTmp.getValue());
    store.readFloat("waterVisibility", fTmp);
    setWaterVisibility(fTmp.getValue());

    store.readStringInto("report", sTmp);
    setReport(sTmp.getValue());
    store.readStringInto("summary", sTmp);
    setSummary(sTmp.getValue());

    // The id is taken from the site element first, and a full DiveSite is then read from the same
    // element. DiveSite.readFields as shown always returns true, so a site element always produces
    // a site object, even one that held only an id.
    if (store.startElement("site")) {
      store.readOptionalString("id", sTmp);
      setSiteId(sTmp.getValue());

      site = new DiveSite();
      if (!site.readFields(store)) site = null;

      store.endElement(); // Leaves the site element.
    } else {
      // Without a site element, the id comes from the older "divePalSiteId" entry.
      store.readStringInto("divePalSiteId", sTmp);
      setSiteId(sTmp.getValue());
    }

    if (store.readInt("privacy", iTmp1)) setPrivacy(iTmp1.getValue());
    if (store.readInt("revisionNumber", iTmp1)) setRevisionNumber(iTmp1.getValue());

    store.readStringInto("bcdType", sTmp);
    bcdType = sTmp.getValue();

    store.readStringInto("bcdBrand", sTmp);
    bcdBrand = sTmp.getValue();

    store.readInt("exposureType", iTmp1);
    exposureType = ExposureType.fromCode(iTmp1.getValue());

    store.readFloat("exposureThickness", fTmp);
    exposureThickness = fTmp.getValue();

    store.readInt("exposureFormFactor", iTmp1);
    suitStyle = SuitStyle.fromCode(iTmp1.getValue());

    store.readStringInto("exposureBrand", sTmp);
    exposureBrand = sTmp.getValue();

    store.readFloat("gearWeights", fTmp);
    gearWeights = fTmp.getValue();

    // Cleared first so that reading into an existing object does not keep tags from before.
    extraData.clear();

    if (store.startElement("extraDataTags")) {
      // nextElement(null) gives the first child and nextElement(rec) the one after it. A null
      // return ends the loop.
      Object rec = store.nextElement(null);
      while (rec != null) {
        store.readOptionalString("tag", sTmp);
        store.readOptionalString("value", sTmp2);

        extraData.put(sTmp.getValue(), sTmp2.getValue());
        rec = store.nextElement(rec);
      }

      store.endElement();
    }

    Holder<Boolean> bTmp = new Holder<Boolean>();

    // A missing flag is read as no dive events.
    if (store.readBoolean("has_dive_events", bTmp)) {
      hasDiveEvents = bTmp.getValue();
    } else {
      hasDiveEvents = false;
    }

    return true;
  }
}
