package com.galrelin.common.bluebuddy.ble.samsung;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.samsung.bluetoothle.BluetoothLEClientChar;
import com.samsung.bluetoothle.BluetoothLEClientService;

/**
 * The SamsungBLEClientService is a single service in the GATT profile which can be separately
 * addressed by the Samsung BLE APIs.  This is a convenience subclass to publicize broadcast
 * Intents when the BLE interface is notified of relevant events such as discovered characteristics.
 */

public class SamsungBLEClientService extends BluetoothLEClientService {
    /**
     * UUID string this service was built with. findServiceUuid compares each remote service's UUID
     * against it.
     */
    private String serviceUuid;
    private Context context = null;

    public SamsungBLEClientService(Context context, String serviceUuid) {
        super(serviceUuid);
        this.serviceUuid = serviceUuid;
        this.context = context;
    }

    /**
     * Searches the device's remote service paths for the one whose UUID matches this
     * service's UUID.  Returns null if none found.
     */
    public String findServiceUuid(BluetoothDevice device) {
        // Returns the matching service path, not a UUID. The result is null when the device
        // reports no paths or none match.
        BluetoothDeviceReflection bluetoothDeviceReflection = new BluetoothDeviceReflection(device);
        String[] servicePaths = bluetoothDeviceReflection.getRemoteServicePaths();
        if (servicePaths != null) {
            for (int i = 0; i < servicePaths.length; i++)
            {
                String servicePath = servicePaths[i];
                String serviceUuid = bluetoothDeviceReflection.getServiceUuid(servicePath);
                // A 4-character short UUID is widened with the Bluetooth base UUID, e.g. "ff18"
                // becomes "0000ff18-0000-1000-8000-00805f9b34fb". The comparison below is
                // case-sensitive.
                if (serviceUuid.length() == 4) {
                    serviceUuid = "0000" + serviceUuid + "-0000-1000-8000-00805f9b34fb";
                }
                if (this.serviceUuid.equals(serviceUuid)) {
                    return servicePath;
                }
            }
            return null;
        } else {
            return null;
        }
    }
    @Override
    public void onDiscoverCharacteristics(BluetoothLEClientChar charParam) {
        Log.i("SamsungBLEClientService", "onDiscoverCharacteristics");
        super.onDiscoverCharacteristics(charParam);
        // The characteristic is wrapped in SamsungBLEClientCharParcel so it can travel as an
        // Intent extra. Receivers must use these exact action and extra-key strings.
        Intent intent = new Intent("com.galrelin.common.bluebuddy.ble.samsung.SamsungBLEClientService.DISCOVER_CHARACTERISTICS");
        intent.putExtra("com.galrelin.common.bluebuddy.ble.samsung.SamsungBLEClientService.CLIENT_CHARACTERISTIC",
                new SamsungBLEClientCharParcel(charParam));
        context.sendBroadcast(intent);
    }
    @Override
    public void onWatcherValueChanged(BluetoothLEClientChar charParam) {
        Log.i("SamsungBLEClientService", "onWatcherValueChanged");
        super.onWatcherValueChanged(charParam);
        // Uses the same extra key as the discovery broadcast; only the action differs.
        Intent intent = new Intent("com.galrelin.common.bluebuddy.ble.samsung.SamsungBLEClientService.WATCHER_VALUE_CHANGED");
        intent.putExtra("com.galrelin.common.bluebuddy.ble.samsung.SamsungBLEClientService.CLIENT_CHARACTERISTIC",
                new SamsungBLEClientCharParcel(charParam));
        context.sendBroadcast(intent);
    }

    @Override
    public boolean registerWatcher() {
        return super.registerWatcher();
    }
    @Override
    public boolean unregisterWatcher() {
        return super.unregisterWatcher();
    }
}
