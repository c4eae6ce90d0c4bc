/*
 * Scans for a BLE peripheral by name, connects to it, enables notifications, rebuilds incoming
 * notification chunks into messages that end in CR LF, and writes a string payload to the
 * peripheral's write characteristic. A single instance comes from getInstance, and its static
 * fields hold the listener, the receive buffer and the current peripheral. The usual order is:
 * scan, then onDeviceList reaches the listener, then connectDevices, then onConnectedPeripheral,
 * then onServicesDiscovered. The first complete message is then stored as the nonce and signature,
 * and each later one goes to onFeedback. A disconnect, a failed notification setup or a failed
 * write ends this cycle.
 */
package com.miviza.okmobilekeysdk.helper;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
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

public class BleHandler implements Serializable {



    private static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    private static final UUID OK_SERVICE_UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID OK_RX_CHARACTERISTIC_UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID OK_NOTIFY_CHARACTERIC_UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID BATTERY_NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");


    private final String TAG = BleHandler.class.getSimpleName();

    /**
     * Created once in the constructor with the application context. It does every scan, connect
     * and cancel.
     */
    private BluetoothCentral central;
    private static BleListener callback;
    /**
     * Static, so the receive buffer is shared across the single instance; it is cleared at a
     * message end and on disconnect.
     */
    private static byte[] data;
    /**
     * Non-null only from a successful connection until its disconnect callback. sendPayload and
     * disconnectDevice check it to decide whether a link exists.
     */
    private static ConnectedPeripheral connectedPeripheral;
    private static int scanTimeout = 1000; // milliseconds
    /**
     * Mode set by connectDevices. In mode 1 the handler writes token itself as soon as the nonce
     * arrives. Any other value reports the nonce through onNonce and leaves sending to the caller.
     */
    int type = 0;
    String token = "";


    /**
     * Peripheral Callback
     */
    private final BluetoothPeripheralCallback peripheralCallback = new BluetoothPeripheralCallback() {

        // Notifications are enabled only when the data service is found. On a peripheral without
        // it nothing is enabled and no message is ever received.
        @Override
        public void onServicesDiscovered(BluetoothPeripheral peripheral) {
            // Enable notifications for the data and battery level characteristics
            BluetoothGattService okService = peripheral.getService(OK_SERVICE_UUID);
            if (okService != null) {
                BluetoothGattCharacteristic receiveData = peripheral.getCharacteristic(OK_SERVICE_UUID, OK_NOTIFY_CHARACTERIC_UUID);
                peripheral.setNotify(receiveData, true);
                BluetoothGattCharacteristic batteryNotify = peripheral.getCharacteristic(BATTERY_SERVICE_UUID, BATTERY_NOTIFY_CHARACTERISTIC_UUID);
                peripheral.setNotify(batteryNotify, true);
            }
        }

        // A failed notification setup drops the connection, because no reply could be received
        // without it.
        @Override
        public void onNotificationStateUpdate(BluetoothPeripheral peripheral, BluetoothGattCharacteristic characteristic, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e("onNotifiionateUpdate","!GATT_SUCCESS");
                disconnectDevice();
            }
        }

