// Plays the radio between the app's Android BLE stack, as Robolectric models it, and the
// stand-in devices in stubs/java/stubbuddy: advertisements reach the app's running LE scans, and a
// GATT connection to a stand-in's address reaches that stand-in.
package stubbuddy;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;

import static org.robolectric.Shadows.shadowOf;

public final class BuddyRadio {
    private BuddyRadio() {
    }

    /** Bluetooth on; from now on connections to the stand-in's address reach the stand-in. */
    public static BluetoothDevice install(final BlueBuddyStandIn standIn) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is switched on so the app finds an enabled adapter.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(standIn.address);
        shadowOf(device).setName(standIn.name);
        // The interceptor runs each time the app calls connectGatt on this device and receives
        // that call's gatt.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            final ShadowBluetoothGatt shadow = Shadow.extract(gatt);
            shadow.setGattCallback(standIn.connect(shadow.getGattCallback(), () -> !shadow.isClosed()));
            for (BluetoothGattService service : standIn.services()) {
                shadow.addDiscoverableService(service);
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    // Only characteristics with the PROPERTY_NOTIFY bit can have notifications
                    // turned on by the app.
                    if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        shadow.allowCharacteristicNotification(c);
                    }
                }
            }
            shadow.setRssi(standIn.rssi);
            // The link comes up after connectGatt has returned, as on a phone.
            new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(standIn.address));
        });
        return device;
    }

    /** One advertisement of the stand-in, seen by every running LE scan. */
    public static void advertise(BlueBuddyStandIn standIn, byte[] manufacturerData) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ScanResult result = new ScanResult(adapter.getRemoteDevice(standIn.address),
                ScanRecord.parseFromBytes(standIn.advertisement(manufacturerData)), standIn.rssi,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        // The callbacks are copied first, so a callback that stops its scan while handling the
        // result does not change the list being walked.
        for (ScanCallback callback : new ArrayList<>(scanner.getScanCallbacks())) {
            // Every running scan receives the result as an all-matches callback.
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }
}
