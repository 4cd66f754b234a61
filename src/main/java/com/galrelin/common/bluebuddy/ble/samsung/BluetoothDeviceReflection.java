/*
 * Wraps one BluetoothDevice and calls hidden device methods on it through reflection.
 * getRemoteServicePaths lists the device's service paths, getServiceUuid maps one path to its
 * UUID, and isLeDeviceConnected and createBond query or act on the link. The Method handles live
 * in static fields, so the first successful constructor call fills them and every later instance
 * shares them. Each call swallows reflection failures and returns null or false instead of
 * throwing.
 */
package com.galrelin.common.bluebuddy.ble.samsung;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BluetoothDeviceReflection {
    private BluetoothDevice device;
    private static Method getDeviceTypeMethod;
    private static Method createBondMethod;
    private static Method isLeDeviceConnectedMethod;
    private static Method removeBondMethod;
    private static Method getRemoteServicePathsMethod;
    private static Method getRemoteServiceUuidMethod;
    public BluetoothDeviceReflection(BluetoothDevice device) {
        this.device = device;
        try {
            // Only the last field assigned is checked. All six lookups run in order before it is
            // set, so a non-null value means every earlier lookup succeeded. If a lookup fails,
            // this field stays null and the next construction retries them all.
            if (getRemoteServiceUuidMethod == null) {
                getDeviceTypeMethod = BluetoothDevice.class.getMethod("getDeviceType");

                createBondMethod = BluetoothDevice.class.getMethod("createBond");

                isLeDeviceConnectedMethod = BluetoothDevice.class.getMethod("isLEDeviceConnected");

                removeBondMethod = BluetoothDevice.class.getMethod("removeBond");

                getRemoteServicePathsMethod = BluetoothDevice.class.getMethod("getRemoteServicePaths");

                getRemoteServiceUuidMethod = BluetoothDevice.class.getMethod("getRemoteServiceUUID", String.class);
            }

        } catch (NoSuchMethodException e) {
            // Turns the checked lookup failure into an unchecked one, so a device without these
            // methods fails when it is wrapped, not on a later call.
            throw new IllegalArgumentException("BluetoothDevice does not support Samsung BLE extensions", e);
        }
    }
    public String getServiceUuid(String servicePath) {
        String result = null;
        try {
            // Stays null when the invoked method throws or reflection refuses the call, so callers
            // must treat null as "unknown".
            result = (String) getRemoteServiceUuidMethod.invoke(device, servicePath);
        } catch (InvocationTargetException ignored) {
        } catch (IllegalArgumentException ignored) {
        } catch (IllegalAccessException ignored) { }
        return result;
    }
    public boolean isLeDeviceConnected() {
        boolean result = false;
        try {
            // A failed call leaves false, which callers cannot tell apart from a real "not
            // connected".
            result = (Boolean) isLeDeviceConnectedMethod.invoke(device);
        } catch (InvocationTargetException ignored) {
        } catch (IllegalArgumentException ignored) {
        } catch (IllegalAccessException ignored) { }
        return result;
    }

    public boolean createBond() {
        boolean result = false;
        try {
            result = (Boolean) createBondMethod.invoke(device);
        } catch (InvocationTargetException ignored) {
        } catch (IllegalArgumentException ignored) {
        } catch (IllegalAccessException ignored) { }
        return result;
    }
    public BluetoothDevice getDevice() {
        return device;
    }
    public String[] getRemoteServicePaths() {
        String[] result = null;
        try {
            // Null when the call fails; findServiceUuid treats null as "no matching path".
            result = (String[]) getRemoteServicePathsMethod.invoke(device);
        } catch (InvocationTargetException ignored) {
        } catch (IllegalArgumentException ignored) {
        } catch (IllegalAccessException ignored) { }
        return result;
    }
}
