/*
 * Keeps one shared Bluetooth LE central that scans for a device by name, connects to the first
 * match, subscribes to its data and battery-level notifications, writes text payloads to it and
 * reassembles incoming notifications into CR LF terminated messages for a listener. getInstance
 * with a Context must run before the no-argument getInstance, and a connection must exist before
 * sendPayload or disconnectDevice. Control passes from scan to onDiscoveredPeripheral, then
 * onConnectedPeripheral, then onServicesDiscovered, and finally onCharacteristicUpdate. The static
 * listener, current peripheral and receive buffer are shared by every caller of the singleton.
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
import com.miviza.v2programmer.sampledata.modules.BleListener;

import java.io.Serializable;
import java.util.UUID;

public class BleHandler implements Serializable {

    private final String TAG = BleHandler.class.getSimpleName();
    /**
     * Built once in the constructor, which wires it to bluetoothCentralCallback and to a Handler
     * on the constructing thread's looper.
     */
    private BluetoothCentral central;

    private static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");

    /**
     * Incoming messages arrive on the notify characteristic and sendPayload writes to the RX
     * characteristic, both under this service.
     */
    private static final UUID OK_SERVICE_UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID OK_RX_CHARACTERISTIC_UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID OK_NOTIFY_CHARACTERIC_UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");

    private static final UUID BATTERY_NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    private static int scanTimeout = 12000;

    /**
     * Volatile so the double-checked locking in getInstance never sees a half-built instance.
     */
    private static volatile BleHandler sSoleInstance;
    private static BleListener callback;
    /**
     * Replaced on each connection, so the nonce stored in it starts empty on every connection.
     */
    private static ConnectedPeripheral connectedPeripheral;

    /**
     * Holds notification chunks until a CR LF ending arrives, across calls of
     * onCharacteristicUpdate.
     */
    private static byte[] data;

    private BleHandler(Context context) {

        // The central is created before the guard below, so a second construction throws only
        // after building another central.
        central = new BluetoothCentral(context, bluetoothCentralCallback, new Handler());

        if (sSoleInstance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    public static BleHandler getInstance(Context context, BleListener listener) {
        if (sSoleInstance == null) { //if there is no instance available... create new one
            synchronized (BleHandler.class) {
                if (sSoleInstance == null) {
                    // Only the application context reaches the central, whichever context the
                    // caller passes.
                    sSoleInstance = new BleHandler(context.getApplicationContext());
                }
            }
        }
        // The latest non-null listener gets the events; a call without one keeps the current one.
        if (listener != null) {
            callback = listener;
        }
        return sSoleInstance;
    }

    public static BleHandler getInstance(Context context) {
        if (sSoleInstance == null) { //if there is no instance available... create new one
            synchronized (BleHandler.class) {
                if (sSoleInstance == null) {
                    sSoleInstance = new BleHandler(context.getApplicationContext());
                }
            }
        }
        return sSoleInstance;
    }

    public static BleHandler getInstance() {
        if (sSoleInstance == null) { //if there is no instance available... throw Exception
            synchronized (BleHandler.class) {
                if (sSoleInstance == null) {
                    // Without an earlier call that supplied a Context, nothing can build the
                    // central, so this fails.
                    throw new IllegalArgumentException("You cannot create a new instance without context. Please call getInstance(context)");
                }
            }
        }
        return sSoleInstance;
    }

    public void sendPayload(String keyPayload) {
        BluetoothGattCharacteristic rxSendKeyPayloadCharacteristic = connectedPeripheral.getPeripheral().getCharacteristic(OK_SERVICE_UUID, OK_RX_CHARACTERISTIC_UUID);
        // getBytes uses the platform default charset, and the write's outcome comes back in
        // onCharacteristicWrite.
        byte[] payloadByte = keyPayload.getBytes();
        connectedPeripheral.getPeripheral().writeCharacteristic(rxSendKeyPayloadCharacteristic, payloadByte, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }

    private void scanDevices(String name) {

        central.startPairingPopupHack();
        central.scanForPeripheralsWithNames(new String[]{name});
        // Each scan posts its own timer on the calling thread's looper.
        Handler mHandler = new Handler();
        // After scanTimeout ms (12000 = 12 s) the scan is stopped; onScanStopped fires if no device
        // was connected and a listener is set.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                central.stopScan();
                if (connectedPeripheral == null && callback != null) callback.onScanStopped();
            }
        }, scanTimeout);
    }

    public void scan(String name) {
        scanDevices(name);
    }

    public void connectDevices(BluetoothPeripheral peripheral) {
        // Routes this peripheral's events to peripheralCallback rather than to the central
        // callback.
        central.connectPeripheral(peripheral, peripheralCallback);
    }

    public void disconnectDevice() {
        // The outcome arrives in onDisconnectedPeripheral, which clears the connection state.
        central.cancelConnection(connectedPeripheral.getPeripheral());
    }

    private final BluetoothPeripheralCallback peripheralCallback = new BluetoothPeripheralCallback() {

        @Override
        public void onServicesDiscovered(final BluetoothPeripheral peripheral) {
            // Notifications are enabled only when the data service exists; the battery
            // characteristic is then requested without checking its service first.
            if (peripheral.getService(OK_SERVICE_UUID) != null) {
                final BluetoothGattCharacteristic notifyCharacteristic = peripheral.getCharacteristic(OK_SERVICE_UUID, OK_NOTIFY_CHARACTERIC_UUID);
                peripheral.setNotify(notifyCharacteristic, true);


                final BluetoothGattCharacteristic batteryNotify = peripheral.getCharacteristic(BATTERY_SERVICE_UUID, BATTERY_NOTIFY_CHARACTERISTIC_UUID);
                peripheral.setNotify(batteryNotify, true);


            }
        }

        @Override
        public void onNotificationStateUpdate(BluetoothPeripheral peripheral, BluetoothGattCharacteristic characteristic, int status) {
            // A notification subscription that fails ends the whole connection.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                disconnectDevice();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothPeripheral peripheral, byte[] value, BluetoothGattCharacteristic characteristic, int status) {
            if (callback != null) {
                // A failed write disconnects only while a listener is registered.
                if (status != BluetoothGatt.GATT_SUCCESS)
                    disconnectDevice();
            }
        }

        @Override
        public void onCharacteristicUpdate(BluetoothPeripheral peripheral, byte[] value, BluetoothGattCharacteristic characteristic, int status) {
            // With no listener, chunks are neither buffered nor forwarded.
            if (callback != null) {

                if (characteristic.getUuid().equals(OK_NOTIFY_CHARACTERIC_UUID)) {

                    // Example: chunks "ab" and "c\r\n" give a 5-byte buffer whose last two bytes
                    // are 13 and 10, so it is parsed as one message.
                    if (data == null)
                        data = value;
                    else
                        data = Bytes.concat(data, value);

                    // a complete message ends with CR LF
                    if (data != null && data.length >= 2 && data[data.length - 2] == 13 && data[data.length - 1] == 10) {
                        BluetoothResult result = new BluetoothResult(data, peripheral.getName());
                        Log.i(TAG, String.valueOf(result.getType()));

                        // Only the first valid nonce of a connection is stored and reported
                        // through onNonce; later nonces and all other message types go to
                        // onFeedback.
                        if (result.isValid() && result.getType().equals("nonce") && connectedPeripheral.getNonce() == null) {
                            connectedPeripheral.setNonce(result.getPayload());
                            connectedPeripheral.setSignature(result.getSignature());
                            callback.onNonce();
                        } else {
                            callback.onFeedback(result);

                        }
                        // Clearing the buffer here makes the next chunk start a new message.
                        data = null;
                    }
                } else if (characteristic.getUuid().equals(BATTERY_NOTIFY_CHARACTERISTIC_UUID) && value.length == 1) {
                    // A battery level is a single byte, so updates of any other length are
                    // ignored.
                    callback.onBatteryUpdate(value[0]);
                }


            }
        }
    };

    private final BluetoothCentralCallback bluetoothCentralCallback = new BluetoothCentralCallback() {

        @Override
        public void onConnectedPeripheral(BluetoothPeripheral peripheral) {
            Log.e("connected", "connected");
            // Each connection gets a fresh wrapper, so its nonce is unset until the first nonce
            // message arrives.
            connectedPeripheral = new ConnectedPeripheral(peripheral);
            // This asks the central to connect the already connected peripheral again with
            // peripheralCallback, and only when a listener is set.
            if (callback != null)
                connectDevices(connectedPeripheral.getPeripheral());
        }

        @Override
        public void onConnectionFailed(BluetoothPeripheral peripheral, final int status) {
            Log.e("connected", "connectedfailed");
        }

        @Override
        public void onDisconnectedPeripheral(BluetoothPeripheral peripheral, final int status) {
            // After a disconnect, sendPayload and disconnectDevice need a new connection first,
            // because both dereference this field. A partly received message is dropped too.
            connectedPeripheral = null;
            data = null;
        }

        @Override
        public void onDiscoveredPeripheral(BluetoothPeripheral peripheral, ScanResult scanResult) {
            // The first device matching the name stops the scan. If it connects, the scan timer
            // finds connectedPeripheral set and skips onScanStopped.
            central.stopScan();
            central.connectPeripheral(peripheral, peripheralCallback);
        }

        @Override
        public void onScannedStop() {
            if (connectedPeripheral == null) {
            }
            super.onScannedStop();
        }
    };

    public ConnectedPeripheral getConnectedPeripheral() {
        // Null before the first connection and after each disconnect.
        return connectedPeripheral;
    }
}
