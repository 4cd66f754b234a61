/*
 * Holds one stored device: its names, password, last-seen time and decoded manufacturer data. It
 * moves these fields to and from a property store or serial archive under the Devices column
 * names. DeviceDatabase fills it through readFrom and persists it through writeTo; the row id is
 * never written, so an update keeps it.
 */
package com.galrelin.common.bluebuddy.communication;

import com.galrelin.common.bluebuddy.model.ScanDecoder;
import com.galrelin.common.bluebuddy.model.ScanType;
import com.galrelin.common.serialize.Holder;
import com.galrelin.common.serialize.PropertyStore;
import com.galrelin.common.serialize.SerialArchive;
import com.galrelin.common.serialize.SerializeException;
import com.galrelin.common.util.StreamUtil;

import java.nio.ByteBuffer;

public class DeviceRecord {
	public String address;
	public String name;
	public String userName;
	public String password;
	public ScanDecoder manufacturerData;

	protected long id = -1;
	
	/* in millis */
	public long lastSeen;

	/**
	 * Falls back to the device name when StreamUtil reports the user name as empty.
	 */
	public String getDisplayName() {
		return StreamUtil.isEmpty(userName) ? name : userName;
	}

	protected boolean readFrom(PropertyStore container) {
		Holder<Integer> intHolder = new Holder<Integer>();
		Holder<String> stringHolder = new Holder<String>();
		Holder<ByteBuffer> bufferHolder = new Holder<ByteBuffer>();
		
		container.readInt("_id", intHolder);
		id = intHolder.getValue();
		
		container.readStringInto("dev_name", stringHolder);
		name = stringHolder.getValue();
		container.readStringInto("addr", stringHolder);
		address = stringHolder.getValue();
		container.readStringInto("usr_name", stringHolder);
		userName = stringHolder.getValue();
		container.readStringInto("private_password", stringHolder);
		password = stringHolder.getValue();
		
		container.readInt("last_seen", intHolder);
		lastSeen = intHolder.getValue() * 60000L;
		
		container.readInt("mfr_data_type", intHolder);
		// An IllegalArgumentException while looking up the type or decoding leaves no manufacturer
		// data, and so does a failed decode.
		try {
			manufacturerData = 
					ScanType.fromId(intHolder.getValue()).
					createDecoder();
			container.readByteBuffer("mfr_data", bufferHolder);
			if (!manufacturerData.decode(bufferHolder.getValue().array())) {
				manufacturerData = null;
			}
			
		} catch (IllegalArgumentException e) {
			/* ok to ignore */
			manufacturerData = null;
		}

		return true;
	}
	
	protected boolean writeTo(SerialArchive container) {
		try {
			container.writeString("dev_name", name);
			container.writeString("addr", address);
			container.writeString("usr_name", userName);
			container.writeString("private_password", password);
			// Stores last_seen in whole minutes, rounding up. For 90000 ms, 30000 ms are left
			// over, so 2 is written, and readFrom restores 120000 ms.
			if ((lastSeen %60000) == 0) {
				container.writeInt("last_seen", (int)(lastSeen / 60000));

			} else {
				container.writeInt("last_seen", 
						1 + (int)(lastSeen / 60000));
			}
			
			// Without manufacturer data, neither mfr column is written.
			if (manufacturerData != null) {
				container.writeInt("mfr_data_type", 
						manufacturerData.getType().getId());
				container.writeBuffer("mfr_data", 
						ByteBuffer.wrap(manufacturerData.encode()));
			}
			
			return true;

		} catch (SerializeException e) {
			return false;
		}
	}
}
