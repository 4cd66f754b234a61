/*
 * Wraps one Android GATT client connection to a single BluetoothDevice and serves as the
 * BluetoothGattCallback for it. connect opens the link. onConnectionStateChange then starts
 * service discovery, and onServicesDiscovered picks the device's own service and the device
 * information service, queues a read of every information characteristic and posts onConnected.
 * Reads, writes and notification changes are run one at a time through a synchronized FIFO of
 * runnables; each completion callback calls processQueue to start the next. Listener results are
 * posted to a Handler created on the constructing thread, and each GATT callback checks that its
 * BluetoothGatt is the one connect stored.
 */
package com.galrelin.common.bluebuddy.ble.android;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.galrelin.common.bluebuddy.BlueBuddyConnection;
import com.galrelin.common.bluebuddy.CharacteristicChangeListener;
import com.galrelin.common.bluebuddy.ConnectionStateCallback;
import com.galrelin.common.bluebuddy.DeviceInfoCallback;
import com.galrelin.common.bluebuddy.DeviceInfoCallback.DeviceInfo;
import com.galrelin.common.bluebuddy.GattUuids;
import com.galrelin.common.bluebuddy.RssiListener;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

@SuppressLint("InlinedApi")
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class AndroidBlueBuddyConnection extends BluetoothGattCallback implements BlueBuddyConnection{

    /**
     * Bluetooth device we're connecting.
     */
    private BluetoothDevice _device;

    /**
     * Bluetooth GATT connection.
     */
    private BluetoothGatt _gatt;

    /**
     * Context used to open the GATT connection.
     */
    private Context _context;

    /**
     * Bound to the constructing thread's looper, so the constructor needs a looper thread; every
     * listener call is posted through it.
     */
    private Handler _handler;

    /**
     * Bluetooth GATT service that describes the device's read/write
     * operations and notifications.
     */
    private BluetoothGattService _bluebuddyService;

    /**
     * Device information service that we can pull data from like model name,
     * firmware revision, etc.
     */
    private BluetoothGattService _infoService;

    private String TAG = "AndroidBleConnection";

    /**
     * Callback for connection actions, so we can see if a connection succeeded.
     */
    private ConnectionStateCallback _connectCallback;

    /**
     * Pending GATT operations in FIFO order, guarded by this object's monitor together with
     * _queueRunning.
     */
    private Queue<Runnable> _actionQueue;
    /**
     * True from the moment an action starts until processQueue finds the queue empty.
     */
    private boolean _queueRunning;

    /**
     * Callback for characteristic change notifications, which is where most of
     * the data comes from.
     */
    private CharacteristicChangeListener _notifyCallback;

    /**
     * Callback for characteristic read operations
     */
    private CharacteristicChangeListener _readCallback;

    /**
     * Callback for RSSI read operations
     */
    private RssiListener _rssiCallback;

    /**
     * Construct a new Bluetooth connection.
     *
     * @param context
     *            Context used to open the GATT connection.
     * @param device
     *            Bluetooth device to connect to.
     */
    public AndroidBlueBuddyConnection(Context context, BluetoothDevice device) {
        _context = context;
        _device = device;
        _handler = new Handler();

        _actionQueue = new LinkedList<Runnable>();
        _queueRunning = false;
    }

    /**
     * Add action on the queue to process. Queue is one action at a time.
     *
     * @param action
     *            BLE interaction runnable.
     * @return Always true.
     */
    private synchronized boolean enqueueAction(Runnable action) {

        // An action runs at once only when nothing is in flight and nothing waits; otherwise it
        // joins the back of the queue to keep FIFO order.
        if (_queueRunning || _actionQueue.size() > 0)
            _actionQueue.add(action);
        else {
            _queueRunning = true;
            if (_connectCallback != null)
                _connectCallback.onConnectionLost();
            // Runs on the caller's thread while the lock is held; the action starts a GATT call
            // whose completion callback later advances the queue.
            action.run();
        }

        return true;
    }

    /**
     * Get a characteristic object by its UUID string.
     *
     * @param uuid
     *            UUID string.
     * @return Characteristic object or null if not found.
     */
    private BluetoothGattCharacteristic getCharacteristicById(String uuid) {
        // Searches only the device's own service, not the information service; UUID.fromString
        // throws IllegalArgumentException for a malformed string.
        if (_bluebuddyService != null)
            return _bluebuddyService.getCharacteristic(UUID.fromString(uuid));
        else
            return null;
    }

    /**
     * Execute the next action in the queue. If no actions remain, stop the
     * queue.
     */
    private synchronized void processQueue() {
        Runnable action = null;

        // The next action runs inside the lock. If that action calls processQueue itself, as a
        // failed read does, the reentrant monitor lets the nested call go on to the following
        // action.
        if (_actionQueue.size() > 0) {
            action = _actionQueue.poll();
            if (action != null) {
                action.run();
            }
        } else {
            _queueRunning = false;
            if (_connectCallback != null)
                _connectCallback.onConnectionFailed();
        }
    }

    /**
     * Verifies the GATT object matches our local GATT reference, otherwise an
     * exception is thrown.
     *
     * @param gatt
     *            GATT object to compare to our private GATT object.
     */
    private void verifyGatt(BluetoothGatt gatt) {
        // Compares references: a callback from any other GATT object throws, including one already
        // closed by disconnect.
        if (gatt != _gatt)
            throw new IllegalStateException(
                    "Received GATT callback from unknown GATT server.");
    }

    @Override
    public boolean canNotifyCharacteristic(String uuid) {
        // False when services are not yet discovered or the id is absent; otherwise tests the
        // NOTIFY bit of the characteristic's properties.
        return getCharacteristicById(uuid) != null
                && (getCharacteristicById(uuid).getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
    }

    /**
     * Same lookup as canNotifyCharacteristic, but tests the READ property bit.
     */
    public boolean canReadCharacteristic(String uuid) {
        return getCharacteristicById(uuid) != null
                && (getCharacteristicById(uuid).getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0;
    }

    /**
     * Same lookup, testing only the WRITE bit, so a characteristic that supports only
     * write-without-response reports false.
     */
    public boolean canWriteCharacteristic(String uuid) {
        return getCharacteristicById(uuid) != null
                && (getCharacteristicById(uuid).getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0;
    }

    @Override
    public void cancelReadOperation() {
        // With the listener cleared, an already posted read result is dropped because the delivery
        // runnable checks the listener again; the GATT read itself still completes and advances
        // the queue.
        if (_readCallback != null){

            // dereference the read callback
            _readCallback = null;
        }
    }

    /**
     * Connect to the remote Bluetooth device. Connection state is reported to
     * the registered callback.
     *
     * @return True if we should be able to connect.
     */
    public boolean connect() {
        boolean result = false;

        if (!isConnected()) {
            // autoConnect false requests a direct connection, and this object receives every GATT
            // callback for it.
            _gatt = _device.connectGatt(_context, false, this);
            // isConnected only tests that _gatt is non-null, so this is true whenever connectGatt
            // returns an object; whether the link actually comes up is reported later through
            // onConnectionStateChange.
            result = isConnected();
        }

        return result;
    }

    @Override
    public boolean connect(String macAddress) {
        // The address is ignored; the device given to the constructor is always the one used.
        return connect();
    }

    @Override
    public boolean disconnect() {
        boolean result = false;
        if (isConnected()) {
            // After close and clearing _gatt, any later callback from the old GATT object fails
            // verifyGatt. Pending actions are discarded and the queue is reset so that a new
            // connection starts idle.
            _gatt.close();
            _gatt = null;
            synchronized (this) {
                _actionQueue.clear();
                _queueRunning = false;
            }
            result = true;
        }
        return result;
    }

    @Override
    public byte[] getCharacteristicValue(String uuid) {
        // Returns the value cached from the last read or notification; an id not found in the
        // service makes the lookup null and throws NullPointerException.
        return getCharacteristicById(uuid).getValue();
    }

    @Override
    public String getDeviceAddress() {
        return _device.getAddress();
    }

    @Override
    public boolean getDeviceInfo(DeviceInfoCallback callback) {
        // Requires onServicesDiscovered to have found the information service. Values come from
        // the characteristic objects filled by the reads queued there; no new read is issued here.
        List<BluetoothGattCharacteristic> characteristics = _infoService
                .getCharacteristics();
        DeviceInfo info = new DeviceInfo();

        for (BluetoothGattCharacteristic chara : characteristics) {
            // Disregard the base UUID
            long shortUuid = (chara.getUuid().getMostSignificantBits() >> 32) & 0xFFFFL;

            // Standard 16-bit Device Information characteristic ids, each read as a string from
            // offset 0; any other id is ignored.
            switch ((int) shortUuid) {
                case 0x2a29: // UUID 2A29
                    info.manufacturerName = chara.getStringValue(0);
                    break;
                case 0x2a28: // UUID 2A28
                    info.softwareRevision = chara.getStringValue(0);
                    break;
                case 0x2a27: // UUID 2A27
                    info.hardwareRevision = chara.getStringValue(0);
                    break;
                case 0x2a26: // UUID 2A26
                    info.firmwareRevision = chara.getStringValue(0);
                    break;
                case 0x2a25: // UUID 2A25
                    info.serialNumber = chara.getStringValue(0);
                    break;
                case 0x2a24: // UUID 2A24
                    info.modelNumber = chara.getStringValue(0);
                    break;
                case 0xff29: // UUID FF29
                    info.vendorInfo = chara.getStringValue(0);
                    break;
                default:
                    break;
            }
        }
        info.address = _device.getAddress();

        // Called synchronously on the caller's thread, unlike the listener calls posted through
        // the handler.
        callback.onDeviceInfo(info);

        return true;
    }

    @Override
    public String getDeviceName() {
        return _device.getName();
    }

    public List<String> getKnownCharacteristicIds() {
        // Stays null, not an empty list, until services have been discovered.
        List<String> ids = null;
        if (_bluebuddyService != null) {
            List<BluetoothGattCharacteristic> charas = _bluebuddyService
                    .getCharacteristics();
            ids = new ArrayList<String>();
            for (int i = 0; i < charas.size(); i++)
                ids.add(charas.get(i).getUuid().toString());
        }
        return ids;
    }

    @Override
    public boolean getRssi(RssiListener callback) {
        // Only one RSSI listener is held, so a second call before the result arrives replaces the
        // first. This read bypasses the action queue.
        _rssiCallback = callback;
        return _gatt.readRemoteRssi();
    }

    @Override
    public boolean hasCharacteristic(String uuid) {
        if (_bluebuddyService != null) {
            List<BluetoothGattCharacteristic> charas = _bluebuddyService
                    .getCharacteristics();
            for (int i = 0; i < charas.size(); i++) {
                // Compares exact strings, and UUID.toString yields lowercase hex, so an id written
                // in uppercase never matches.
                if (charas.get(i).getUuid().toString().equals(uuid))
                    return true;
            }
        }
        return false;
    }

    @Override
    public boolean isConnected() {
        // Reflects only whether a GATT object is held, from connect until disconnect, not the live
        // link state.
        return _gatt != null;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
                                        final BluetoothGattCharacteristic characteristic) {
        // Report through the notify callback
        verifyGatt(gatt);
        // Notifications do not complete a queued operation, so processQueue is not called. The
        // value and uuid are taken now on the Bluetooth thread rather than when the runnable runs.
        if (_notifyCallback != null && characteristic != null) {
            final byte[] value = characteristic.getValue();
            final String uuid = characteristic.getUuid().toString();
            _handler.post(new Runnable() {

                @Override
                public void run() {
                    if (_notifyCallback != null) {
                        _notifyCallback.onCharacteristicChanged(uuid, value);
                    }
                }
            });
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
                                     final BluetoothGattCharacteristic characteristic, int status) {
        verifyGatt(gatt);

        // A failed read is not reported to the listener, but the queue still advances below.
        if (status == BluetoothGatt.GATT_SUCCESS && _readCallback != null && characteristic != null) {
            final byte[] value = characteristic.getValue();
            final String uuid = characteristic.getUuid().toString();
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    // The read may have been cancelled in the meantime
                    if (_readCallback != null) {
                        _readCallback.onCharacteristicChanged(uuid, value);
                    }
                }
            });
        }

        // Called on every read completion so that the next queued operation starts; the
        // information reads queued during discovery run one after another this way.
        processQueue();
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
                                      BluetoothGattCharacteristic characteristic, int status) {
        verifyGatt(gatt);

        // The write status is ignored; the queue advances either way.
        processQueue();
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                        int newState) {
        Log.d(TAG, "Connection state changed: " + newState + ", status: "
                + status);
        verifyGatt(gatt);

        // Discovery completes in onServicesDiscovered, which posts onConnected to the listener.
        if (newState == BluetoothGatt.STATE_CONNECTED) {
            // Discover our services when connected
            _gatt.discoverServices();
        } else {
            // States other than connected and disconnected are only logged.
            if (newState == BluetoothGatt.STATE_DISCONNECTED
                    && _connectCallback != null) {

                // Notify the upper layer of the disconnection
                if (_connectCallback != null)
                    _handler.post(new Runnable() {
                        @Override
                        public void run() {
                            _connectCallback.onDisconnected(_device);
                        }
                    });
            }
        }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt,
                                 BluetoothGattDescriptor descriptor, int status) {
        // Completes a queued descriptor operation and starts the next one.
        verifyGatt(gatt);
        processQueue();
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt,
                                  BluetoothGattDescriptor descriptor, int status) {
        // Descriptor writes started by setCharacteristicNotify and removeCharacteristicNotify
        // complete here, which advances the queue.
        verifyGatt(gatt);
        processQueue();
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, final int rssi, int status) {
        verifyGatt(gatt);
        // The listener is used once and cleared after delivery; a failed read leaves it set.
        if (status == BluetoothGatt.GATT_SUCCESS && _rssiCallback != null) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    if (_rssiCallback != null) {
                        _rssiCallback.onRssiRead(rssi);
                        _rssiCallback = null;
                    }
                }
            });
        }
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        verifyGatt(gatt);
        processQueue();
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        verifyGatt(gatt);
        List<BluetoothGattCharacteristic> characteristics;

        List<BluetoothGattService> services = _gatt.getServices();
        // If several services match, each later one replaces the earlier, so the last match in
        // list order is kept.
        for (BluetoothGattService service : services) {
            // Determine if this is one of the services we're looking for
            if (service.getUuid().toString().equals(GattUuids.uuidFf18) == true ||
                    service.getUuid().toString().equals(GattUuids.uuidFf1a) == true ||
                    service.getUuid().toString().equals(GattUuids.uuidFf1d) == true ||
                    service.getUuid().toString().equals(GattUuids.uuidFf15) == true ||
                    service.getUuid().toString().equals(GattUuids.uuidFf1f) == true ||
                    service.getUuid().toString().equals(GattUuids.uuidFf19) == true ||
                    service.getUuid().toString().equals(GattUuids.uuidFf30) == true ||
                    service.getUuid().toString().equals(GattUuids.uuidFf31) == true ||
                    service.getUuid().toString().equals(GattUuids.uuidFf32) == true ||
                    service.getUuid().toString().equals(GattUuids.uuidFf0f) == true) {
                _bluebuddyService = service;
            } else if (service.getUuid().toString()
                    .equals(GattUuids.uuidDeviceInformation)) {
                _infoService = service;

                // Start reading the characteristics of the info service
                characteristics = _infoService.getCharacteristics();

                // Enqueue a read job for all the information service
                // characteristics
                for (int i = 0; i < characteristics.size(); i++) {
                    final BluetoothGattCharacteristic chara = characteristics
                            .get(i);
                    // Each information read is its own queued action; the first may run at once
                    // here, and the rest wait for onCharacteristicRead.
                    enqueueAction(new Runnable() {
                        @Override
                        public void run() {
                            if (isConnected())
                                _gatt.readCharacteristic(chara);
                        }
                    });
                }
            }
        }

        // Notify that we've finished discovering services
        if (status == BluetoothGatt.GATT_SUCCESS && _connectCallback != null)
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    // Posted only when discovery succeeded and after the information reads were
                    // queued, so those reads may still be running when the listener sees
                    // onConnected.
                    _connectCallback.onConnected(_device);
                }
            });
    }

    @Override
    public boolean readCharacteristic(final String uuid,
                                      final CharacteristicChangeListener listener) {
        return enqueueAction(new Runnable() {
            @Override
            public void run() {
                BluetoothGattCharacteristic chara = getCharacteristicById(uuid);
                if (chara != null && isConnected()) {
                    // The listener is set only when a read is actually attempted; a missing
                    // characteristic, no connection or a rejected read skips straight to the next
                    // action.
                    _readCallback = listener;
                    if (_gatt.readCharacteristic(chara))
                        return;
                }
                processQueue();
            }
        });
    }

    @Override
    public boolean removeCharacteristicNotify(final String uuid) {
        // Returns false without queuing anything when no notification listener is registered.
        if (_notifyCallback != null) {
            return enqueueAction(new Runnable() {
                @Override
                public void run() {
                    BluetoothGattCharacteristic chara = getCharacteristicById(uuid);
                    if (chara != null && isConnected()) {
                        _gatt.setCharacteristicNotification(chara, false);

                        // Get the descriptor for changing notification
                        // behavior
                        BluetoothGattDescriptor desc = chara
                                .getDescriptor(UUID
                                        .fromString(GattUuids.uuidClientConfig));
                        if (desc != null) {
                            // Stop notifications from the remote device
                            desc.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                            boolean status = _gatt.writeDescriptor(desc);
                            // The listener is cleared only when the descriptor write was accepted;
                            // its completion arrives in onDescriptorWrite.
                            if (status)
                                _notifyCallback = null;
                        }
                    }
                }
            });
        } else
            return false;
    }

    @Override
    public boolean setCharacteristic(final String uuid, final byte[] value) {
        return enqueueAction(new Runnable() {
            @Override
            public void run() {
                BluetoothGattCharacteristic chara = getCharacteristicById(uuid);
                if (chara != null && isConnected()) {
                    // Completion arrives in onCharacteristicWrite, which advances the queue.
                    chara.setValue(value);
                    _gatt.writeCharacteristic(chara);
                }
            }
        });
    }

    @Override
    public boolean setCharacteristicNotify(final String uuid,
                                           final CharacteristicChangeListener listener) {
        // Only one notification listener is held, so a second call returns false until
        // removeCharacteristicNotify clears it. The listener is stored before the queued action
        // runs.
        if (_notifyCallback == null) {

            _notifyCallback = listener;
            return enqueueAction(new Runnable() {
                @Override
                public void run() {
                    BluetoothGattCharacteristic chara = getCharacteristicById(uuid);
                    if (chara != null && isConnected()) {
                        // Enabling notification only on this side is not enough; writing the
                        // client configuration descriptor asks the remote device to start sending
                        // notifications.
                        _gatt.setCharacteristicNotification(chara, true);

                        // Get the descriptor for changing notification
                        // behavior
                        BluetoothGattDescriptor desc = chara
                                .getDescriptor(UUID
                                        .fromString(GattUuids.uuidClientConfig));
                        if (desc != null) {
                            // Start notifications from the remote device
                            desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            _gatt.writeDescriptor(desc);
                        }
                    }
                }
            });
        } else
            return false;
    }

    @Override
    public void setOnConnectionStateChangedCallback(
            ConnectionStateCallback connectCallback) {
        Log.i(TAG, "setOnConnectionStateChangedCallback()");
        _connectCallback = connectCallback;
    }

}
