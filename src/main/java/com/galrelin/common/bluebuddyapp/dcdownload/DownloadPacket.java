/*
 * Holds one finished log's bytes plus its type, state and record.
 */
package com.galrelin.common.bluebuddyapp.dcdownload;

public class DownloadPacket {

    public byte[] data;

    public int type;
    public int state;

    public LogRecord logRecord;
}
