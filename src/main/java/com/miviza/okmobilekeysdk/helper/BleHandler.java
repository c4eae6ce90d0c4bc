/*
 * Wraps a BLE central as a process-wide singleton that scans for peripherals by name, connects to
 * one, subscribes to its OK and Battery Level notifications, and reports to one static
 * BleListener. The caller first calls scan(), which runs a name-filtered scan, reports each hit
 * through onDeviceList and stops after scanTimeout milliseconds. The caller then calls
 * connectDevices() with a type and key. On connection a fresh ConnectedPeripheral and an empty
 * buffer are set up. Notification bytes are joined in the static data buffer until CR LF, then
 * delivered by type. The static callback, connectedPeripheral and data are shared by both callback
 * objects and the public methods.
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
 * Serializable is declared, but the central and both callbacks live only in this process, so the
 * singleton is obtained through getInstance rather than restored.
 */
public class BleHandler implements Serializable {
    /**
     * 0x180F and 0x2A19 are the standard Battery Service and Battery Level characteristic; the
     * handler accepts only one-byte level values.
     */
    private static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    private static final UUID OK_SERVICE_UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID OK_RX_CHARACTERISTIC_UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID OK_NOTIFY_CHARACTERIC_UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID BATTERY_NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    private final String TAG = BleHandler.class.getSimpleName();
    /**
     * volatile lets the double-checked locking in getInstance see a fully built instance.
     */
    private static volatile BleHandler sSoleInstance;
    private BluetoothCentral central;
    /**
     * Static and set only once in getInstance, so a listener passed on later calls is ignored.
     */
    private static BleListener callback;
    /**
     * Milliseconds before the scan started by scanDevices is stopped.
     */
    private static int scanTimeout = 3000;
    /**
     * Replaced on each connection and nulled on disconnect; it also holds the nonce and signature
     * for type-2 traffic.
     */
    private static ConnectedPeripheral connectedPeripheral;
    /**
     * Reassembly buffer for notification fragments; null means empty.
     */
    private static byte[] data;
    /**
     * Type 1 reports every completed message as feedback and sends the token right after
     * discovery; any other value first checks for a nonce.
     */
    int type = 0;
    String token = "";

