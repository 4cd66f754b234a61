/*
 * Base for objects that stream their own fields: subclasses override writeFields and readFields.
 * The Parcelable methods route parcelling through those two hooks, writing via a ParcelArchive and
 * reading via a BundleArchive store.
 */
package com.galrelin.common.serialize;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import com.galrelin.common.serialize.xml.BundleArchive;
import com.galrelin.common.serialize.xml.ParcelArchive;

import java.io.IOException;

@SuppressLint("ParcelCreator")
public class Serializable implements Parcelable {

	public Serializable() {		
	}
	
	public Serializable(Parcel in) {
		readFields(new BundleArchive(in));
	}
	
	public void writeFields(SerialArchive arch) throws SerializeException
	{		
	}
	
	public boolean readFields(PropertyStore store) {
		return true;		
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {

		SerialArchive arch = new ParcelArchive(parcel, flags);
		// Write and close failures are caught here and not rethrown.
		try {
			writeFields(arch);
			arch.close();
		} catch (SerializeException e) {
		} catch (IOException e) {
		}
	}

}
