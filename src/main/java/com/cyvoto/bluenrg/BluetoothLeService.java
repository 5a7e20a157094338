/*
 * Runs a bound Android service that owns one BLE GATT client and turns its callbacks into app-wide
 * broadcasts. A client binds, calls initialize() to get the adapter, then connect(address).
 * Connection, service discovery and incoming values come back asynchronously through
 * mGattCallback, which re-broadcasts them as ACTION_* intents. For value broadcasts, EXTRA_DATA is
 * a semicolon-separated string led by a numeric sensor code. Characteristic reads pass through a
 * FIFO queue so the callback can start the next read after each one completes. The GATT handle and
 * read queue are shared between the public methods and the callbacks, and are dropped on
 * disconnect, on unbind and when connecting to another address.
 */
package com.cyvoto.bluenrg;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * Service for managing connection and data communication with a GATT server hosted on a
 * given Bluetooth LE device.
 */
public class BluetoothLeService extends Service {
	private final static String TAG = BluetoothLeService.class.getSimpleName();

	private static final int ACCESS_COARSE_LOCATION_REQUEST =2;


	/**
	 * Custom 128-bit characteristic UUIDs that broadcastUpdate() matches to pick a decoder and
	 * setCharacteristicNotification() matches to pick which characteristics get notifications.
	 */
	public static final UUID UUID_ACCELERATION = UUID.fromString("340a1b80-cf4b-11e1-ac36-0002a5d5c51b");
	public static final UUID UUID_FREE_FALL = UUID.fromString("e23e78a0-cf4a-11e1-8ffc-0002a5d5c51b");
	public static final UUID UUID_GPS = UUID.fromString("612c3ab0-cf4c-11e1-cb48-0002a5d5c51b");
	public static final UUID UUID_HR = UUID.fromString("661203c0-cf4d-11e1-cb60-0002a5d5c51b");
	public static final UUID UUID_ECG = UUID.fromString("661203d0-cf4d-11e1-cb60-0002a5d5c51b");


	public static final UUID UUID_COM_PORT = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

	/**
	 * Environmental characteristics decoded in broadcastUpdate(); they have no branch in
	 * setCharacteristicNotification(), so enabling notifications for them there returns false
	 * without writing the descriptor.
	 */
	public static final UUID UUID_TEMPERATURE = UUID.fromString("a32e5520-e477-11e2-a9e3-0002a5d5c51b");
	public static final UUID UUID_PRESSURE = UUID.fromString("cd20c480-e48b-11e2-840b-0002a5d5c51b");
	public static final UUID UUID_HUMIDITY = UUID.fromString("01c50b60-e48c-11e2-a073-0002a5d5c51b");


	/**
	 * Standard Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE
	 * or DISABLE_NOTIFICATION_VALUE to it turns server notifications on or off.
	 */
	public static final UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	public static final UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID1 = UUID.fromString("00002902-0000-1000-8000-00805f9b34fc");



	/**
	 * Intent actions sent with sendBroadcast(); receivers must register for these exact strings.
	 */
	public final static String ACTION_GATT_CONNECTED =
			"com.cyvoto.bluenrg.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED =
			"com.cyvoto.bluenrg.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED =
			"com.cyvoto.bluenrg.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_AVAILABLE =
			"com.cyvoto.bluenrg.ACTION_DATA_AVAILABLE";
	/**
	 * Key for the payload string; its first field, before the first ';', is the code 0 to 9 that
	 * says which decoder produced it.
	 */
	public final static String EXTRA_DATA =
			"com.cyvoto.bluenrg.EXTRA_DATA";



	/**
	 * Returned from onBind so callers in the same process can reach this instance through
	 * LocalBinder.getService().
	 */
	private final IBinder mBinder = new LocalBinder();

	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Address of the last connect() target; together with mBluetoothGatt it lets a repeated
	 * connect() to the same device reuse the existing client.
	 */
	private String mBluetoothDeviceAddress;
	/**
	 * Null until connect() and again after disconnection or unbind; most public methods return
	 * early while it is null.
	 */
	private BluetoothGatt mBluetoothGatt;

