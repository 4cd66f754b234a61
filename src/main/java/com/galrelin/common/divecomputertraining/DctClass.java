/*
 * Holds one training class's catalogue and user-progress data. readFields fills the fields from a
 * PropertyStore, turning text values such as progress and enrollment count into numbers and
 * filling defaults for absent keys. writeToParcel and the Parcel constructor then carry a subset
 * of the fields between components in one fixed order. The values chosen here, such as enrollCount
 * -1 or enrolled true, decide what DctClassAdapter shows in a row.
 */
package com.galrelin.common.divecomputertraining;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.galrelin.common.serialize.Holder;
import com.galrelin.common.serialize.PropertyStore;
import com.galrelin.common.serialize.Serializable;

/**
 * Filled from a PropertyStore by readFields and passed between components through a Parcel.
 */
public class DctClass extends Serializable {

  /**
   * Class Title string.
   */
  public String className = "";
  /**
   * Class Id string.
   */
  public String classId;
  /**
   * Class Folder string.
   */
  public String folder;
  
  /**
   * Set from class_image in readFields but not written to the parcel.
   */
  public String imageUrl;
  
  /**
   * Manufacturer
   */
  public String manufacturer = "";
  /**
   * Class Cost.
   */
  public float cost = 0.99f;
  /**
   * Resource id for the class icon.
   */
  public int iconResId = 0;
  /**
   * Icon bitmap.
   */
  public Bitmap icon = null;
  
  /**
   * Users current module id
   */
  public int currentModuleId;
  
  /**
   * Users current section id
   */
  public int currentSectionId;
  
  /**
   * Class progress
   */
  public int progress;
  
  /**
   * Is it a tutorial
   */
  public boolean tutorial;
  
  /**
   * Is user Enrolled?
   */
  public boolean enrolled;
  
  /**
   * Is the class purchased?
   */
  public boolean purchased;
  
  /**
   * Enroll Count
   */
  public int enrollCount;
  
  /* (non-Javadoc)
   * @see com.galrelin.common.serialize.Serializable#readFields(com.galrelin.common.serialize.PropertyStore)
   */
  @Override
  public boolean readFields(PropertyStore ps) {
    Holder<String> sHolder = new Holder<String>();
    Holder<Integer> iHolder = new Holder<Integer>();
    Holder<Float> fHolder = new Holder<Float>();
    
    // Reads the store into the fields and always returns true.
    ps.readStringInto("class_id", sHolder);
    classId = sHolder.getValue();
    
    ps.readStringInto("class_title", sHolder);
    className = sHolder.getValue();
    
    ps.readStringInto("class_manufacturer", sHolder);
    manufacturer = sHolder.getValue();
    
    ps.readStringInto("class_image", sHolder);
    imageUrl = sHolder.getValue();
    
    ps.readStringInto("folder", sHolder);
    // Stored in lower case whatever case the store uses, e.g. "Basics" becomes "basics".
    folder = sHolder.getValue().toLowerCase();
    
    // Absent module or section ids fall back to 1, so a class with no recorded position starts at
    // module 1, section 1.
    if (ps.readInt("current_module_id", iHolder))
      currentModuleId = iHolder.getValue();
    else
      currentModuleId = 1;
    
    if (ps.readInt("current_section_id", iHolder))
      currentSectionId = iHolder.getValue();
    else
      currentSectionId = 1;
    
    if (ps.readStringInto("class_progress", sHolder))
    {
      String progStr = sHolder.getValue();
      // The last character is dropped before parsing, so "75%" yields 75; text that is not digits
      // plus one trailing character makes parseInt throw NumberFormatException.
      progress = Integer.parseInt(progStr.substring(0, progStr.length() - 1));
    }
    else
      progress = 0;
    
    // With no user_enrolled key the class counts as enrolled; any nonzero int also means enrolled.
    if (ps.readInt("user_enrolled", iHolder))
      enrolled = iHolder.getValue() != 0;
    else
      enrolled = true;
    
    if (ps.readInt("is_tutorial", iHolder))
      tutorial = iHolder.getValue() != 0;
    else
      tutorial = false;
    
    if (ps.readStringInto("students_enrolled", sHolder))
    {
      String enrollStr = sHolder.getValue();
      // Only the text before the first space is parsed, so "120 students" yields 120. The -1 for a
      // missing key makes the adapter hide the enrollment line.
      enrollCount = Integer.parseInt(enrollStr.split(" ")[0]);
    }
    else
      enrollCount = -1;
    
    // -1.0f marks a missing cost and replaces the 0.99f initial value.
    if (ps.readFloat("class_cost", fHolder)) {
      cost = fHolder.getValue();
    }
    else
      cost = -1.0f;
    
    return true;
  }


  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    // The write order must match the read order in the Parcel constructor exactly. imageUrl, icon,
    // purchased and enrollCount are not written, so a rebuilt copy holds their initial values.
    parcel.writeString(className);
    parcel.writeString(classId);
    parcel.writeString(folder);
    parcel.writeString(manufacturer);
    parcel.writeFloat(cost);
    parcel.writeInt(iconResId);
    parcel.writeInt(currentModuleId);
    parcel.writeInt(currentSectionId);
    parcel.writeInt(progress);
    // Both flags go as one two-element array, tutorial first; the constructor reads them into an
    // array of the same length.
    parcel.writeBooleanArray(new boolean[] { tutorial, enrolled });
  }
  
  public DctClass() {
    super();
  }
  
  public DctClass(Parcel parcel) {
    className = parcel.readString();
    classId = parcel.readString();
    folder = parcel.readString();
    manufacturer = parcel.readString();
    cost = parcel.readFloat();
    iconResId = parcel.readInt();
    currentModuleId = parcel.readInt();
    currentSectionId = parcel.readInt();
    progress = parcel.readInt();
    boolean [] boolArray = new boolean[2];
    parcel.readBooleanArray(boolArray);
    tutorial = boolArray[0];
    enrolled = boolArray[1];
  }
  
  /**
   * Android uses this static CREATOR to rebuild a DctClass when reading it from a Parcel.
   */
  public static final Parcelable.Creator<DctClass> CREATOR = new Parcelable.Creator<DctClass>() {
    public DctClass createFromParcel(Parcel parcel) {
      return new DctClass(parcel);
    }

    public DctClass[] newArray(int size) {
      return new DctClass[size];
    }
  };
}
