/*
 * Discovers nearby Bluetooth LE devices for a ConnectionListener, using BluetoothLeScanner on API
 * 21 and later and BluetoothAdapter.startLeScan below that. Either scan callback wraps each hit in
 * a DiscoveredDevice. It then posts the device to the handler captured at construction or, when
 * there is no handler, calls the listener directly on the Bluetooth callback thread. startScan and
 * stopScan share the scanning flag, so a repeated call does nothing. A delayed task stops the scan
 * after scanTimeout milliseconds when both a handler and a listener exist.
 */
package com.galrelin.common.bluebuddy.ble.android;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.galrelin.common.bluebuddy.ConnectionListener;
import com.galrelin.common.bluebuddy.ble.BleScanner;
import com.galrelin.common.bluebuddy.model.DiscoveredDevice;

import java.util.List;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class AndroidBLEAdapter implements BleScanner {
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Created only when the constructor runs on a thread with a looper; null means results are
     * delivered on the Bluetooth callback thread and no scan timeout is scheduled.
     */
    private Handler handler;
    /**
     * Guards startScan and stopScan so that each acts only on a real change of state and returns
     * false otherwise.
     */
    private boolean scanning;
    /**
     * Milliseconds before scanTimeoutTask stops a scan; a value of 0 or less disables the timeout.
     */
    private int scanTimeout;
    private ConnectionListener callback;

    /**
     * LE scanner reference. Note: Only used on API >= 21.
     */
    private BluetoothLeScanner scanner;

    /**
     * API level 21 (Android 5.0) LE scan callback.
     */
    private ScanCallback scanCallback;

    /**
     * Pre-API 21 callback; stopScan passes this same instance to stopLeScan, so the start and stop
     * calls must use one object.
     */
    private BluetoothAdapter.LeScanCallback internalLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Results that arrive while no listener is set are dropped, not buffered.
            if (callback != null) {
                // The int rssi is narrowed to short for DiscoveredDevice, and the raw scan record
                // is passed through unparsed.
                final DiscoveredDevice data = new DiscoveredDevice(device,
                        device.getAddress(), device.getName(), (short) rssi, scanRecord);

                if (AndroidBLEAdapter.this.handler != null) {
                    Runnable runnable = createDeliveryRunnable(data);
                    AndroidBLEAdapter.this.handler.post(runnable);
                } else {
                    callback.onReadResult(data);
                }
            }
        }
    };

    /**
     * Runnable to stop scanning when the scanning timeout is exceeded.
     */
    private Runnable scanTimeoutTask = new Runnable() {
        public void run() {
            // Runs on the handler thread, so the onDisconnected call made by stopScan is also
            // delivered there.
            stopScan();
        }
    };

    /**
     * Handler binds to the calling thread's looper, so construct this on the thread that should
     * receive results; the context argument is not stored.
     */
    public AndroidBLEAdapter(BluetoothAdapter bluetooth, Context context) {
        this.bluetoothAdapter = bluetooth;


        // If we are on a thread with a looper, create a handler so that
        // scan results are delivered on this thread.
        if (Looper.myLooper() != null) {
            handler = new Handler();
        }

        // Create a new scanning task if the current API supports it.
        if (Build.VERSION.SDK_INT >= 21) {
            initScanCallback();
            Log.d("AndroidBLEAdapter", "Using API 21 BLE scanner");
        } else {
            // BLE API not supported, remains as null
            Log.d("AndroidBLEAdapter", "Using Pre-21 BLE scanner");
        }

        // Default values

        scanTimeout = 32000;
    }

    /**
     * The listener is checked again when the runnable runs, so a listener cleared with
     * setCallback(null) after posting receives nothing.
     */
    private Runnable createDeliveryRunnable(final DiscoveredDevice discoveredDevice) {
        return new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onReadResult(discoveredDevice);
                }
            }
        };
    }

    private void initScanCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scanCallback = new ScanCallback() {
                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    for (ScanResult result : results) {
                        // Replays batched results one at a time through onScanResult, which never
                        // reads callbackType, so 0 is passed.
                        onScanResult(0, result);
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    // Resets the scanning flag and notifies onDisconnected, so a later startScan
                    // can try again.
                    stopScan();
                    Log.w("AndroidBLEAdapter", "API 21 scan failed, code "
                            + errorCode);
                }

                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    if (callback != null) {
                        final DiscoveredDevice data = new DiscoveredDevice(result);
                        if (handler != null) {
                            Runnable runnable = createDeliveryRunnable(data);
                            handler.post(runnable);
                        } else {
                            callback.onReadResult(data);
                        }
                    }
                }

            };
        }
    }

    @Override
    public void setCallback(ConnectionListener callback) {
        this.callback = callback;
    }

    @Override
    public boolean startScan() {
        boolean success = false;
        if (!scanning) {
            // API level 21 introduces the Bluetooth LE scanner which has more
            // features than the BluetoothAdapter
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Fetched on each start; if it is null the flag stays false and startScan returns
                // false.
                scanner = bluetoothAdapter.getBluetoothLeScanner();
                if (scanner != null) {
                    // Build the scan settings
                    ScanSettings.Builder builder = new ScanSettings.Builder();
                    // A delay of 0 asks for each result to be reported at once rather than in
                    // batches.
                    builder.setReportDelay(0);
                    builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
                    }

                    // A null filter list scans for all devices; this startScan returns nothing, so
                    // scanning is set true without confirming that the scan began.
                    scanner.startScan(null, builder.build(), scanCallback);
                    scanning = true;
                }
            } else {
                // The older API reports success directly, so its return value becomes the scanning
                // flag.
                scanning = bluetoothAdapter
                        .startLeScan(internalLeScanCallback);
            }
            // onConnected signals that scanning started. The timeout is armed only when a listener
            // is set; with the default 32000 the scan stops 32 s later.
            if (scanning && callback != null) {
                callback.onConnected();
                if (handler != null && scanTimeout > 0) {
                    handler.postDelayed(scanTimeoutTask, scanTimeout);
                }
            }
            success = scanning;
        }

        return success;

    }

    @Override
    public boolean stopScan() {
        boolean result = false;
        if (scanning) {
            if (handler != null) {
                // Removing the pending timeout first keeps it from calling stopScan again after a
                // manual stop.
                handler.removeCallbacks(scanTimeoutTask);
            }

            // API level 21 stop scan call
            if (Build.VERSION.SDK_INT >= 21 && scanner != null) {
                scanner.stopScan(scanCallback);
                scanning = false;
            } else {
                bluetoothAdapter.stopLeScan(internalLeScanCallback);
                scanning = false;
            }
            if (callback != null) {
                callback.onDisconnected();
            }
            result = true;
        }
        return result;
    }

    @Override
    public boolean isScanning() {
        return scanning;
    }

    @Override
    public BluetoothAdapter getAdapter() {
        return bluetoothAdapter;
    }

}
