/*
 * Drives one BLE device through the shared a_2 proxy from GattProxyProvider, with proxy events
 * arriving through GattCallbackRouter. Reads, writes and notify changes are serialized: each is a
 * Runnable handed to enqueue, which runs it at once when idle or queues it, and the router calls
 * onConnectionLost on completion to start the next one. connect registers this client with the
 * router, which then calls onConnected and onDisconnected; the latter fills gattService and
 * notifyService, which characteristic lookups and getDeviceInfo depend on.
 */
package com.galrelin.common.bluebuddy.ble.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import com.galrelin.common.bluebuddy.BlueBuddyConnection;
import com.galrelin.common.bluebuddy.CharacteristicChangeListener;
import com.galrelin.common.bluebuddy.ConnectionStateCallback;
import com.galrelin.common.bluebuddy.DeviceInfoCallback;
import com.galrelin.common.bluebuddy.GattUuids;
import com.galrelin.common.bluebuddy.RssiListener;
import com.samsung.a.a.a.a.d;
import com.samsung.a.a.a.a.e;
import com.samsung.a.a.a.a.h;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

public class GattClient implements BlueBuddyConnection {

	private GattCallbackRouter callbackRouter;
	private com.samsung.a.a.a.a.a_2 gatt;
	private h gattService;
	private h notifyService;
	private BluetoothDevice device;
	private ConnectionStateCallback connectionCallback;
	/**
	 * FIFO of operations waiting behind the one in flight; busy stays true from the first start
	 * until the queue drains.
	 */
	private Queue<Runnable> operationQueue;
	private boolean busy;

	public GattClient(BluetoothDevice device)
	{
		callbackRouter = GattCallbackRouter.getInstance();
		gatt = GattProxyProvider.getGattProxy();
		if(gatt == null)
		{
			// Thrown when a client is built before the provider's ServiceListener has received the
			// proxy.
			throw new IllegalStateException("GATT proxy has not been initialized.");
		}
		// The proxy's e must return true for the device before anything is stored.
		if(!gatt.e(device))
		{
			throw new IllegalArgumentException("Supplied BluetoothDevice was not a BLE device.");
		}
		this.device = device;
		operationQueue = new LinkedList<Runnable>();
		busy = false;
	}

	/**
	 * Searches only the data service chosen in onDisconnected and returns null while gattService
	 * is unset; UUID.fromString throws IllegalArgumentException for a malformed string.
	 */
	private d findCharacteristic(String uuid) {
		d rc = null;
		if(gattService != null) {
			rc = gattService.a(UUID.fromString(uuid));
		}
		return rc;
	}

	/**
	 * Only one GATT operation may be pending at a time, so operations are queued while another
	 * one is in progress. The connection callback is notified when the client becomes busy.
	 * @param runnable the GATT operation to run
	 * @return always true
     */
	private boolean enqueue(Runnable runnable)
	{
		boolean rc = true;
		// Checking the queue as well as busy keeps first-in-first-out order if an entry is still
		// waiting.
		if(busy || operationQueue.size() > 0) {
			operationQueue.add(runnable);
		} else {
			busy = true;
			if(connectionCallback != null) {
				// busy is already true here, so a callback that enqueues from this call is queued
				// rather than run nested.
				connectionCallback.onConnectionLost();
			}
			// Runs on the caller's thread; its completion arrives later through onConnectionLost.
			runnable.run();
		}
		return rc;
	}

	/**
	 * Called when a pending GATT operation has finished. Runs the next queued operation, or marks
	 * the client idle and notifies the connection callback when the queue is empty.
	 */
	private void onConnectionFailed()
	{
		// busy stays true while queued items run, so only an empty queue clears it and fires
		// onConnectionFailed; three reads enqueued back to back need three completions before that
		// happens.
		if(operationQueue.size() > 0) {

			Runnable runnable = operationQueue.poll();
			if(runnable != null) {
				// run the next queued operation
				runnable.run();
			}
		} else {
			busy = false;
			if(connectionCallback != null) {
				connectionCallback.onConnectionFailed();
			}
		}
	}

	/**
	 * Called by the GATT callback when a read or write operation has completed.
	 */
	public void onConnectionLost()
	{
		// The router also calls this for descriptor read and write callbacks, never checking
		// status.
		onConnectionFailed();
	}