	/**
	 * Pending reads in request order; the head is the read currently in flight, so
	 * onCharacteristicRead removes it and then starts the new head.
	 */
	private Queue<BluetoothGattCharacteristic> characteristicReadQueue =
			new LinkedList<BluetoothGattCharacteristic>();

	/**
	 * Set by the connection callback and cleared on unbind; connect() reports it when reusing an
	 * existing client.
	 */
	private boolean isConnected = false;

	// Implements callback methods for GATT events that the app cares about.  For example,
	// connection change and services discovered.
	private final BluetoothGattCallback mGattCallback =
			new BluetoothGattCallback() {
				@Override
				public void onConnectionStateChange(BluetoothGatt gatt, int status,
													int newState) {
					// Discovery is started only once the link is up, and its outcome arrives in
					// onServicesDiscovered.
					if (newState == BluetoothProfile.STATE_CONNECTED) {
						isConnected = true;
						broadcastUpdate(ACTION_GATT_CONNECTED);
						Log.d(TAG, "Connected to GATT server.");
						Log.d(TAG, "Attempting to start service discovery:" +
								mBluetoothGatt.discoverServices());
					} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
						isConnected = false;
						Log.d(TAG, "Disconnected from GATT server.");
						Log.d(TAG, "Closing GATT server.");
						// The closed GATT is dropped so that connect() creates a fresh connection
						// next time. The stored address is kept; the reads still queued are lost.
						gatt.close();
						mBluetoothGatt = null;
						characteristicReadQueue.clear();
						broadcastUpdate(ACTION_GATT_DISCONNECTED);
					}
				}

				@Override
				public void onServicesDiscovered(BluetoothGatt gatt, int status) {
					// Clients should wait for this broadcast before calling
					// getSupportedGattServices(), whose list is filled by discovery.
					if (status == BluetoothGatt.GATT_SUCCESS) {
						Log.d(TAG, "BluetoothGattCallback.onServicesDiscovered status = GATT_SUCCESS");
						broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
					} else {
						Log.d(TAG, "onServicesDiscovered received: " + status);
					}
				}

				@Override
				public void onCharacteristicRead(BluetoothGatt gatt,
												 BluetoothGattCharacteristic characteristic,
												 int status) {

					// Drops the head, which is the read that just completed, before deciding
					// whether another read is pending.
					characteristicReadQueue.remove();

					// A failed read is only logged; it was already dequeued, so the queue still
					// advances.
					if (status == BluetoothGatt.GATT_SUCCESS) {
						broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
					} else {
						Log.d(TAG, "BluetoothGattCallback.onCharacteristicRead error: " + status);
					}

					// Chains the next read here because the GATT client handles one outstanding
					// read at a time; element() leaves it at the head until its own callback
					// removes it.
					if (characteristicReadQueue.size() > 0)
						mBluetoothGatt.readCharacteristic(characteristicReadQueue.element());
				}

