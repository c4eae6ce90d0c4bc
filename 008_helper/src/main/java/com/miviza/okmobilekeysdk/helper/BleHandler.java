/*
 * Manages one BLE link to a module found by name: it scans, connects to the first match,
 * subscribes to the module's notify characteristic and the standard battery-level characteristic,
 * and writes string payloads to the module's RX characteristic. Notify fragments build up in a
 * static buffer until a message ends in CR LF, then are parsed into a BluetoothResult and handed
 * to the listener. The listener, connected peripheral and buffer are static state shared by the
 * singleton, and a disconnect clears the peripheral and buffer. getInstance with a context must
 * run before the no-argument form, and sending or disconnecting needs a connected peripheral.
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

    private final static UUID                    BATTERY_SERVICE_UUID                 = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    private final static UUID                    OK_SERVICE_UUID                      = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    private final static UUID                    OK_RX_CHARACTERISTIC_UUID            = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    private final static UUID                    OK_NOTIFY_CHARACTERIC_UUID           = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    private final static UUID                    BATTERY_NOTIFY_CHARACTERISTIC_UUID   = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    /**
     * Volatile so the double-checked locking in getInstance sees a fully built instance.
     */
    private static volatile BleHandler   sSoleInstance;
    /**
     * Replaced only when getInstance receives a non-null listener; while it is null, most events
     * are ignored.
     */
    private static BleListener                   callback;
    /**
     * Milliseconds, so a scan lasts at most 12 seconds.
     */
    private static int                           scanTimeout                          = 12000;
    private static ConnectedPeripheral           connectedPeripheral;
    private        BluetoothCentral              central;
    /**
     * Reassembly buffer for notify fragments; it is reset after each complete message and on
     * disconnect.
     */
    private static       byte[]            data;

    /**
     * Instance field initializers run before this body, so bluetoothCentralCallback is already
     * set; new Handler() needs a thread with a Looper.
     */
    private BleHandler(Context context) {
        central = new BluetoothCentral(context, bluetoothCentralCallback, new Handler());

        if (sSoleInstance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    /**
     * A null listener keeps the previously registered one, so later calls can fetch the instance
     * without losing it.
     */
    public static BleHandler getInstance(Context context, BleListener bleListener) {
        if (sSoleInstance == null) { //if there is no instance available... create new one
            synchronized (BleHandler.class) {
                if (sSoleInstance == null) {
                    sSoleInstance = new BleHandler(context.getApplicationContext());
                }
            }
        }

        if (bleListener != null) {
            callback = bleListener;
        }

        return sSoleInstance;
    }

    public static BleHandler getInstance(Context context) {
        if (sSoleInstance == null) { //if there is no instance available... create new one
            synchronized (BleHandler.class) {
                if (sSoleInstance == null) sSoleInstance = new BleHandler(context.getApplicationContext());
            }
        }
        return sSoleInstance;
    }

    /**
     * Throws if no earlier call created the instance with a context.
     */
    public static BleHandler getInstance() {
        if (sSoleInstance == null) {
            synchronized (BleHandler.class) {
                if (sSoleInstance == null) {
                    throw new IllegalArgumentException("You cannot create a new instance without context. " +
                            "Please call getInstance(context)");
                }
            }
        }
        return sSoleInstance;
    }


    private final BluetoothPeripheralCallback peripheralCallback = new BluetoothPeripheralCallback() {
        @Override
        public void onServicesDiscovered(BluetoothPeripheral peripheral) {
            // Both subscriptions, including the battery one, happen only when the module's own
            // service is present.
            if (peripheral.getService(OK_SERVICE_UUID) != null) {
                BluetoothGattCharacteristic characteristic;
                characteristic = peripheral.getCharacteristic(OK_SERVICE_UUID, OK_NOTIFY_CHARACTERIC_UUID);
                peripheral.setNotify(characteristic, true);
                characteristic = peripheral.getCharacteristic(BATTERY_SERVICE_UUID, BATTERY_NOTIFY_CHARACTERISTIC_UUID);
                peripheral.setNotify(characteristic, true);
            }
        }

        @Override
        public void onNotificationStateUpdate(BluetoothPeripheral peripheral, BluetoothGattCharacteristic characteristic, int status) {
            // Any failed subscription drops the whole connection.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                disconnectDevice();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothPeripheral peripheral, byte[] value, BluetoothGattCharacteristic characteristic, int status) {
            // A failed write disconnects only when a listener is registered.
            if (callback != null) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    disconnectDevice();
                }
            }
        }

        @Override
        public void onCharacteristicUpdate(BluetoothPeripheral peripheral, byte[] data, BluetoothGattCharacteristic characteristic, int status) {

            if (callback == null) {
                return;
            }

            if (characteristic.getUuid().equals(OK_NOTIFY_CHARACTERIC_UUID)) {
                // Fragments are appended in arrival order, for example 20 bytes and then 115 bytes
                // give a 135-byte buffer that is checked for a trailing 13, 10.
                if (BleHandler.data == null) BleHandler.data = data;
                else BleHandler.data = Bytes.concat(BleHandler.data, data);

                // A complete message ends with "\r\n"
                if (BleHandler.data != null && BleHandler.data.length >= 2 && BleHandler.data[BleHandler.data.length - 2] == 13 && BleHandler.data[BleHandler.data.length - 1] == 10) {
                    // BluetoothResult parses only buffers longer than 130 bytes; shorter ones have
                    // a null type, are not valid, and so reach onFeedback.
                    BluetoothResult result = new BluetoothResult(BleHandler.data, peripheral.getName());
                    Log.i(TAG, String.valueOf(result.getType()));
                    // The nonce and signature are stored only while the peripheral has no nonce
                    // yet; later nonce messages go to onFeedback.
                    if (result.isValid() && "nonce".equals(result.getType()) && connectedPeripheral.getNonce() == null) {
                        connectedPeripheral.setNonce(result.getPayload());
                        connectedPeripheral.setSignature(result.getSignature());
                        callback.onNonce();
                    } else {
                        callback.onFeedback(result);
                    }
                    // Cleared only after a complete message, so a partial message keeps
                    // accumulating.
                    BleHandler.data  = null;
                }
            } else if (characteristic.getUuid().equals(BATTERY_NOTIFY_CHARACTERISTIC_UUID)) {
                // The level is passed as a signed Java byte.
                if (data.length == 1) {
                    //The battery level is only updated when the received data is one byte long.
                    callback.onBatteryUpdate(data[0]);
                }
            }
        }
    };

    private final BluetoothCentralCallback bluetoothCentralCallback = new BluetoothCentralCallback() {

        @Override
        public void onConnectedPeripheral(BluetoothPeripheral peripheral) {
            Log.e("connected","connected");
            // A new wrapper replaces any earlier one, and the link is then requested again through
            // connectDevices with peripheralCallback.
            connectedPeripheral = new ConnectedPeripheral(peripheral);
            if (callback != null) connectDevices(connectedPeripheral.getPeripheral());
        }

        @Override
        public void onConnectionFailed(BluetoothPeripheral peripheral, int status) {
            Log.e("connected","connectedfailed");
        }

        @Override
        public void onDisconnectedPeripheral(BluetoothPeripheral peripheral, int status) {
            connectedPeripheral = null;
            data = null;
        }

        @Override
        public void onDiscoveredPeripheral(BluetoothPeripheral peripheral, ScanResult scanResult) {
            // The first peripheral reported by the name-filtered scan ends the scan and is
            // connected.
            central.stopScan();
            central.connectPeripheral(peripheral, peripheralCallback);
        }

        @Override
        public void onScannedStop() {
            // Scan end is reported only when nothing is connected.
            if(connectedPeripheral == null && callback != null){
                callback.onScanStopped();
            }
            super.onScannedStop();
        }
    };

    public void sendPayload(String keyPayload) {

        BluetoothGattCharacteristic rxSendKeyPayloadCharacteristic = connectedPeripheral.getPeripheral()
                .getCharacteristic(OK_SERVICE_UUID, OK_RX_CHARACTERISTIC_UUID);

        // Encoded with the platform default charset.
        byte[] payloadByte = keyPayload.getBytes();

        // Write type 2 is BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, a write with response
        // whose result arrives in onCharacteristicWrite.
        connectedPeripheral.getPeripheral().writeCharacteristic(rxSendKeyPayloadCharacteristic,
                payloadByte, 2);
    }

    private void scanDevices(String moduleName) {
        central.startPairingPopupHack();
        central.scanForPeripheralsWithNames(new String[]{moduleName});
        Handler mHandler = new Handler();

        // Fires after scanTimeout even if a device was found earlier; onScanStopped is skipped
        // when a peripheral is connected.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                central.stopScan();
                if (connectedPeripheral == null && callback != null) callback.onScanStopped();
            }
        }, scanTimeout);
    }

    public void scan(String moduleName) {
        scanDevices(moduleName);
    }

    public void connectDevices(BluetoothPeripheral peripheral) {
        central.connectPeripheral(peripheral, peripheralCallback);
    }

    public void disconnectDevice() {
        // Needs a connected peripheral; the disconnect event then clears the static state.
        central.cancelConnection(connectedPeripheral.getPeripheral());
    }

    public ConnectedPeripheral getConnectedPeripheral() {
        return connectedPeripheral;
    }
}
