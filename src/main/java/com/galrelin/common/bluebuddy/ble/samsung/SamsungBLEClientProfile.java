/*
 * Registers a two-service BLE profile with the GATT proxy for one device, choosing the device
 * service from a name string, and runs work on it through one background queue. The constructor
 * picks the device service, adds a status service, registers both, and then starts EventQueueTask.
 * The *Delayed methods and discoverCharacteristics wrap library calls in Runnables that the task's
 * loop runs one at a time on its worker thread. Proxy callbacks become Intents that the loop hands
 * to the main thread through publishProgress, which then broadcasts them. close unregisters the
 * profile and cancels the task, and later enqueues are ignored.
 */
package com.galrelin.common.bluebuddy.ble.samsung;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.galrelin.common.bluebuddy.GattUuids;
import com.samsung.bluetoothle.BluetoothLEClientChar;
import com.samsung.bluetoothle.BluetoothLEClientProfile;
import com.samsung.bluetoothle.BluetoothLEGattProxy;
import com.samsung.bluetoothle.BluetoothLENamespace;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

/**
 * SamsungBLEClientProfile abstracts interaction with the Samsung BLE APIs.
 *
 * This class can be instantiated to discover characteristics on the associated devices.
 */
public class SamsungBLEClientProfile extends BluetoothLEClientProfile {
    /**
     * Set only after registerLEProfile succeeds. close uses it so unregistering and cancelling
     * happen at most once.
     */
    private boolean connected = false;
    private BluetoothLEGattProxy gattProxy;
    private SamsungBLEClientService deviceService;
    private EventQueueTask eventQueue;
    private Context context;
    private SamsungBLEClientService statusService;
    /**
     * Holds 0, 1 or 2, read from preferences at construction. It selects what
     * discoverCharacteristicsWorkaround does.
     */
    private int compatMode;

