/*
 * Describes one section of a class module: its module and section titles, the ids of the previous
 * and next sections, a float position, a section type, the user's enrollment status and a banner.
 * readFields fills it from a PropertyStore and converts the two enum fields from constant names.
 * writeToParcel and the Parcel constructor carry every field between components and encode the
 * enums as ordinals. getTitle joins the two titles for display.
 */
package com.galrelin.common.divecomputertraining;

import android.os.Parcel;
import android.os.Parcelable;

import com.galrelin.common.serialize.Holder;
import com.galrelin.common.serialize.PropertyStore;
import com.galrelin.common.serialize.Serializable;

public class DctClassSectionContent extends Serializable implements Parcelable {

  
  /**
   * The parcel stores this enum by ordinal, so adding or reordering constants changes what each
   * parcelled number means.
   */
  public static enum SectionType {
    VIDEO,
    TUTORIAL,
    CLOSING,
    QUIZ,
    TEST,
    SPEC,
    ENROLL,
    LOGIN,
    RENEW,
    TEST_NOT_PASSED,
    ALL_REQUIRED,
    LIABILITY,
    UNKNOWN
  }

  /**
   * Also parcelled by ordinal, so the same ordering rule applies.
   */
  public static enum EnrollmentStatus {
    LOGIN_REQ,
    ENROLL_REQ,
    RENEW_REQ,
    ENROLLED,
    UNKNOWN
  }
  
  public int nextModuleId;
  public int nextSectionId;
  public int prevModuleId;
  public int prevSectionId;
  public String moduleTitle;
  public String sectionTitle;
  public float position;
  public SectionType sectionType;
  public EnrollmentStatus enrollmentStatus;
  public String banner;
  
  /**
   * Joins both titles with a dash: module "Basics" and section "Ascent" give "Basics - Ascent",
   * and a null title prints as "null".
   */
  public String getTitle() {
    return String.format("%s - %s", moduleTitle, sectionTitle);
  }
  
  /* (non-Javadoc)
   * @see com.galrelin.common.serialize.Serializable#readFields(com.galrelin.common.serialize.PropertyStore)
   */
  @Override
  public boolean readFields(PropertyStore ps) {
    Holder<String> sHolder = new Holder<String>();
    Holder<Integer> iHolder = new Holder<Integer>();
    Holder<Float> fHolder = new Holder<Float>();
    ps.readStringInto("module_title", sHolder);
    moduleTitle = sHolder.getValue();
    ps.readStringInto("section_title", sHolder);
    sectionTitle = sHolder.getValue();
    ps.readInt("next_module", iHolder);
    nextModuleId = iHolder.getValue();
    ps.readInt("next_section", iHolder);
    nextSectionId = iHolder.getValue();
    ps.readInt("prev_module", iHolder);
    prevModuleId = iHolder.getValue();
    ps.readInt("prev_section", iHolder);
    prevSectionId = iHolder.getValue();
    ps.readFloat("current_position", fHolder);
    position = fHolder.getValue();
    // The stored text must equal a constant name exactly, e.g. "QUIZ". Enum.valueOf throws
    // IllegalArgumentException for any other text, while an absent key yields UNKNOWN.
    if (ps.readStringInto("section_type", sHolder))
      sectionType = SectionType.valueOf(sHolder.getValue());
    else
      sectionType = SectionType.UNKNOWN;
    
    // Here user_enrolled is read as a string naming an EnrollmentStatus constant, such as
    // "ENROLLED", not as the int that DctClass reads under the same key.
    if (ps.readStringInto("user_enrolled", sHolder))
      enrollmentStatus = EnrollmentStatus.valueOf(sHolder.getValue());
    else
      enrollmentStatus = EnrollmentStatus.UNKNOWN;
    
    ps.readStringInto("banner", sHolder);
    banner = sHolder.getValue();
    
    return true;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    parcel.writeInt(nextModuleId);
    parcel.writeInt(nextSectionId);
    parcel.writeInt(prevModuleId);
    parcel.writeInt(prevSectionId);
    parcel.writeFloat(position);
    // Both enums must be non-null. readFields always sets them, the no-arg constructor does not.
    // The reader takes enrollmentStatus first, then sectionType.
    parcel.writeInt(enrollmentStatus.ordinal());
    parcel.writeInt(sectionType.ordinal());
    parcel.writeString(moduleTitle);
    parcel.writeString(sectionTitle);
    parcel.writeString(banner);
  }

  /**
   * Android uses this static CREATOR to rebuild instances when reading them from a Parcel.
   */
  public static final Parcelable.Creator<DctClassSectionContent> CREATOR = new Parcelable.Creator<DctClassSectionContent>() {
    public DctClassSectionContent createFromParcel(Parcel parcel) {
      return new DctClassSectionContent(parcel);
    }

    public DctClassSectionContent[] newArray(int size) {
      return new DctClassSectionContent[size];
    }
  };
  
  public DctClassSectionContent()
  {}
  
  public DctClassSectionContent(Parcel parcel) {
    nextModuleId = parcel.readInt();
    nextSectionId = parcel.readInt();
    prevModuleId = parcel.readInt();
    prevSectionId = parcel.readInt();
    position = parcel.readFloat();
    // The ordinal indexes values(), so 3 maps back to ENROLLED, and an int outside 0 to length
    // minus 1 throws ArrayIndexOutOfBoundsException.
    enrollmentStatus = EnrollmentStatus.values()[parcel.readInt()];
    sectionType = SectionType.values()[parcel.readInt()];
    moduleTitle = parcel.readString();
    sectionTitle = parcel.readString();
    banner = parcel.readString();
  }
}