    private final BluetoothPeripheralCallback peripheralCallback = new BluetoothPeripheralCallback() {

        @Override
        public void onServicesDiscovered(BluetoothPeripheral peripheral) {
            // Nothing is subscribed unless the peripheral offers the OK service.
            if (peripheral.getService(OK_SERVICE_UUID) != null) {
                BluetoothGattCharacteristic characteristic = peripheral.getCharacteristic(OK_SERVICE_UUID, OK_NOTIFY_CHARACTERIC_UUID);
                peripheral.setNotify(characteristic, true);
                characteristic = peripheral.getCharacteristic(BATTERY_SERVICE_UUID, BATTERY_NOTIFY_CHARACTERISTIC_UUID);
                peripheral.setNotify(characteristic, true);
                // Only type 1 writes the token automatically; other types wait for the caller to
                // call sendPayload.
                if (type == 1 && token.length() > 0) {
                    Log.e("onServicesDiscovered", "send paylload called");
                    Log.e("sendpayload", String.valueOf(token.length()));
                    sendPayload(token);
                }
            }
        }

        @Override
        public void onNotificationStateUpdate(BluetoothPeripheral peripheral, BluetoothGattCharacteristic characteristic, int status) {
            // Any failed subscription ends the connection.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e("onNotifiionateUpdate", "GATT_SUCCESS FAILURE");
                disconnectDevice();
            } else {
                Log.e("onNotifiionateUpdate", "GATT_SUCCESS");
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothPeripheral peripheral, byte[] value, BluetoothGattCharacteristic characteristic, int status) {
            // Write failures lead to a disconnect only while a listener is registered.
            if (callback != null) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    Log.e("onCharacteristicWrite", "GATT_SUCCESS FAILURE");
                    disconnectDevice();
                }
            }
        }

        @Override
        public void onCharacteristicUpdate(BluetoothPeripheral peripheral, byte[] value, BluetoothGattCharacteristic characteristic, int status) {
            if (callback != null) {
                if (characteristic.getUuid().equals(OK_NOTIFY_CHARACTERIC_UUID)) {
                    // The first fragment starts the buffer, and later fragments are appended in
                    // arrival order.
                    if(data == null){
                        data = value;
                    }
                    else{
                        data = Bytes.concat(data,value);
                    }
                    // With type 1 every message is reported as feedback once its CR LF arrives.
                    if(type == 1 ){
                        // Returns early and keeps the buffer until it ends in CR LF. For example,
                        // "ab" followed by "c\r\n" is reported once as "abc\r\n".
                        if (data.length < 2 || data[data.length - 2] != '\r' || data[data.length - 1] != '\n') return;
                        BluetoothResult resultData = new BluetoothResult(data, peripheral.getName());
                        Log.e("type","type 1 call");
                        callback.onFeedback(resultData);
                        data = null;
                    }else {
                        // a complete message ends with CR LF
                        if(data != null && data.length >= 2 && data[data.length -2] == '\r' && data[data.length -1] == '\n') {
                            Log.e("type","type 2 call");
                            BluetoothResult result = new BluetoothResult(data, peripheral.getName());
                            Log.i(TAG, String.valueOf(result.getType()));
                            // A nonce is stored only if the message is valid, has type "nonce" and
                            // none is held yet, so a second nonce on the same connection goes to
                            // onFeedback.
                            if (result.isValid() && result.getType().equals("nonce") && connectedPeripheral.getNonce() == null) {
                                Log.e("type","type 2 call nonce");
                                connectedPeripheral.setNonce(result.getPayload());
                                connectedPeripheral.setSignature(result.getSignature());
                                callback.onNonce();
                            } else {
                                Log.e("type","type 2 call feedback");
                                callback.onFeedback(result);
                            }
                            Log.e("data", "data null");
                            // The buffer is cleared once a complete message was delivered, so a
                            // message split over several notifications is joined first.
                            data = null;
                        }
                    }
                } else if (characteristic.getUuid().equals(BATTERY_NOTIFY_CHARACTERISTIC_UUID) && value.length==1) {
                    callback.onBatteryUpdate(value[0]);
                }
            } else {
                Log.e("callback", "call back null  found");
            }
        }
    };

    private final BluetoothCentralCallback bluetoothCentralCallback = new BluetoothCentralCallback() {

        @Override
        public void onConnectedPeripheral(BluetoothPeripheral peripheral) {
            // A fresh holder and an empty buffer are made for each connection, so nonce, signature
            // and partial message bytes from a previous peripheral are not carried over.
            connectedPeripheral = new ConnectedPeripheral(peripheral);
            data = null;
            // Issues connectDevices again with the stored type and token, but only while a
            // listener is set.
            if (callback != null) {
                connectDevices(connectedPeripheral.getPeripheral(),type,token);
                Log.e("connecdPeripheral token", String.valueOf(token.length()));
                Log.e("connecdPeripheral type", type + "");
            }
        }

        @Override
        public void onConnectionFailed(BluetoothPeripheral peripheral, int status) {
            if (callback == null) {
                Log.i(TAG, "callback must not be null");
                return;
            }
            // A failed connection is reported to the listener as a stopped scan.
            callback.onScanStopped();
        }

        @Override
        public void onDisconnectedPeripheral(BluetoothPeripheral peripheral, int status) {
            // Once this is cleared, sendPayload reports onScanStopped and getConnectedPeripheral
            // returns null.
            connectedPeripheral = null;
        }

        @Override
        public void onDiscoveredPeripheral(BluetoothPeripheral peripheral, ScanResult scanResult) {
            // Forwards every name-matched device together with its scan record, so the listener
            // can choose which one to connect.
            callback.onDeviceList(scanResult, peripheral);
        }

        @Override
        public void onScannedStop() {
            super.onScannedStop();
        }
    };




    /**
     * new Handler() binds to the constructing thread's Looper. The check throws if an instance
     * already exists, for example when the constructor is reached by reflection.
     */
    private BleHandler(Context context) {
        central = new BluetoothCentral(context, bluetoothCentralCallback, new Handler());

        if (sSoleInstance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    /**
     * Passes the application context to the constructor, so no caller's context is kept. Returns
     * the same instance on every call.
     */
    public static BleHandler getInstance(Context context, BleListener listener) {
        if (sSoleInstance == null) {
            synchronized (BleHandler.class) {
                if (sSoleInstance == null) {
                    sSoleInstance = new BleHandler(context.getApplicationContext());
                }
            }
        }
        if (callback == null) {
            callback = listener;
        }
        return sSoleInstance;
    }

    /**
     * Sends the string's bytes in the platform default charset to the RX characteristic using a
     * default write, which expects a response. The outcome arrives in onCharacteristicWrite, and
     * the reply comes as notifications.
     */
    public void sendPayload(String keyPayload) {
        Log.e("sendpayload", "send payload method called");
        if (keyPayload != null && keyPayload.length() > 0 && connectedPeripheral != null &&
                connectedPeripheral.getPeripheral() != null) {
            BluetoothGattCharacteristic rxSendKeyPayloadCharacteristic = connectedPeripheral.getPeripheral()
                    .getCharacteristic(OK_SERVICE_UUID, OK_RX_CHARACTERISTIC_UUID);
            byte[] payloadByte = keyPayload.getBytes();
            connectedPeripheral.getPeripheral().writeCharacteristic(rxSendKeyPayloadCharacteristic,
                    payloadByte, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            Log.e("sendpayload", "send payload write");
        }

        // With no connection, the listener gets onScanStopped as a signal that nothing was sent.
        if (connectedPeripheral == null && callback != null)
            callback.onScanStopped();

    }

    /**
     * The posted runnable stops the scan after scanTimeout and calls onScanStopped whether or not
     * a device was found.
     */
    private void scanDevices(String name) {
        if (central != null && callback != null) {
            central.startPairingPopupHack();
            central.scanForPeripheralsWithNames(new String[]{name});
            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    central.stopScan();
                    callback.onScanStopped();
                }
            }, scanTimeout);
        } else {
            Log.i(TAG, "callback must not be null");
        }
    }

    public void scan(String name) {
        scanDevices(name);
    }

    /**
     * The type and key are stored before connecting because onConnectedPeripheral and
     * onServicesDiscovered read them later. The logs above print the previous token's length.
     */
    public void connectDevices(BluetoothPeripheral peripheral,int type, String key) {
        Log.e("connect device token", String.valueOf(token.length()));
        Log.e("connect device type", type + "");
        this.token = key;
        this.type = type;
        central.connectPeripheral(peripheral, peripheralCallback);
    }

    /**
     * Must be called only while connected, because connectedPeripheral is dereferenced. The
     * disconnect then clears it through onDisconnectedPeripheral.
     */
    public void disconnectDevice() {
        central.cancelConnection(connectedPeripheral.getPeripheral());
    }

    /**
     * Returns the shared holder, which is null when no peripheral is connected.
     */
    public ConnectedPeripheral getConnectedPeripheral() {
        return connectedPeripheral;
    }



}
