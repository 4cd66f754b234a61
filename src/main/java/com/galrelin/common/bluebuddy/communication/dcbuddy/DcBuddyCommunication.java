package com.galrelin.common.bluebuddy.communication.dcbuddy;

import com.galrelin.common.bluebuddy.communication.DeviceDatabase;

/**
 * Device store for DCbuddy devices.
 *
 */
public class DcBuddyCommunication
    extends DeviceDatabase
{
    /**
     * @return The database name of DcBuddyDevices
     */
    @Override
    protected String getDatabaseName() { return "DcBuddyDevices"; }
}
