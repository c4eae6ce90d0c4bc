/*
 * Drives one Bluetooth LE link to a peripheral through a shared BluetoothCentral. getInstance sets
 * up the single handler and its listener. scan searches by device name for a fixed time, and
 * connectDevices stores the message type and token before connecting. After connecting, service
 * discovery turns on notifications; incoming bytes are buffered until CR LF, then reported to the
 * listener as feedback or kept as the connection's nonce and signature. The listener, current
 * connection and receive buffer are static fields, shared by every caller of the singleton and
 * cleared on disconnect.
 */
package com.miviza.okmobilekeysdk.helper;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.common.primitives.Bytes;
import com.miviza.okmobilekeysdk.blessed.BluetoothCentral;
import com.miviza.okmobilekeysdk.blessed.BluetoothCentralCallback;
import com.miviza.okmobilekeysdk.blessed.BluetoothPeripheral;
import com.miviza.okmobilekeysdk.blessed.BluetoothPeripheralCallback;

import java.io.Serializable;
import java.util.UUID;

/**
 * Singleton; the constructor is private and getInstance is the way to obtain the instance.
 */
public class BleHandler implements Serializable
{

	private final String TAG = BleHandler.class.getSimpleName();
	/**
	 * Volatile so the double-checked locking in getInstance never hands out a partly built
	 * instance.
	 */
	private static volatile BleHandler sSoleInstance;

	private BluetoothCentral central;
	/**
	 * Type 1 writes the token once notifications on the data characteristic are on and reports
	 * every message; both types wait for CR LF terminated messages.
	 */
	int type = 0;
	/**
	 * With an empty token, type 1 sends nothing when notifications come on.
	 */
	String token = "";
	private static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
	private static final UUID OK_SERVICE_UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
	private static final UUID OK_RX_CHARACTERISTIC_UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
	private static final UUID OK_NOTIFY_CHARACTERIC_UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
	private static final UUID BATTERY_NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

	/**
	 * Replaced by getInstance whenever a non-null listener is passed; most events are dropped or
	 * only logged while it is null.
	 */
	private static BleListener callback;
	/**
	 * Set on each connect and nulled on disconnect; null means there is no link.
	 */
	private static ConnectedPeripheral connectedPeripheral;
	/**
	 * Milliseconds a scan runs before it is stopped and onScanStopped is sent.
	 */
	private static int scanTimeout = 3000;

	/**
	 * Receive buffer holding an unfinished message until its CR LF arrives.
	 */
	private static byte[] data;