				@Override
				public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
					if (status == BluetoothGatt.GATT_SUCCESS) {
						Intent intent = new Intent(ACTION_DATA_AVAILABLE);
						// RSSI uses code 8, so a reading of -67 dBm is sent as "8;-67".
						intent.putExtra(EXTRA_DATA, "8;" + rssi);
						sendBroadcast(intent);
					} else {
						Log.d(TAG, "BluetoothGattCallback.onReadRemoteRssi error: " + status);
					}
				}

				@Override
				public void onDescriptorWrite(BluetoothGatt gatt,
											  BluetoothGattDescriptor descriptor,
											  int status) {
					if (status == BluetoothGatt.GATT_SUCCESS) {
						Log.d(TAG, "BluetoothGattCallback.onDescriptorWrite Wrote GATT Descriptor successfully.");
					} else {
						Log.d(TAG, "BluetoothGattCallback.onDescriptorWrite Error writing GATT Descriptor: " + status);
					}
				}

				@Override
				public void onCharacteristicChanged(BluetoothGatt gatt,
													BluetoothGattCharacteristic characteristic) {
					// Notification values go through the same decoder as read results.
					broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
				}
			};

	/**
	 * Sends an action with no extras, used for connection and discovery events.
	 */
	private void broadcastUpdate(final String action) {
		final Intent intent = new Intent(action);
		sendBroadcast(intent);
	}

	/**
	 * Decodes the characteristic value by UUID into EXTRA_DATA and always broadcasts the intent,
	 * even when a branch adds no extra.
	 */
	private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
		final Intent intent = new Intent(action);


		final String BYTES_TO_STRING = "%02X ";
		final byte[] data;

		// Text payload: the raw bytes become a String in the platform charset, prefixed with code
		// 9.
		if (UUID_COM_PORT.equals(characteristic.getUuid())) {

			data = characteristic.getValue();
			intent.putExtra(EXTRA_DATA, "9;" + new String(data));

		} else if (UUID_ACCELERATION.equals(characteristic.getUuid())) {

			data = characteristic.getValue();
			// Reads four little-endian signed 16-bit values; for example, bytes 10 00 F0 FF give
			// x=16 and y=-16. Any other length sends the intent without EXTRA_DATA.
			if (data.length == 8) {
				int x = ByteBuffer.wrap(data, 0, 2).order(ByteOrder.LITTLE_ENDIAN).getShort();
				int y = ByteBuffer.wrap(data, 2, 2).order(ByteOrder.LITTLE_ENDIAN).getShort();
				int z = ByteBuffer.wrap(data, 4, 2).order(ByteOrder.LITTLE_ENDIAN).getShort();
				int r = ByteBuffer.wrap(data, 6, 2).order(ByteOrder.LITTLE_ENDIAN).getShort();

				intent.putExtra(EXTRA_DATA, "0;" + x + ";" + y + ";" + z + ";" + r);
			}

		}else if (UUID_TEMPERATURE.equals(characteristic.getUuid())) {
			// Signed 16-bit value at offset 0, in tenths, so raw 235 becomes 23.5 and raw -50
			// becomes -5.0.
			float temperature = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 0)/10f;
			intent.putExtra(EXTRA_DATA, "1;" + temperature);

		}else if (UUID_PRESSURE.equals(characteristic.getUuid())) {

			// Builds an unsigned little-endian integer from however many bytes arrive. Bytes 10 27
			// 00 give 16 + 39*256 = 10000, broadcast as 100.0. The 0xff mask stops sign extension
			// of bytes above 0x7F.
			long pressure = 0;
			data = characteristic.getValue();
			for (int i = 0; i < data.length; i++)
				pressure += ((long) data[i] & 0xffL) << (8 * i);
			intent.putExtra(EXTRA_DATA, "2;" + (pressure / 100f));

		}else if (UUID_HUMIDITY.equals(characteristic.getUuid())) {
			// Unsigned 16-bit value in tenths, so raw 456 becomes 45.6.
			float humidity = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0)/10f;
			intent.putExtra(EXTRA_DATA, "3;" + humidity);

		}else if (UUID_FREE_FALL.equals(characteristic.getUuid())) {
			// Only the event is reported; the value bytes are not read.
			intent.putExtra(EXTRA_DATA, "4; ");

		}else if (UUID_GPS.equals(characteristic.getUuid())) {

			data = characteristic.getValue();
			// Needs at least 13 bytes. Latitude and longitude are little-endian 32-bit ints, speed
			// and fix are 16-bit shorts, and the last field is one signed byte. Extra bytes are
			// ignored, and shorter values send no extra.
			if (data.length >= 13) {
				int lat = ByteBuffer.wrap(data, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
				int lng = ByteBuffer.wrap(data, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
				int speed = ByteBuffer.wrap(data, 8, 2).order(ByteOrder.LITTLE_ENDIAN).getShort();
				int fix = ByteBuffer.wrap(data, 10, 2).order(ByteOrder.LITTLE_ENDIAN).getShort();
				int seconds = data[12];

				intent.putExtra(EXTRA_DATA, "5;" + lat + ";" + lng + ";" + speed + ";" + fix + ";" + seconds);
			}

		}else if (UUID_HR.equals(characteristic.getUuid())) {

			data = characteristic.getValue();
			// Writes each byte as a signed decimal with a trailing ';', so bytes 05 FF give
			// "6;5;-1;".
			String dataStr = "6;";
			for (int i = 0; i < data.length; i++)
				dataStr += data[i] + ";";
			intent.putExtra(EXTRA_DATA, dataStr);

		}else if (UUID_ECG.equals(characteristic.getUuid())) {

			data = characteristic.getValue();
			// Same layout as the HR branch, under code 7.
			String dataStr = "7;";
			for (int i = 0; i < data.length; i++)
				dataStr += data[i] + ";";
			intent.putExtra(EXTRA_DATA, dataStr);

		}else {

			// Unknown characteristics send the bytes as text, then a newline, then hex pairs;
			// bytes 41 42 give "AB\n41 42 ". A null or empty value sends no extra.
			data = characteristic.getValue();
			if (data != null && data.length > 0) {
				final StringBuilder dataBuildString = new StringBuilder(data.length);
				for(byte byteChar : data)
					dataBuildString.append(String.format(BYTES_TO_STRING, byteChar));

				intent.putExtra(EXTRA_DATA, new String(data) + "\n" + dataBuildString.toString());
			}

		}

		sendBroadcast(intent);
	}

	/**
	 * Lets a same-process client obtain the service object; getService() is package-private, so
	 * only classes in this package can call it.
	 */
	public class LocalBinder extends Binder {
		BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
        //Start  when activity is binded to this service
        Log.d(TAG, "Service bound");
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
        //Close the GATT connection when the activity unbinds from this service
		// After using a given device, you should make sure that BluetoothGatt.close() is called
		// such that resources are cleaned up properly.  In this particular example, close() is
		// invoked when the UI is disconnected from the Service.
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
			isConnected = false;
			characteristicReadQueue.clear();
		}
        Log.d(TAG, "Service unbound");
		return super.onUnbind(intent);
	}

	/**
	 * Must succeed before use: connect(), disconnect(), readCharacteristic() and
	 * setCharacteristicNotification() return early while mBluetoothAdapter is null. The manager is
	 * cached across calls but the adapter is fetched again each time. False means either one was
	 * unavailable.
	 */
	public boolean initialize() {
		// Get a reference to BluetoothAdapter through BluetoothManager.
		if (mBluetoothManager == null) {
			mBluetoothManager =
					(BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
			Log.d(TAG, "BluetoothManager successfully initialized.");
		}

		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}
		Log.d(TAG, "BluetoothAdapter successfully obtained.");

		return true;
	}

	/**
	 * Returns true once a connection attempt starts, not when it completes; success is reported
	 * later by ACTION_GATT_CONNECTED.
	 */
	public boolean connect(final String address) {
		if (mBluetoothAdapter == null || address == null) {
			Log.d(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}

		// Previously connected device.  Try to reconnect.
		if (mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress)
				&& mBluetoothGatt != null) {
			Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
            // A repeat call for the same device starts nothing new; it only reports whether the
            // existing client is connected, so false can also mean a connection still pending.
            if (isConnected == true) {
				Log.d(TAG, "mBluetoothGatt connected.");
				return true;
			} else {
				Log.d(TAG, "mBluetoothGatt not connected.");
				return false;
			}
		}

		final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		if (device == null) {
			Log.d(TAG, "Device not found.  Unable to connect.");
			return false;
		}
		// A GATT client for another device is closed first, with the reads queued on it.
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			characteristicReadQueue.clear();
		}
		// We want to directly connect to the device, so we are setting the autoConnect
		// parameter to false.
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		// Its boolean result is ignored; connect() returns true either way.
		refreshDeviceCache(mBluetoothGatt);
		Log.d(TAG, "Trying to create a new connection.");
		// Recorded only after a client was created, so a failed device lookup leaves the previous
		// address in place.
		mBluetoothDeviceAddress = address;
		return true;
	}

	public void disconnect() {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.d(TAG, "BluetoothAdapter not initialized");
			return;
		}

		Log.d(TAG, "calling mBluetoothGatt.disconnect()");
		// Only requests the disconnect; the client is closed and nulled later in
		// onConnectionStateChange.
		mBluetoothGatt.disconnect();
	}

	/**
	 * Queues the read; its result arrives as ACTION_DATA_AVAILABLE through broadcastUpdate().
	 */
	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.d(TAG, "BluetoothAdapter not initialized");
			return;
		}

		characteristicReadQueue.add(characteristic);

		// Read right away if this is the only queued item or the queue has grown past 5;
		// otherwise the next queued read is issued from the read callback above.
		if ((characteristicReadQueue.size() == 1) || (characteristicReadQueue.size() > 5)) {
			mBluetoothGatt.readCharacteristic(characteristic);
		}
	}
	public boolean readRemoteRssi() {
		// RSSI is only requested while there is a GATT and no characteristic reads are queued, so
		// it does not compete with them. Otherwise false is returned and nothing is sent.
		if(mBluetoothGatt != null && characteristicReadQueue.size() == 0)
			return mBluetoothGatt.readRemoteRssi();
		return false;
	}

	/**
	 * Enables local delivery, then writes the configuration descriptor so the device sends
	 * notifications. The return value says whether that write was started; its outcome is only
	 * logged in onDescriptorWrite.
	 */
	public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
												 boolean enabled) {

		final BluetoothGattDescriptor descriptor;

		if ((mBluetoothAdapter == null) || (mBluetoothGatt == null)) {
			Log.d(TAG, "BluetoothAdapter not initialized");
			return false;
		}
		// This local switch runs for every characteristic, including those that then reach the
		// final else and return false.
		mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);


		if (UUID_COM_PORT.equals(characteristic.getUuid())) {
			Log.d(TAG, "UUID_COM_PORT setCharacteristicNotification");
			descriptor = characteristic.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
		}else if (UUID_FREE_FALL.equals(characteristic.getUuid())) {
			Log.d(TAG, "UUID_FREE_FALL setCharacteristicNotification");
			descriptor = characteristic.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
		}else if (UUID_ACCELERATION.equals(characteristic.getUuid())) {
			Log.d(TAG, "UUID_ACCELERATION setCharacteristicNotification");
			descriptor = characteristic.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
		}else if (UUID_GPS.equals(characteristic.getUuid())) {
			Log.d(TAG, "UUID_GPS setCharacteristicNotification");
			descriptor = characteristic.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
		}else if (UUID_HR.equals(characteristic.getUuid())) {
			Log.d(TAG, "UUID_HR setCharacteristicNotification");
			descriptor = characteristic.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
		}else if (UUID_ECG.equals(characteristic.getUuid())) {
			Log.d(TAG, "UUID_ECG setCharacteristicNotification");
			descriptor = characteristic.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
		}else{
			return false;
		}

		descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);


		return mBluetoothGatt.writeDescriptor(descriptor);
	}

	/**
	 * Null before connect() or after disconnection; otherwise the list from the last discovery.
	 */
	public List<BluetoothGattService> getSupportedGattServices() {
		if (mBluetoothGatt == null) return null;
		return mBluetoothGatt.getServices();
	}

	//Used to refresh device cache once connection is obtained before calling get Services
	private boolean refreshDeviceCache(BluetoothGatt gatt){
		try {
			Method refreshMethod = gatt.getClass().getMethod("refresh");
			if (refreshMethod != null) {
				return (Boolean) refreshMethod.invoke(gatt);
			}
		}
		catch (Exception e) {
			Log.e(TAG, "An exception occured while refreshing device");
		}
		return false;
	}
}
