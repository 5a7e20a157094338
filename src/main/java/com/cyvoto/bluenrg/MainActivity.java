/*
 * Binds BluetoothLeService in onCreate and keeps a receiver registered for its four broadcasts
 * until onDestroy. The Connect and Disconnect buttons call the bound service directly, so they
 * need onServiceConnected to have run first. A connected broadcast starts a one-second RSSI
 * request that posts itself again, and a disconnected broadcast or onDestroy stops it. Service
 * discovery turns on notifications for each characteristic or has the service read it. Each data
 * broadcast goes through showData, which picks the target view from its leading kind digit and
 * sends kind 7 to EcgGraph as sample bytes.
 */
package com.cyvoto.bluenrg;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Launcher screen: binds BluetoothLeService, connects to the board at the typed address and shows
 * each value that the service broadcasts beside its label, with the ECG samples in EcgGraph.
 */
public class MainActivity extends Activity {
	/**
	 * Gap between RSSI requests, and also the delay before the first request after connecting.
	 */
	private static final long RSSI_INTERVAL_MS = 1000;

	// Views that show each kind of value, indexed by the number before the first ';'
	private static final int[] VALUE_VIEWS = {R.id.acceleration, R.id.temperature, R.id.pressure,
			R.id.humidity, R.id.free_fall, R.id.gps, R.id.heart_rate, R.id.ecg, R.id.rssi, R.id.com_port};

	/**
	 * Null until onServiceConnected runs and again after onServiceDisconnected; the buttons, the
	 * receiver and mRssiRequest use it without a check.
	 */
	private BluetoothLeService mBluetoothLeService;
	private TextView mStatus;
	/**
	 * Created on the UI thread with no looper given, so it posts to the main looper, where
	 * mRssiRequest and the receiver both run.
	 */
	private final Handler mHandler = new Handler();

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			// A failed initialize() is only reported on the status line; the binding stays in
			// place.
			if (!mBluetoothLeService.initialize())
				mStatus.setText(R.string.bluetooth_unavailable);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBluetoothLeService = null;
		}
	};

	// Asks for RSSI once a second while connected; readRemoteRssi() needs the connected GATT.
	private final Runnable mRssiRequest = new Runnable() {
		@Override
		public void run() {
			mBluetoothLeService.readRemoteRssi();
			// Posting itself again keeps one chain running from a single post until
			// removeCallbacks drops it: connected at t gives requests at t+1s, t+2s and so on.
			mHandler.postDelayed(this, RSSI_INTERVAL_MS);
		}
	};

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
				mStatus.setText(R.string.connected);
				mHandler.postDelayed(mRssiRequest, RSSI_INTERVAL_MS);
			} else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
				mStatus.setText(R.string.disconnected);
				// removeCallbacks drops every pending post of the runnable, which ends the chain.
				mHandler.removeCallbacks(mRssiRequest);
			} else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
				// Sensors that notify are switched on; the others are read through the service's queue.
				for (BluetoothGattService gattService : mBluetoothLeService.getSupportedGattServices())
					for (BluetoothGattCharacteristic characteristic : gattService.getCharacteristics())
						if (!mBluetoothLeService.setCharacteristicNotification(characteristic, true))
							mBluetoothLeService.readCharacteristic(characteristic);
			} else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
				showData(intent.getStringExtra(BluetoothLeService.EXTRA_DATA));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mStatus = (TextView) findViewById(R.id.status);

		IntentFilter filter = new IntentFilter(BluetoothLeService.ACTION_GATT_CONNECTED);
		filter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
		filter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
		filter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
		// Registering here and unregistering in onDestroy covers the activity's whole life,
		// including broadcasts that arrive before any button is pressed.
		registerReceiver(mGattUpdateReceiver, filter);
		bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		// The RSSI chain is stopped before unbinding because run() calls the service, and it must
		// not run again after this screen has let the service go.
		mHandler.removeCallbacks(mRssiRequest);
		unregisterReceiver(mGattUpdateReceiver);
		unbindService(mServiceConnection);
		super.onDestroy();
	}

	public void onConnect(View view) {
		final String address = ((EditText) findViewById(R.id.address)).getText().toString();
		boolean started;
		try {
			// A false result means the connection attempt did not start; either way, the outcome
			// is reported later through the broadcasts.
			started = mBluetoothLeService.connect(address);
		} catch (IllegalArgumentException e) {
			// getRemoteDevice throws on an empty or malformed address
			started = false;
		}
		if (!started)
			mStatus.setText(R.string.not_started);
	}

	public void onDisconnect(View view) {
		mBluetoothLeService.disconnect();
	}

	// EXTRA_DATA is "kind;values", or another characteristic's text and hex with no kind.
	private void showData(String data) {
		if (data == null)
			return;
		// For "1;-23.5", split is 1, kind is "1" and values is "-23.5". With no ';', split is -1,
		// so kind is "" and values is the whole string.
		final int split = data.indexOf(';');
		final String kind = split < 0 ? "" : data.substring(0, split);
		final String values = data.substring(split + 1);
		// The pattern must match the whole kind, so only a single digit 0 to 9 passes, and that
		// range fits the ten entries of VALUE_VIEWS (8 is RSSI). Text such as "A\n41 " has no kind
		// and goes to the other view.
		if (!kind.matches("\\d")) {
			((TextView) findViewById(R.id.other)).setText(data);
		} else if (kind.equals("7")) {
			// ECG: the signed sample bytes, each followed by ';'
			final String[] samples = values.split(";");
			// "".split(";") gives one empty element, so the empty case is checked on values
			// instead. "5;-3;" splits to {"5","-3"} because split drops the trailing empty string,
			// which gives a two-byte buffer.
			final byte[] buffer = new byte[values.isEmpty() ? 0 : samples.length];
			for (int i = 0; i < buffer.length; i++)
				buffer[i] = Byte.parseByte(samples[i]);
			((EcgGraph) findViewById(R.id.ecg)).updateBuffer(buffer);
		} else {
			((TextView) findViewById(VALUE_VIEWS[Integer.parseInt(kind)])).setText(values);
		}
	}
}
