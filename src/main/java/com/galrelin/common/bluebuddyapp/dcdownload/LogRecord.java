/*
 * Describes one log: start address, length, a size value, timestamp bytes and parsed time.
 */
package com.galrelin.common.bluebuddyapp.dcdownload;

import com.galrelin.common.util.DateTime;

public class LogRecord {
    public int address;
    public int end;
    public int size;

    public byte[] header;

    public DateTime entry;
}