	private final BluetoothPeripheralCallback peripheralCallback = new BluetoothPeripheralCallback()
	{
		@Override
		public void onServicesDiscovered(BluetoothPeripheral peripheral)
		{
			// Peripherals without this service get no notifications, so no data or battery events
			// ever arrive from them.
			if (peripheral.getService(OK_SERVICE_UUID) != null)
			{
				BluetoothGattCharacteristic notifyCharacteristic = peripheral.getCharacteristic(OK_SERVICE_UUID, OK_NOTIFY_CHARACTERIC_UUID);
				peripheral.setNotify(notifyCharacteristic, true);

				BluetoothGattCharacteristic batteryNotify = peripheral.getCharacteristic(BATTERY_SERVICE_UUID, BATTERY_NOTIFY_CHARACTERISTIC_UUID);
				peripheral.setNotify(batteryNotify, true);

				Log.e("onServicesDiscovered", "GATT_SUCCESS");

			}
		}

		@Override
		public void onNotificationStateUpdate(BluetoothPeripheral peripheral, BluetoothGattCharacteristic characteristic, int status)
		{
			// Any failed notification setup drops the connection.
			if (status == BluetoothGatt.GATT_SUCCESS)
			{
				Log.e("onNotifiionateUpdate", "GATT_SUCCESS");
				// For type 1 the stored token is written once the data notification is enabled, so
				// the peripheral's reply arrives on the notify characteristic.
				if(type == 1 && token.length()> 0 && characteristic.getUuid().equals(OK_NOTIFY_CHARACTERIC_UUID)) { Log.e("sendpayload", "<hidden>");
					sendPayload(token);
				}
			}
			else
			{
				Log.e("onNotifiionateUpdate", "GATT_SUCCESS FAILURE");
				disconnectDevice();

			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothPeripheral peripheral, byte[] value, BluetoothGattCharacteristic characteristic, int status)
		{
			// Write results are acted on only while a listener is set; a failed write disconnects.
			if(callback != null) {
				if (status == BluetoothGatt.GATT_SUCCESS)
				{
					Log.e("onCharacteristicWrite", "GATT_SUCCESS");
				}
				else
				{
					Log.e("onCharacteristicWrite", "GATT_SUCCESS FAILURE");
					disconnectDevice();
				}
			}
		}

		@Override
		public void onCharacteristicUpdate(BluetoothPeripheral peripheral, byte[] value, BluetoothGattCharacteristic characteristic, int status)
		{
			Log.e("onCharacteristicUpdate", "onCharacteristicUpdate top");
			if(callback != null) { Log.e("sendpayload", "<hidden>");
				Log.e("type", type + "");
				Log.e("onCharactersticsUpdate", "onCharactersticsUpdate");
				if (characteristic.getUuid().equals(OK_NOTIFY_CHARACTERIC_UUID))
				{
					if (data == null)
					{
						data = value;
					}
					else
					{
						data = Bytes.concat(data, value);
					}

					// Bytes accumulate across notifications until a message's CR LF arrives.
					final BluetoothResult resultData = new BluetoothResult(data);
					// Type 1 reports every message and then clears the buffer; only the first
					// result's payload and signature are kept as the nonce.
					if (type == 1)
					{
						// Example: "ab" then "c\r\n" arrive; the first returns here with the
						// buffer kept, and the second gives "abc\r\n", which passes on.
						if (data.length < 2 || data[data.length - 2] != '\r' || data[data.length - 1] != '\n') return;
						Log.e("type", "type 1called");
						callback.onFeedback(resultData);
						// The nonce stays as first set, because later messages on the same
						// connection find it already set.
						if (connectedPeripheral.getNonce() == null)
						{
							connectedPeripheral.setNonce(resultData.getPayload());
							connectedPeripheral.setSignature(resultData.getSignature());
						}
						data = null;
					}
					else
					{
						Log.e("type", "type 2 called");
						// a complete message ends with CR LF
						if (data != null && data.length >= 2 && data[data.length - 2] == '\r' && data[data.length - 1] == '\n')
						{
							final BluetoothResult result = new BluetoothResult(data);
							Log.i(TAG, String.valueOf(result.getType()));
							// Only a valid "nonce" message while no nonce is stored sets the
							// nonce; anything else, including a second nonce, goes out as
							// feedback.
							if (result.isValid() && result.getType().equals("nonce") && connectedPeripheral.getNonce() == null)
							{
								connectedPeripheral.setNonce(result.getPayload());
								connectedPeripheral.setSignature(result.getSignature());
								callback.onNonce();
							}
							else
							{
								callback.onFeedback(result);
							}
							data = null;
						}
					}
				}
				else if (characteristic.getUuid().equals(BATTERY_NOTIFY_CHARACTERISTIC_UUID))
				{
					Log.e("type", "batterty  found");
					// Only a one-byte value is reported as battery level; other lengths are
					// ignored. The byte is passed signed, as received.
					if(value.length == 1)
					{
						callback.onBatteryUpdate(value[0]);
					}
				}

			}else{

				Log.e("callback", "call back null  found");
			}
		}
	};

	private final BluetoothCentralCallback bluetoothCentralCallback = new BluetoothCentralCallback()
	{
		@Override
		public void onConnectedPeripheral(BluetoothPeripheral peripheral)
		{


				// A new wrapper per connection replaces the old one, along with any nonce stored
				// on it.
				connectedPeripheral = new ConnectedPeripheral(peripheral);
				if(callback != null)
				{
					Log.e("after connect type", type+"");
					Log.e("after connect token", "<hidden>");
					// Calls connectPeripheral again with the stored type and token and the same
					// peripheral callback, but only when a listener is set.
					connectDevices(connectedPeripheral.getPeripheral(), type, token);
				}
				
		}

		@Override
		public void onConnectionFailed(BluetoothPeripheral peripheral, final int status)
		{
			if (callback == null)
			{
				Log.i(TAG, "callback must not be null");
				return;
			}

			// A failed connect is reported with the same onScanStopped signal used for scan end
			// and for a send with no link.
			callback.onScanStopped();
		}

		@Override
		public void onDisconnectedPeripheral(BluetoothPeripheral peripheral, final int status)
		{
			// Cleared so sendPayload and disconnectDevice see no connection after a drop, and so a
			// partly received message is not joined to the next connection's.
			connectedPeripheral = null;
			data = null;
		}

		@Override
		public void onDiscoveredPeripheral(BluetoothPeripheral peripheral, ScanResult scanResult)
		{
			Log.e("device", scanResult.getDevice().getName()+"" );
			// scanDevices starts no scan without a listener, so hits from its scans go straight to
			// it.
			callback.onDeviceList(scanResult,peripheral);
		}

		@Override
		public void onScannedStop()
		{
			super.onScannedStop();
		}
	};

	private BleHandler(final Context context)
	{
		// The central is created before the guard below runs; the Handler is bound to the calling
		// thread's looper.
		central = new BluetoothCentral(context, bluetoothCentralCallback, new Handler());

		if (sSoleInstance != null)
		{  //prevent the reflection api.
			throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
		}
	}

	public static BleHandler getInstance(final Context context, final BleListener listener)
	{
		if (sSoleInstance == null)
		{ //if there is no instance available... create new one
			synchronized (BleHandler.class)
			{
				if (sSoleInstance == null)
				{
					// The application context is kept, so the singleton does not hold on to an
					// activity.
					sSoleInstance = new BleHandler(context.getApplicationContext());
				}
			}
		}
		// The latest non-null listener gets the events; a call without one keeps the current one.
		if (listener != null)
		{
			callback = listener;
		}
		return sSoleInstance;
	}

	public void sendPayload (String keyPayload)
	{
		// Writes only a non-empty payload over a live link; the string becomes bytes in the
		// platform default charset. A default-type write reports back through
		// onCharacteristicWrite.
		if (keyPayload != null && keyPayload.length() > 0 && connectedPeripheral != null && connectedPeripheral.getPeripheral() != null)
		{
			final BluetoothGattCharacteristic rxSendKeyPayloadCharacteristic = connectedPeripheral.getPeripheral().getCharacteristic(OK_SERVICE_UUID, OK_RX_CHARACTERISTIC_UUID);
			final byte[] payloadByte = keyPayload.getBytes();
			connectedPeripheral.getPeripheral().writeCharacteristic(rxSendKeyPayloadCharacteristic, payloadByte, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		}
		// Without a link the listener gets onScanStopped, so callers can treat it as a failed
		// send.
		if(connectedPeripheral == null)
		{
			Log.e("connectedPeripheral", "connectedPeripheral NULL SEND PAYLOAD");
			if(callback != null)
			{
				callback.onScanStopped();
			}
		}
	}

	private void scanDevices (final String name)
	{
		if (central == null || callback == null)
		{
			Log.i(TAG, "callback must not be null");
			return;
		}

		central.startPairingPopupHack();
		// The scan filters on this single name only.
		central.scanForPeripheralsWithNames(new String[] {name});
		final Handler mHandler = new Handler();
		// The timer fires after scanTimeout whether or not a device was found; each call to scan
		// starts its own timer.
		mHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				central.stopScan();
				callback.onScanStopped();
			}
		}, scanTimeout);
	}

	public void scan(final String name){
		scanDevices(name);
	}

	public void connectDevices(BluetoothPeripheral peripheral, final int type, final String key)
	{
		// Stored on the instance because onConnectedPeripheral and onNotificationStateUpdate read
		// them later.
		this.token = key;
		this.type = type;
		Log.e("sendpayloadConnect", "<hidden>");
		Log.e("typeConnect", this.type+"");
		central.connectPeripheral(peripheral, peripheralCallback);
	}
	public void disconnectDevice()
	{
		if (connectedPeripheral == null)
		{
			return;
		}
		// Only asks for the link to close; the state is cleared in onDisconnectedPeripheral.
		central.cancelConnection(connectedPeripheral.getPeripheral());
	}
	public ConnectedPeripheral getConnectedPeripheral()
	{
		// Returns null while no peripheral is connected.
		return connectedPeripheral;
	}
}