	/**
	 * Called when the connection state changes to connected. Only the device supplied to the
	 * constructor is accepted; any other device throws an exception.
	 * @param device the connected device
     */
	public void onConnected(BluetoothDevice device)
	{
		// Compared by address string, so a different BluetoothDevice object for the same device
		// passes.
		if(!device.getAddress().equals(this.device.getAddress()))
		{
			throw new IllegalArgumentException("Unexpected device connected.");
		}
		gatt.b(device);
	}

	/**
	 * Called when service discovery has finished. Keeps the supported data service and the
	 * device information service, and queues reads of all device information characteristics.
	 * @param device the device whose services were discovered
     */
	public void onDisconnected(BluetoothDevice device)
	{
		if(!device.getAddress().equals(this.device.getAddress()))
		{
			throw new IllegalArgumentException("Unexpected device connected.");
		}
		// Each service matches at most one branch, and later matches overwrite earlier ones, so if
		// several data services are listed the last one is kept.
		List<h> services = gatt.c(device);
		for(final h service : services)
		{
			if(service.b().toString().equals(GattUuids.uuidFf18) ||
					service.b().toString().equals(GattUuids.uuidFf1a) ||
					service.b().toString().equals(GattUuids.uuidFf1d) ||
					service.b().toString().equals(GattUuids.uuidFf1f) ||
					service.b().toString().equals(GattUuids.uuidFf15) ||
					service.b().toString().equals(GattUuids.uuidFf19) ||
					service.b().toString().equals(GattUuids.uuidFf30) ||
					service.b().toString().equals(GattUuids.uuidFf31) ||
					service.b().toString().equals(GattUuids.uuidFf32) ||
					service.b().toString().equals(GattUuids.uuidFf0f))
			{
				gattService = service;
			}
			else if(service.b().toString().equals(GattUuids.uuidDeviceInformation))
			{
				notifyService = service;
				// Each read goes through enqueue, so the first starts at once and the rest follow
				// one per completion; with six characteristics the router must report six
				// completions before the client goes idle.
				for(final d characteristic : (List<d>) notifyService.e())
				{
					enqueue(new Runnable() {
						@Override
						public void run() {
							gatt.a(characteristic);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean canNotifyCharacteristic(String uuid) {
		boolean rc = false;
		d characteristic = findCharacteristic(uuid);
		if (characteristic != null) {
			// 0x10 equals BluetoothGattCharacteristic.PROPERTY_NOTIFY; a d() value of 0x12 gives
			// true, 0x02 gives false.
			if ((characteristic.d() & 0x10) != 0) {
				rc = true;
			}
		}
		return rc;
	}

	@Override
	public void cancelReadOperation() {
		// Only stops delivery; a pending read still completes and still advances the queue.
		callbackRouter.setReadListener(null);
	}

	@Override
	public boolean connect(String macAddress) {
		// The router forwards connection events to the last registered client only, so connecting
		// another client redirects them.
		callbackRouter.setGattClient(this);
		return gatt.a(device, false);
	}

	@Override
	public boolean disconnect() {
		gatt.a(device);
		// The queue is dropped and busy cleared without calling the connection callback, so the
		// next enqueue starts fresh.
		operationQueue.clear();
		busy = false;
		return true;
	}

	@Override
	public byte[] getCharacteristicValue(String uuid) {
		d characteristic = findCharacteristic(uuid);
		return characteristic.f();
	}

	@Override
	public String getDeviceAddress() {
		return device.getAddress();
	}

	@Override
	public boolean getDeviceInfo(DeviceInfoCallback callback) {
		// notifyService is set only when discovery found the device information service; before
		// that this throws NullPointerException.
		List<d> characteristics = notifyService.e();
		DeviceInfoCallback.DeviceInfo info = new DeviceInfoCallback.DeviceInfo();
		for(d characteristic : characteristics)
		{
			// Takes bits 32 to 47 of the UUID: for 00002a29-0000-1000-8000-00805f9b34fb the high
			// long is 0x00002a2900001000, shifting gives 0x00002a29 and masking gives 0x2A29, the
			// manufacturer name. Ids not in the switch are ignored.
			int shortUuid = (int)((characteristic.b().getMostSignificantBits() >> 32) & 0x0000FFFF);
			switch(shortUuid)
			{
				case 0x2A29:
					info.manufacturerName = characteristic.a(0);
					break;
				case 0x2A24:
					info.modelNumber = characteristic.a(0);
					break;
				case 0x2A25:
					info.serialNumber = characteristic.a(0);
					break;
				case 0x2A26:
					info.firmwareRevision = characteristic.a(0);
					break;
				case 0x2A27:
					info.hardwareRevision = characteristic.a(0);
					break;
				case 0x2A28:
					info.softwareRevision = characteristic.a(0);
					break;
				case 0xFF29:
					info.vendorInfo = characteristic.a(0);
					break;
			}

		}
		info.address = device.getAddress();
		// Called synchronously on the caller's thread, not through the router's handler.
		callback.onDeviceInfo(info);
		return true;
	}

	@Override
	public String getDeviceName() {
		return device.getName();
	}

	@Override
	public boolean getRssi(final RssiListener rssiListener) {
		// Stored in the shared router, so a later getRssi replaces it; it is called only for a
		// successful read.
		callbackRouter.setRssiListener(rssiListener);
		return gatt.d(device);
	}

	@Override
	public boolean hasCharacteristic(String uuid) {
		boolean rc = false;

		// Exact string match, so the uuid must be in the lowercase form UUID.toString produces.
		List<d> characteristics = gattService.e();
		for(int i = 0; i < characteristics.size(); i++)
		{
			if(characteristics.get(i).b().toString().equals(uuid)) {
				rc = true;
				break;
			}
		}

		return rc;
	}

	@Override
	public boolean isConnected() {
		return gatt.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED;
	}

	@Override
	public boolean readCharacteristic(final String uuid, final CharacteristicChangeListener callback) {
		return enqueue(new Runnable() {
			@Override
			public void run() {
				// Set when the operation starts rather than at enqueue time, so each queued read
				// delivers to its own callback.
				callbackRouter.setReadListener(callback);
				if(!gatt.a(findCharacteristic(uuid))) {
					// A false return is treated as completion so the queue moves on instead of
					// staying busy.
					onConnectionFailed();
				}
			}
		});
	}

	@Override
	public boolean removeCharacteristicNotify(final String uuid) {
		boolean rc = false;
		// Without a notify listener nothing is queued and false is returned.
		if(callbackRouter.hasNotifyListener()) {
			rc = enqueue(new Runnable() {
				@Override
				public void run() {
					d characteristic = findCharacteristic(uuid);
					gatt.a(characteristic, false);
					e descriptor = characteristic.a(UUID.fromString(GattUuids.uuidClientConfig));
					descriptor.a(e.c);
					if(gatt.a(descriptor)) {
						// Cleared only after the descriptor step returns true, so notifications
						// keep arriving until then.
						callbackRouter.setNotifyListener(null);
					} else {
						onConnectionFailed();
					}

				}
			});
		}
		return rc;
	}

	@Override
	public boolean setCharacteristic(final String uuid, final byte[] value) {
		return enqueue(new Runnable() {
			@Override
			public void run() {
				d characteristic = findCharacteristic(uuid);
				characteristic.a(value);
				gatt.b(characteristic);
			}
		});
	}

	@Override
	public boolean setCharacteristicNotify(final String uuid, final CharacteristicChangeListener callback) {
		boolean rc = false;
		// A second call while a listener is set returns false and changes nothing.
		if(!callbackRouter.hasNotifyListener()) {
			// Set before queuing, so notifications that arrive before the descriptor step are
			// still delivered and a concurrent call is refused at once.
			callbackRouter.setNotifyListener(callback);
			rc = enqueue(new Runnable() {
				@Override
				public void run() {
					d characteristic = findCharacteristic(uuid);
					gatt.a(characteristic, true);
					e descriptor = characteristic.a(UUID.fromString(GattUuids.uuidClientConfig));
					descriptor.a(e.a);
					gatt.a(descriptor);
				}
			});
		}
		return rc;
	}

	@Override
	public void setOnConnectionStateChangedCallback(ConnectionStateCallback callback) {
		connectionCallback = callback;
		// The same callback also receives the router's connected and disconnected events.
		callbackRouter.setConnectionCallback(callback);
	}
}