        // A write error disconnects, but only while a listener is registered; with no listener the
        // status is ignored.
        @Override
        public void onCharacteristicWrite(BluetoothPeripheral peripheral, byte[] value, BluetoothGattCharacteristic
                characteristic, int status) {
            if (callback != null) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    Log.e("onCharacteristicWrite","!GATT_SUCCESS");
                    disconnectDevice();
                }
            }
        }

        @Override
        public void onCharacteristicUpdate(BluetoothPeripheral peripheral, byte[] value, BluetoothGattCharacteristic
                characteristic, int status) {
            if (callback != null) {
                if (characteristic.getUuid().equals(OK_NOTIFY_CHARACTERIC_UUID)) {

                    // Notifications arrive in chunks. For example, a 20-byte chunk followed by an
                    // 8-byte chunk ending in 13, 10 gives a 28-byte buffer, which is parsed only
                    // after the second chunk.
                    if (data == null) {
                        data = value;
                    } else {
                        data = Bytes.concat(data, value);
                    }

                    // In type 1 mode a message is parsed once its CR LF arrives, and the buffer is
                    // then cleared for the next one.
                    BluetoothResult resultData = new BluetoothResult(data);

                    if(type == 1){
                        if (data.length < 2 || data[data.length - 2] != 13 || data[data.length - 1] != 10) return;
                        // While no nonce is stored, the first complete message counts as the
                        // nonce, whatever its content.
                        if (connectedPeripheral.getNonce() == null) {
                            connectedPeripheral.setNonce(resultData.getPayload());
                            connectedPeripheral.setSignature(resultData.getSignature());

                            // Writes the token given to connectDevices as soon as the nonce is
                            // stored. With an empty token nothing is sent.
                            if(type ==1 && token.length()>0){
                                Log.e("sendpayload", "sending key payload");
                                sendPayload(token);
                            }
                        } else {
                            Log.e("feedback call", "feedback received");
                            callback.onFeedback(resultData);
                        }
                        // Runs only for a complete message, because incomplete buffers return
                        // early above.
                        data = null;
                    }else{
                        // A complete message ends with CR LF
                        if (data != null && data.length >= 2 && data[data.length - 2] == 13 && data[data.length - 1] == 10){
                            BluetoothResult result = new BluetoothResult(data);
                            Log.i(TAG, String.valueOf(result.getType()));

                            // A message is taken as the nonce only if it is valid, has type
                            // "nonce", and no nonce is stored yet. Everything else goes to
                            // onFeedback, including a second nonce.
                            if (result.isValid() && result.getType().equals("nonce") && connectedPeripheral.getNonce() == null) {
                                connectedPeripheral.setNonce(result.getPayload());
                                connectedPeripheral.setSignature(result.getSignature());

                                callback.onNonce();
                            } else {
                                callback.onFeedback(result);
                            }

                            data = null;
                        }
                    }
                } else if (characteristic.getUuid().equals(BATTERY_NOTIFY_CHARACTERISTIC_UUID) && value.length == 1) {
                    callback.onBatteryUpdate(value[0]);
                }
            }
        }
    };

    private final BluetoothCentralCallback bluetoothCentralCallback = new BluetoothCentralCallback() {
        @Override
        public void onConnectedPeripheral(BluetoothPeripheral peripheral) {
            // A fresh wrapper is made for each connection, so it holds no nonce from an earlier
            // link.
            connectedPeripheral = new ConnectedPeripheral(peripheral);
            if(callback!=null) {
                // Calls connectPeripheral again through connectDevices, using the type and token
                // stored by the first call.
                connectDevices(connectedPeripheral.getPeripheral(), type, token);
            }
        }

        // A failed connection is reported as onScanStopped, because the listener has no separate
        // failure event.
        @Override
        public void onConnectionFailed(BluetoothPeripheral peripheral, int status) {
            if(callback == null){
                Log.i(TAG, "callback must not be null");
                return;
            }
            callback.onScanStopped();
        }

        @Override
        public void onDisconnectedPeripheral(BluetoothPeripheral peripheral, int status) {
            // Cleared on disconnect, so sendPayload and disconnectDevice treat the link as gone
            // afterwards, and a partly received message is not joined to the next connection's.
            connectedPeripheral = null;
            data = null;

        }

        // Each match from scanForPeripheralsWithNames is passed to the listener, which picks one
        // for connectDevices.
        @Override
        public void onDiscoveredPeripheral(BluetoothPeripheral peripheral, ScanResult scanResult) {
            Log.e("device", scanResult.getDevice().getName()+"");
            callback.onDeviceList(scanResult,peripheral);

        }

        @Override
        public void onScannedStop() {
            super.onScannedStop();
        }

    };

    private BleHandler(Context context) {
        central = new BluetoothCentral(context, bluetoothCentralCallback, new Handler());

        // getInstance calls this constructor only while sSoleInstance is null, so this throws only
        // when a second instance is built some other way.
        if (sSoleInstance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    /**
     * Writes keyPayload with the default write type, encoded in the platform default charset. It
     * requires a connection and a non-empty string. An empty payload on a live link does nothing.
     */
    public void sendPayload(String keyPayload) {
        if (keyPayload != null && keyPayload.length() > 0 && connectedPeripheral != null && connectedPeripheral.getPeripheral() != null) {
            BluetoothGattCharacteristic rxSendKeyPayloadCharacteristics = connectedPeripheral.getPeripheral().getCharacteristic(OK_SERVICE_UUID, OK_RX_CHARACTERISTIC_UUID);
            byte[] payloadByte = keyPayload.getBytes();
            connectedPeripheral.getPeripheral().writeCharacteristic(rxSendKeyPayloadCharacteristics, payloadByte,
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

        }
        // With no connection, the call is reported to the listener as onScanStopped.
        if(connectedPeripheral == null) {
            if (callback != null) {
                callback.onScanStopped();
            }
        }
    }

    private static volatile BleHandler sSoleInstance;

    /**
     * Double-checked locking on the volatile field creates at most one instance. It keeps the
     * application context, so no passed-in Activity is held.
     */
    public static BleHandler getInstance(Context ctx,BleListener listener){
        if(sSoleInstance == null){ //if there is no instance available... create new one
            synchronized (BleHandler.class){
                if(sSoleInstance == null ) sSoleInstance = new BleHandler(ctx.getApplicationContext());
            }
        }

        // The latest non-null listener gets the events; a call without one keeps the current one.
        if(listener != null){
            callback = listener;

        }
        return sSoleInstance;
    }

    /**
     * Does nothing without a listener, because every scan result and the timeout are reported
     * through it.
     */
    private void scanDevices(String bletouch) {

        if(central == null || callback == null){
            Log.i(TAG, "callback must not be null");
            return;
        }

        central.startPairingPopupHack();

        central.scanForPeripheralsWithNames(new String[]{bletouch});

        // The handler uses the calling thread's looper. After scanTimeout (1000 ms) the scan stops
        // and onScanStopped fires, whether or not a device was found.
        Handler mHandler = new Handler();
        // Stop the scan once the timeout has passed
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                central.stopScan();
                callback.onScanStopped();
            }
        }, scanTimeout);



    }

    public void scan(String bletouch) {
        scanDevices(bletouch);
    }

    /**
     * Stores the key and mode before connecting, because the connect and notification callbacks
     * read them later.
     */
    public void connectDevices(BluetoothPeripheral peripheral, int type,String key) {
        token = key;
        this.type =type;


        central.connectPeripheral(peripheral, peripheralCallback);
    }

    /**
     * Only asks for the link to close. connectedPeripheral and the buffer are cleared later, in
     * onDisconnectedPeripheral.
     */
    public void disconnectDevice() {
        if (connectedPeripheral == null) {
            return;
        }
        central.cancelConnection(connectedPeripheral.getPeripheral());
    }

    /**
     * Returns null when nothing is connected. The nonce and signature stored by the notification
     * handler can be read from the returned object.
     */
    public ConnectedPeripheral getConnectedPeripheral() {
        return connectedPeripheral;
    }

}
