/*
 * Drives MainActivity with a real BluetoothLeService and uses ShadowBluetoothGatt in place of the
 * board. Start.launch binds the service and opens the screen before each test. connectBoard types
 * the address, takes the newest GATT for it, gives that GATT the shared board service with
 * whatever characteristics sensor() has added, and reports the connection. Every step idles the
 * main looper so that broadcasts and posted RSSI requests have run before the assertions. notify()
 * hands a value straight to the GATT callback and returns the EXTRA_DATA of the last broadcast.
 */
package com.cyvoto.bluenrg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The app as the manifest and the launcher screen join it. ShadowBluetoothGatt stands in for the
 * sensor board.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final String ADDRESS = "00:11:22:33:AA:BB";
	private static final String OTHER_ADDRESS = "00:11:22:33:44:55";

	private ServiceController<BluetoothLeService> service;
	private ActivityController<? extends Activity> screen;
	private Activity activity;
	/**
	 * JUnit makes a new test instance for each test, so each test starts with an empty board that
	 * only its own sensor() calls fill.
	 */
	private final BluetoothGattService board =
			new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);

	@Before
	public void launch() throws Exception {
		// The service is created here rather than by bindService so that tests can call it
		// directly and unbind it themselves.
		service = Robolectric.buildService(BluetoothLeService.class).create();
		screen = Start.launch(service.get());
		activity = screen.get();
	}

	@Test
	public void startBindsTheServiceAndInitializesBluetooth() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof CyvotoBLEapp);
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
		// connect() makes a GATT only once initialize() has found the adapter
		type(ADDRESS);
		assertEquals(1, gatts(ADDRESS).size());
		// An empty status shows that neither bluetooth_unavailable nor not_started was written.
		assertEquals("", text(R.id.status));
	}

	@Test
	public void connectShowsConnectedAndABadAddressShowsNotStarted() {
		// An empty address makes the connection fail to start, so the status becomes not_started.
		type("");
		assertEquals(activity.getString(R.string.not_started), text(R.id.status));
		// Another board first, left with a read unanswered; connecting to this one closes it
		type(OTHER_ADDRESS);
		BluetoothGatt other = gatts(OTHER_ADDRESS).get(0);
		// This read is queued on the other board's GATT and is never answered.
		unansweredRead();
		BluetoothGatt gatt = connectBoard();
		assertEquals(activity.getString(R.string.connected), text(R.id.status));
		assertTrue(shadowOf(other).isClosed());
		// RSSI still reaches the screen through the new GATT, so the unanswered read on the closed
		// one does not block it.
		assertEquals("-60", rssiShown(gatt));
	}

	@Test
	public void discoveryEnablesNotificationsOfListedSensorsOnly() {
		sensor(BluetoothLeService.UUID_ECG, BluetoothGattCharacteristic.PROPERTY_NOTIFY, new byte[0]);
		BluetoothGatt gatt = connectBoard();
		// The last descriptor write enabled notifications, because ECG has PROPERTY_NOTIFY and
		// connectBoard allowed notifications for it.
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
		// A read-only sensor is refused notification, and that false result is what makes
		// MainActivity read it instead.
		assertFalse(service.get().setCharacteristicNotification(
				sensor(BluetoothLeService.UUID_TEMPERATURE, BluetoothGattCharacteristic.PROPERTY_READ, new byte[0]), true));
	}

	@Test
	public void sensorsThatDoNotNotifyAreReadInTurnAndShown() {
		final int read = BluetoothGattCharacteristic.PROPERTY_READ;
		// Values are little-endian: EB 00 is 235, shown as 23.5; 10 27 00 is 10000, shown as
		// 100.0; C8 01 is 456, shown as 45.6.
		sensor(BluetoothLeService.UUID_TEMPERATURE, read, bytes(0xEB, 0x00));
		sensor(BluetoothLeService.UUID_PRESSURE, read, bytes(0x10, 0x27, 0x00));
		sensor(BluetoothLeService.UUID_HUMIDITY, read, bytes(0xC8, 0x01));
		// All three reads are answered in turn within the one idle inside connectBoard.
		connectBoard();
		assertEquals("23.5", text(R.id.temperature));
		assertEquals("100.0", text(R.id.pressure));
		assertEquals("45.6", text(R.id.humidity));
	}

	@Test
	public void rssiIsAskedEverySecondWhileConnectedOnly() {
		BluetoothGatt gatt = connectBoard();
		assertEquals("-60", rssiShown(gatt));
		shadowOf(gatt).notifyDisconnection(ADDRESS);
		shadowOf(gatt).setRssi(-70);
		// RSSI changes to -70 after the disconnection, yet three seconds later the screen still
		// shows -60, so the request chain has stopped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("-60", text(R.id.rssi));
		// The GATT was dropped: nothing to ask
		assertFalse(service.get().readRemoteRssi());
	}

	@Test
	public void eachSensorIsDecodedAndShownBesideItsLabel() {
		BluetoothGatt gatt = connectBoard();
		// Signed 16-bit little-endian values follow kind 0: 01 00 is 1, FE FF is -2, then 3 and 4.
		// With only two bytes, the last broadcast carries no EXTRA_DATA.
		assertEquals("0;1;-2;3;4", notify(gatt, BluetoothLeService.UUID_ACCELERATION, bytes(1, 0, 0xFE, 0xFF, 3, 0, 4, 0)));
		assertNull(notify(gatt, BluetoothLeService.UUID_ACCELERATION, bytes(1, 0)));
		// 15 FF is -235 as a signed 16-bit value, giving -23.5. 00 00 FF is 16711680 as unsigned
		// 24-bit, giving 167116.8. FF FF is 65535 unsigned, giving 6553.5.
		assertEquals("1;-23.5", notify(gatt, BluetoothLeService.UUID_TEMPERATURE, bytes(0x15, 0xFF)));
		assertEquals("2;167116.8", notify(gatt, BluetoothLeService.UUID_PRESSURE, bytes(0, 0, 0xFF)));
		assertEquals("3;6553.5", notify(gatt, BluetoothLeService.UUID_HUMIDITY, bytes(0xFF, 0xFF)));
		assertEquals("4; ", notify(gatt, BluetoothLeService.UUID_FREE_FALL, bytes(1)));
		// Thirteen bytes decode as 32-bit 1, 32-bit -1, 16-bit 2, 16-bit 3 and the signed byte FB
		// as -5; twelve bytes give no data.
		assertEquals("5;1;-1;2;3;-5", notify(gatt, BluetoothLeService.UUID_GPS,
				bytes(1, 0, 0, 0, 0xFF, 0xFF, 0xFF, 0xFF, 2, 0, 3, 0, 0xFB)));
		assertNull(notify(gatt, BluetoothLeService.UUID_GPS, bytes(1, 0, 0, 0, 0xFF, 0xFF, 0xFF, 0xFF, 2, 0, 3, 0)));
		// Heart rate and ECG list each byte signed and followed by ';', so FD becomes -3.
		assertEquals("6;5;-3;", notify(gatt, BluetoothLeService.UUID_HR, bytes(5, 0xFD)));
		assertEquals("7;5;-3;", notify(gatt, BluetoothLeService.UUID_ECG, bytes(5, 0xFD)));
		assertEquals("9;hi", notify(gatt, BluetoothLeService.UUID_COM_PORT, "hi".getBytes()));
		// A UUID outside the known sensors gives the text, a newline and then hex with a trailing
		// space, with no kind in front.
		assertEquals("A\n41 ", notify(gatt, UUID.randomUUID(), "A".getBytes()));

		// The broadcasts are delivered to the receiver only when the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		// The short acceleration and GPS values carried nothing, and the screen keeps the last ones
		assertEquals("1;-2;3;4", text(R.id.acceleration));
		assertEquals("-23.5", text(R.id.temperature));
		assertEquals("1;-1;2;3;-5", text(R.id.gps));
		assertEquals("5;-3;", text(R.id.heart_rate));
		assertEquals("hi", text(R.id.com_port));
		assertEquals("A\n41 ", text(R.id.other));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void ecgSamplesAreDrawnWithTheNewestAtTheRightEnd() {
		BluetoothGatt gatt = connectBoard();
		byte[] high = new byte[10];
		Arrays.fill(high, (byte) 100);
		notify(gatt, BluetoothLeService.UUID_ECG, high);
		byte[] low = new byte[10];
		Arrays.fill(low, (byte) -100);
		notify(gatt, BluetoothLeService.UUID_ECG, low);
		shadowOf(Looper.getMainLooper()).idle();

		View graph = activity.findViewById(R.id.ecg);
		Bitmap picture = Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888);
		graph.draw(new Canvas(picture));
		// Samples 236..245 are the first notification, 246..255 the newest; 0 fills the rest
		assertTrue(drawnAt(picture, 240, 100));
		assertTrue(drawnAt(picture, 250, -100));
		assertFalse(drawnAt(picture, 250, 100));
		assertTrue(drawnAt(picture, 100, 0));
	}

	@Test
	public void disconnectShowsDisconnectedAndAReconnectMakesANewGatt() {
		BluetoothGatt gatt = connectBoard();
		unansweredRead();
		// The click reaches MainActivity.onDisconnect.
		activity.findViewById(R.id.disconnect).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.disconnected), text(R.id.status));
		assertTrue(shadowOf(gatt).isClosed());
		gatt = connectBoard();
		// A reconnect makes a second GATT for the same address instead of reusing the closed one.
		assertEquals(2, gatts(ADDRESS).size());
		// The read lost with the link holds up nothing
		assertEquals("-60", rssiShown(gatt));
	}

	@Test
	public void leavingTheScreenUnbindsAndTheGattIsClosed() throws Exception {
		BluetoothGatt gatt = connectBoard();
		unansweredRead();
		screen.destroy();
		// destroy() runs onDestroy, which unbinds the activity's connection.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
		// Android's part: the last client is gone, so the service is unbound
		service.unbind();
		// The GATT is closed only once the service itself has been unbound.
		assertTrue(shadowOf(gatt).isClosed());
		// No RSSI request is left to run on the closed GATT
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// A new screen on the same service: the read closed with the GATT holds up nothing
		activity = Start.launch(service.get()).get();
		assertEquals("-60", rssiShown(connectBoard()));
	}

	// Types the address and taps Connect
	private void type(String address) {
		((EditText) activity.findViewById(R.id.address)).setText(address);
		// The click reaches MainActivity.onConnect, and the idle lets anything it posted run.
		activity.findViewById(R.id.connect).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<BluetoothGatt> gatts(String address) {
		// The shadow device keeps every GATT made for the address, oldest first.
		return shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).getBluetoothGatts();
	}

	// Connects to the board, which offers the sensors added so far
	private BluetoothGatt connectBoard() {
		type(ADDRESS);
		// Each connect makes a new GATT, so the newest one is the live one.
		BluetoothGatt gatt = gatts(ADDRESS).get(gatts(ADDRESS).size() - 1);
		shadowOf(gatt).addDiscoverableService(board);
		for (BluetoothGattCharacteristic characteristic : board.getCharacteristics())
			shadowOf(gatt).allowCharacteristicNotification(characteristic);
		shadowOf(gatt).notifyConnection(ADDRESS);
		// The connection broadcast, the service discovery and any reads it queues all complete in
		// this idle.
		shadowOf(Looper.getMainLooper()).idle();
		return gatt;
	}

	// A read of the service's that the board never answers
	private void unansweredRead() {
		// Properties 0 and a random UUID give a characteristic that the shadow board never
		// answers.
		service.get().readCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0));
	}

	// The board's RSSI is -60; returns what the screen shows a second later
	private String rssiShown(BluetoothGatt gatt) {
		shadowOf(gatt).setRssi(-60);
		// One second matches RSSI_INTERVAL_MS, so one more request runs before the view is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return text(R.id.rssi);
	}

	private BluetoothGattCharacteristic sensor(UUID uuid, int properties, byte[] value) {
		BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
				BluetoothGattCharacteristic.PERMISSION_READ);
		// Without this descriptor, enabling notifications would have nothing to write to.
		characteristic.addDescriptor(new BluetoothGattDescriptor(
				BluetoothLeService.CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
		characteristic.setValue(value);
		board.addCharacteristic(characteristic);
		return characteristic;
	}

	// The board notifies a value; returns the EXTRA_DATA that the service broadcast
	private static String notify(BluetoothGatt gatt, UUID uuid, byte[] value) {
		BluetoothGattCharacteristic characteristic =
				new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		characteristic.setValue(value);
		// Calling the callback directly plays the part of the board sending a notification.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		return sent.get(sent.size() - 1).getStringExtra(BluetoothLeService.EXTRA_DATA);
	}

	// Whether EcgGraph drew near where it puts the given sample at the given index
	private static boolean drawnAt(Bitmap picture, int index, int sample) {
		// The x position scales the index over 256 slots. For y, a 512-pixel-high picture with
		// sample 100 gives 256 - 200 = 56. Checking one row above and below allows for rounding.
		int x = index * picture.getWidth() / 256;
		int y = Math.round(picture.getHeight() / 2 - sample * picture.getHeight() / 256f);
		for (int dy = -1; dy <= 1; dy++)
			if (picture.getPixel(x, y + dy) != Color.TRANSPARENT)
				return true;
		return false;
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static byte[] bytes(int... values) {
		byte[] result = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			result[i] = (byte) values[i];
		return result;
	}
}
