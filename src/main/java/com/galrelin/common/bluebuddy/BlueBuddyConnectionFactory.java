/*
 * Chooses a BlueBuddyConnection implementation for a Bluetooth device from the vendor that
 * DeviceVendor.detect reports for the context. Samsung, Samsung2 and Android map directly to
 * constructors, and Motorola is created by reflection. HTC, any unlisted value or a failed
 * reflective load leaves the result null, so callers must check for null.
 */
package com.galrelin.common.bluebuddy;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.galrelin.common.bluebuddy.ble.DeviceVendor;
import com.galrelin.common.bluebuddy.ble.gatt.GattClient;
import com.galrelin.common.bluebuddy.ble.samsung.SamsungBleConnection;
import com.galrelin.common.bluebuddy.ble.android.AndroidBlueBuddyConnection;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class BlueBuddyConnectionFactory {
    public static BlueBuddyConnection create(Context context, BluetoothDevice device) {
        BlueBuddyConnection connection = null;

        switch (DeviceVendor.detect(context)) {
            case Motorola:
                // Loaded by reflection; stays null if the class or a two-argument constructor is missing
                try {
                    Class<?> c = Class.forName("com.galrelin.common.bluebuddy.ble.motorola.MotorolaBlueBuddyConnection");
                    if (c != null && c.getConstructors().length > 0) {
                        // Only the first public constructor is tried; getConstructors returns them
                        // in no particular order, so a class with several may not get created.
                        Constructor<?> constructor = c.getConstructors()[0];
                        Class<?>[] paramTypes = constructor.getParameterTypes();

                        if (paramTypes.length == 2)
                            connection = (BlueBuddyConnection)constructor.newInstance(context, device);
                    }
                } catch (ClassNotFoundException e) {
                } catch (IllegalArgumentException e) {
                } catch (InstantiationException e) {
                } catch (IllegalAccessException e) {
                } catch (InvocationTargetException e) {
                }

                break;

            case HTC:
                // HTC is not supported
                break;

            case Samsung:
                connection = new SamsungBleConnection(context, device);
                break;

            case Samsung2: {
                // Unlike the other branches, this one takes only the device, not the context.
                connection = new GattClient(device);
            }
            break;

            case Android:
                connection = new AndroidBlueBuddyConnection(context, device);
                break;
        }

        return connection;
    }
}