    public SamsungBLEClientProfile(Context context, BluetoothDeviceReflection bluetoothDeviceReflection, String deviceUuid)
    {
        super(context);
        this.context = context;
        // Runs before this profile's registerLEProfile call below, so these two calls must keep
        // their order.
        gattProxy = BluetoothLEGattProxy.getProxy();
        gattProxy.unregisterLEProfile();
        ArrayList services = new ArrayList();

        // Names are matched exactly and case-sensitively. Two pairs share a service:
        // "GalreLin-SmartBuddy" and "SmartDiveBuddy" both map to uuidFf15. A name not listed
        // leaves deviceService null.
        if (deviceUuid.equals("GalreLin-bluebuddy")) {
            this.deviceService = new SamsungBLEClientService(context, GattUuids.uuidFf18);    //bluebuddy
        } else if (deviceUuid.equals("GalreLin-techbuddy")) {
            this.deviceService = new SamsungBLEClientService(context, GattUuids.uuidFf1a);     //techbuddy
        } else if (deviceUuid.equals("maxtec dive buddy")) {
            this.deviceService = new SamsungBLEClientService(context, GattUuids.uuidFf1d);
        } else if (deviceUuid.equals("GalreLin-SmartBuddy") || deviceUuid.equals("SmartDiveBuddy")) {
            this.deviceService = new SamsungBLEClientService(context, GattUuids.uuidFf15);  //smartbuddy
        } else if (deviceUuid.equals("GalreLin-DCbuddy")) {
            this.deviceService = new SamsungBLEClientService(context, GattUuids.uuidFf1f); //DcBuddy
        } else if (deviceUuid.equals("GalreLinNitroxbuddy")) {
            this.deviceService = new SamsungBLEClientService(context, GattUuids.uuidFf19);   //Nitroxbuddy
        } else if (deviceUuid.equals("GalreLin-GasAnalyzer")) {
            // "GalreLin-GasAnalyzer" and "GalreLin-cootwo" use the same service UUID.
            this.deviceService = new SamsungBLEClientService(context, GattUuids.uuidFf32);   //same service as cootwo
        } else if (deviceUuid.equals("GalreLinStrobeBuddy")) {
            this.deviceService = new SamsungBLEClientService(context, GattUuids.uuidFf30);    //StrobeBuddy
        } else if (deviceUuid.equals("Chrono Buddy")) {
            this.deviceService = new SamsungBLEClientService(context, GattUuids.uuidFf31);   //Chronobuddy
        } else if (deviceUuid.equals("GalreLin-cootwo")) {
            this.deviceService = new SamsungBLEClientService(context, GattUuids.uuidFf32);   //cootwo
        } else if (deviceUuid.equals("GalreLin-blueWave")) {
            this.deviceService = new SamsungBLEClientService(context, GattUuids.uuidFf0f);
        }


        // Thrown after super(context) and the proxy unregister have already run, so a failed
        // construction has still unregistered any existing profile.
        if (this.deviceService == null) {
            throw new IllegalArgumentException("No bluebuddy Service found on device");
        }
        services.add(this.deviceService);

        // Built from a 16-bit id through the library's 128-bit formatter. getAllChars reads from
        // this service, not from deviceService.
        statusService = new SamsungBLEClientService(context, BluetoothLENamespace.toUuid128StringFormat(6154));
        services.add(statusService);
        registerLEProfile(services);
        connected = true;

        eventQueue = new EventQueueTask();
        // Starts doInBackground, which loops until close cancels the task. The single null
        // argument is never read.
        eventQueue.execute(new Object[]{null});

        String compatModeString = PreferenceManager.getDefaultSharedPreferences(context).getString(
                "com.galrelin.common.bluebuddy.ble.samsung.CompatabilityMode",
                null
        );
        // Mapping: a null or unrecognised string gives 0, the "...One" value gives 1, and the
        // "...Two" value gives 2.
        if (compatModeString == null) compatMode = 0;
        else if (compatModeString.equals("com.galrelin.common.bluebuddy.ble.samsung.CompatabilityMode.One")) compatMode = 1;
        else if (compatModeString.equals("com.galrelin.common.bluebuddy.ble.samsung.CompatabilityMode.Two")) compatMode = 2;
        else compatMode = 0;
    }
    /**
     * Searches only deviceService, so status-service characteristics are not found here.
     */
    public BluetoothLEClientChar getCharByUuid(BluetoothDevice device, String uuid) {
        return this.deviceService.getCharbyUUID(device, uuid);
    }
    public ArrayList<BluetoothLEClientChar> getAllChars(BluetoothDevice device) {
        return this.statusService.getAllChars(device);
    }
    public void registerWatcher() {
        deviceService.registerWatcher();
    }
    /**
     * The write runs later on the queue's worker thread, after every Runnable queued before it.
     * enqueueRunnable also clears lastUuid, so a later uuid discovery is never skipped because of
     * this write.
     */
    public void writeClientConfigDescDelayed(final BluetoothLEClientChar charArg) {

        Runnable readWriteDelay = new Runnable() {
            @Override
            public void run() {
                Log.d("SamsungBLEClientProfile",
                        "readWriteDelay: executing writeClientConfigDesc(" + charArg.getCharUUID() + ")");
                deviceService.writeClientConfigDesc(charArg);
            }
        };
        eventQueue.enqueueRunnable(readWriteDelay);
    }
    /**
     * value is captured when this is called, not when the Runnable runs.
     */
    public void writeCharValueDelayed(final BluetoothLEClientChar charArg, final int value) {
        Runnable readWriteDelay = new Runnable() {
            @Override
            public void run() {
                Log.d("SamsungBLEClientProfile",
                        "readWriteDelay: executing writeCharValue(" + charArg.getCharUUID() + ")");
                deviceService.writeCharValue(charArg, value);
            }
        };
        eventQueue.enqueueRunnable(readWriteDelay);
    }
    public void unregisterWatcher() {
        deviceService.unregisterWatcher();
    }
    /**
     * Goes through enqueueRunnableForUuid, so a repeat request for the same uuid is dropped while
     * earlier work is still queued.
     */
    public void discoverCharacteristicsDelayed(final BluetoothDevice device, final String uuid) {
        Runnable readWriteDelay = new Runnable() {
            @Override
            public void run() {
                Log.d("SamsungBLEClientProfile",
                        "readWriteDelay: executing discoverCharacteristics(device, " + uuid + ")");
                deviceService.discoverCharacteristics(device, uuid);
            }
        };
        eventQueue.enqueueRunnableForUuid(readWriteDelay, uuid);
    }
    /**
     * Can be called more than once safely. cancel(true) interrupts the worker's sleep, and any
     * Runnables or Intents still queued are never run or sent.
     */
    public void close() {
        if(connected) {
            connected = false;
            unregisterLEProfile();
            eventQueue.cancel(true);
        }
    }
    /**
     * Mode 0 does nothing. Mode 1 queues a normal discovery. Mode 2 calls the proxy right away,
     * bypassing the queue. Any exception, including an IllegalArgumentException from wrapping a
     * device without the hidden methods, is printed and swallowed.
     */
    public void discoverCharacteristicsWorkaround(final BluetoothDevice device, final String uuid) {
        Log.w("SamsungBLEClientProfile", "discoverUnstuckWorkaround");

        try {
            if (compatMode == 1) {
                discoverCharacteristicsDelayed(device, uuid);
            }
            else if (compatMode == 2) {
                // Ask the GATT proxy directly for the characteristics of the matching service path
                String serviceUuid = deviceService.findServiceUuid(device);
                // findServiceUuid returns the matching service path, or null if no path matches,
                // and that value is passed as the service argument.
                gattProxy.gattDiscoveryCharacteristics(device.getAddress(), serviceUuid, uuid);
            }
        }  catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void discoverCharacteristics(final BluetoothDevice device) {
        Runnable readWriteDelay = new Runnable() {
            @Override
            public void run() {
                Log.d("SamsungBLEClientProfile",
                        "readWriteDelay: executing discoverCharacteristics(device)");
                // The qualified form is needed inside the anonymous Runnable; calling this class's
                // own discoverCharacteristics here would re-queue the work forever.
                SamsungBLEClientProfile.super.discoverCharacteristics(device);
            }
        };
        eventQueue.enqueueRunnable(readWriteDelay);
    }

    @Override
    public void onDiscoverCharacteristics(BluetoothDevice btDevice) {
        Log.i("SamsungBLEClientProfile", "onDiscoverCharacteristics");
        // The library's handling runs first and right away. The broadcast is only queued and goes
        // out later from the main thread.
        super.onDiscoverCharacteristics(btDevice);

        Intent intent = new Intent();
        intent.setAction("com.galrelin.common.bluebuddy.ble.samsung.SamsungBLEClientProfile.DISCOVER_CHARACTERISTICS");
        intent.putExtra("com.galrelin.common.bluebuddy.ble.samsung.SamsungBLEClientProfile.BLUETOOTH_DEVICE", btDevice);
        // Dropped without error if close has already cancelled the queue.
        eventQueue.enqueueBroadcast(intent);
    }
    @Override
    public void onGetRssiValue(BluetoothDevice device, String value){
        Log.i("SamsungBLEClientProfile", "onGetRssiValue");
        super.onGetRssiValue(device, value);
        Intent intent = new Intent();
        intent.setAction("com.galrelin.common.bluebuddy.ble.samsung.SamsungBLEClientProfile.GET_RSSI");
        intent.putExtra("com.galrelin.common.bluebuddy.ble.samsung.SamsungBLEClientProfile.BLUETOOTH_DEVICE", device);
        // The RSSI is forwarded as the String the library supplied, without parsing.
        intent.putExtra("com.galrelin.common.bluebuddy.ble.samsung.SamsungBLEClientProfile.RSSI",
                value);
        eventQueue.enqueueBroadcast(intent);
    }

    @Override
    public void onLEDeviceConnected(BluetoothDevice device) {
            Log.i("SamsungBLEClientProfile", "onLEDeviceConnected");
            super.onLEDeviceConnected(device);

            Intent intent = new Intent();
            intent.setAction("com.galrelin.common.bluebuddy.ble.samsung.SamsungBLEClientProfile.LE_DEVICE_CONNECTED");
            intent.putExtra("com.galrelin.common.bluebuddy.ble.samsung.SamsungBLEClientProfile.BLUETOOTH_DEVICE", device);
            eventQueue.enqueueBroadcast(intent);
    }

    @Override
    public void onLEDeviceDisconnected(BluetoothDevice device) {
            Log.i("SamsungBLEClientProfile", "onLEDeviceDisconnected");
            super.onLEDeviceDisconnected(device);

            Intent intent = new Intent();
            intent.setAction("com.galrelin.common.bluebuddy.ble.samsung.SamsungBLEClientProfile.LE_DEVICE_DISCONNECTED");
            intent.putExtra("com.galrelin.common.bluebuddy.ble.samsung.SamsungBLEClientProfile.BLUETOOTH_DEVICE", device);
            eventQueue.enqueueBroadcast(intent);
    }

    @Override
    public void onLELinkLoss(BluetoothDevice device) {
            Log.i("SamsungBLEClientProfile", "onLELinkLoss");
            super.onLELinkLoss(device);

            Intent intent = new Intent();
            intent.setAction("com.galrelin.common.bluebuddy.ble.samsung.SamsungBLEClientProfile.LE_DEVICE_LINKLOSS");
            intent.putExtra("com.galrelin.common.bluebuddy.ble.samsung.SamsungBLEClientProfile.BLUETOOTH_DEVICE", device);
            eventQueue.enqueueBroadcast(intent);
    }
    /**
     * Keeps two FIFO queues, each guarded by its own monitor. Enqueuing can happen from any
     * thread, while the loop drains the queues on the worker thread.
     */
    private class EventQueueTask extends AsyncTask<Object, Intent, Object> {
        private Queue<Runnable> runnableQueue = new LinkedList<Runnable>();
        private Queue<Intent> intentQueue = new LinkedList<Intent>();
        /**
         * The uuid of the most recent uuid-tagged request. Any plain enqueue resets it to null, so
         * the next uuid request is always queued.
         */
        private String lastUuid = null;
        public EventQueueTask() {
        }
        public void enqueueBroadcast(Intent intent) {
            if (isCancelled()) return;
            synchronized (intentQueue) {
                intentQueue.add(intent);
            }
        }
        public void enqueueRunnable(Runnable runnable) {
            if (isCancelled()) return;
            synchronized (runnableQueue) {
                runnableQueue.add(runnable);
                lastUuid = null;
                Log.d("SamsungBLEClientProfile", "enqueue event: length=" + runnableQueue.size());
            }
        }
        /**
         * Example: with one item pending and lastUuid null, a call for "A" is queued and lastUuid
         * becomes "A". A second call for "A" sees a non-empty queue with a matching lastUuid and
         * is skipped. A call for "B" is then queued. Only non-emptiness is checked, not whether
         * the earlier "A" is still queued.
         */
        public void enqueueRunnableForUuid(Runnable runnable, String uuid) {
            int size;
            synchronized (runnableQueue) {
                size = runnableQueue.size();
            }
            if (size == 0) enqueueRunnable(runnable);
            else if (uuid == null || lastUuid == null) enqueueRunnable(runnable);
            else if (!uuid.equals(lastUuid))enqueueRunnable(runnable);

            // Set after enqueueRunnable, which clears the field, so the new uuid is what remains.
            lastUuid = uuid;
            Log.d("SamsungBLEClientProfile", "enqueue event: uuid=" + uuid);

        }
        /**
         * Sends only a batch of exactly one Intent, which is what doInBackground publishes.
         */
        protected void publishIntent(Intent... intents) {
            if (intents == null || intents.length != 1) return;
            context.sendBroadcast(intents[0]);
        }
        @Override
        protected Object doInBackground(Object... objects) {
            // Each pass runs at most one Runnable and posts at most one Intent, so work and
            // broadcasts interleave.
            while (!isCancelled()) {
                Runnable runnable = null;
                synchronized (runnableQueue) {
                    if (!runnableQueue.isEmpty()) {
                        Log.d("SamsungBLEClientProfile", "event");
                        runnable = runnableQueue.poll();
                    }
                }
                // Runs outside the lock, so enqueuers are not blocked while a slow library call
                // executes.
                if (runnable != null) runnable.run();

                Intent intent = null;
                synchronized (intentQueue) {
                    if (!intentQueue.isEmpty()) {
                        intent = intentQueue.poll();
                        Log.d("SamsungBLEClientProfile", "post: " + intent.getAction());
                    }
                }
                // publishProgress delivers the Intent to onProgressUpdate on the main thread.
                if (intent != null) publishProgress(intent);

                // The thread sleeps only when both queues were empty, so an idle queue is polled
                // every 300 ms. An interrupt from cancel(true) ends the sleep early.
                if (intent == null && runnable == null) {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException ignored) { }
                }
            }
            return null;
        }
        @Override
        protected void onProgressUpdate(Intent... progress) {
            // Runs on the main thread, where the broadcast is sent.
            publishIntent(progress);
        }
    }
}
