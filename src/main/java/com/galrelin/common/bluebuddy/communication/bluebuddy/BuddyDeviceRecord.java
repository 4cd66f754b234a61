/*
 * Extends the device record with one field that is read from a PropertyStore and written to a
 * SerialArchive under the key last_download, each time before delegating to the superclass, so the
 * parent's own fields are handled after it.
 */
package com.galrelin.common.bluebuddy.communication.bluebuddy;

import com.galrelin.common.serialize.Holder;
import com.galrelin.common.serialize.PropertyStore;
import com.galrelin.common.serialize.SerialArchive;

/**
 * Adds the last download time, held in milliseconds and stored as whole minutes.
 */
public class BuddyDeviceRecord extends com.galrelin.common.bluebuddy.communication.DeviceRecord {
	public long lastDownloadMillis;
	
	@Override
	protected boolean readFrom(PropertyStore store) {
		Holder<Integer> lastDownloadInt = new Holder<Integer>();
		store.readInt("last_download", lastDownloadInt);
		// The stored value is minutes, so 5 becomes 300000 ms.
		this.lastDownloadMillis = lastDownloadInt.getValue().intValue() * 60000L;
		return super.readFrom(store);
	}
	
	@Override
	protected boolean writeTo(SerialArchive archive) {
		// Writes round up to the next minute: 90000 ms is written as 2, while 120000 ms is written
		// as 2 unchanged.
		if ((this.lastDownloadMillis % 60000L) == 0L) {
			archive.writeInt("last_download", (int)(this.lastDownloadMillis / 60000L));
		} else {
			archive.writeInt("last_download", 
				(int)(this.lastDownloadMillis / 60000L) + 1);
		}
		return super.writeTo(archive);
	}
}
