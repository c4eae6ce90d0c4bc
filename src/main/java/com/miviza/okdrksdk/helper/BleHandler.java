/*
 * Manages one process-wide BLE central that scans for peripherals by name, connects to them and
 * enables notifications on the service's notify characteristic. It then writes hex-encoded frames
 * to the RX characteristic. Connection and protocol state live in static fields shared by every
 * caller: connectedPeripheral, the listener, packetCount and the open flag. resetState clears this
 * state when a connection fails or drops. Notifications are numbered from the connect: the first
 * carries a nonce, stored on the ConnectedPeripheral and announced through onNonce, and later ones
 * are parsed as command responses passed to onFeedback.
 */
package com.miviza.okdrksdk.helper;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.miviza.okmobilekeysdk.blessed.BluetoothCentral;
import com.miviza.okmobilekeysdk.blessed.BluetoothCentralCallback;
import com.miviza.okmobilekeysdk.blessed.BluetoothPeripheral;
import com.miviza.okmobilekeysdk.blessed.BluetoothPeripheralCallback;

import java.io.Serializable;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.zip.CRC32;

public class BleHandler implements Serializable {
    private final String TAG = BleHandler.class.getSimpleName();
    private static volatile BleHandler sSoleInstance;
    /**
     * Set in onConnectedPeripheral and nulled by resetState; the send methods and disconnectDevice
     * all read it.
     */
    private static ConnectedPeripheral connectedPeripheral;
    private BluetoothCentral central;
    private static BleListener callback;
    /**
     * Set by scanWithConnect and cleared only by resetState; while true, discovered peripherals
     * are connected instead of listed.
     */
    private boolean connectOnFind = false;

    private static final UUID
            OK_SERVICE_UUID = UUID.fromString("eee20001-5242-4c88-9e57-86b154322679");
    private static final UUID OK_NOTIFY_CHARACTERIC_UUID = UUID.fromString("eee20003-5242-4c88-9e57-86b154322679");
    private static final UUID OK_RX_CHARACTERISTIC_UUID = UUID.fromString("eee20002-5242-4c88-9e57-86b154322679");
    /**
     * Delay in milliseconds after which a scan started by scanDevices is stopped and the listener
     * told.
     */
    private static int scanTimeout = 3000;
    /**
     * Notifications received on the notify characteristic since the last connect; 1 is the nonce,
     * 2 and up are responses.
     */
    private static int packetCount = 0;
    private static boolean haveNonce = false;

    /**
     * Cleared on each service discovery and set by isResponseSuccessful on an open code; it then
     * stays true for later responses in that session.
     */
    boolean isOpen = false;

    private BleHandler(Context context) {
        // The central is built before the guard runs, so a rejected second construction still
        // creates one that is then discarded.
        central = new BluetoothCentral(context, bluetoothCentralCallback, new Handler());
        //Protect from someone calling i.e. Reflection
        if (sSoleInstance != null) {
            throw new RuntimeException("Use getInstance() method to get the " +
                    "single instance of this class.");
        }
    }

    /**
     * Double-checked locking on a volatile field, so at most one instance is built even with
     * concurrent first calls. The context is used only on that first call, and its application
     * context is stored, not the caller's.
     */
    public static BleHandler getInstance(Context context, BleListener mCallback) {
        if(sSoleInstance == null){
            //if there is no instance available... create new one
            synchronized (BleHandler.class) {
                if (sSoleInstance == null) sSoleInstance = new BleHandler(context.getApplicationContext());
            }
        }
        // The latest non-null listener gets the events; a call without one keeps the current one.
        if(mCallback != null){
            callback = mCallback;
        }
        return sSoleInstance;
    }

    /**
     * The payload is a hex string. If it exceeds 288 hex chars, it goes in two writes. Example:
     * 300 chars gives "0000" + 284 chars = 144 bytes, then "0201" + 16 chars + 8 CRC chars = 14
     * bytes. Shorter payloads go as one "0300" + payload + CRC frame, so 100 chars gives 56 bytes.
     * Empty or null payloads write nothing.
     */
    public void sendPayload(String payload) {
        if (payload != null && payload.length() > 0) {
            if(connectedPeripheral!=null && connectedPeripheral.getPeripheral()!=null) {
                BluetoothGattCharacteristic rxSendKeyPayloadCharacteristic = connectedPeripheral.getPeripheral().getCharacteristic(OK_SERVICE_UUID, OK_RX_CHARACTERISTIC_UUID);
                String crc = getCrc(payload);


                if (payload.length() > 144 * 2) { // characteristics chunks in bytes: 144
                    byte[] byteOne = hexStringToByteArray("0000" + payload.substring(0, 284));
                    byte[] byteTwo = hexStringToByteArray("0201" + payload.substring(284) + crc);

                    connectedPeripheral.getPeripheral().writeCharacteristic(rxSendKeyPayloadCharacteristic, byteOne, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    connectedPeripheral.getPeripheral().writeCharacteristic(rxSendKeyPayloadCharacteristic, byteTwo, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                } else {

                    String header = "0300";
                    String toSend =
                            header +
                                    payload +
                                    crc;
                    byte[] byteLast = hexStringToByteArray(toSend);

                    connectedPeripheral.getPeripheral().writeCharacteristic(rxSendKeyPayloadCharacteristic, byteLast, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                }
            }
        }

        // With no connection, the listener gets onScanStopped so the caller learns the attempt
        // ended.
        if(connectedPeripheral == null && callback != null){
            callback.onScanStopped();
        }

    }

    /**
     * Same framing as the one-argument overload. Here the DER signature is turned into R and S, 64
     * hex chars each, and appended to the payload before framing.
     */
    public void sendPayload(String payload, byte[] sign) {
        if (payload != null && payload.length() > 0) {
            if(connectedPeripheral!=null && connectedPeripheral.getPeripheral()!=null) {
                BluetoothGattCharacteristic rxSendKeyPayloadCharacteristic = connectedPeripheral.getPeripheral().getCharacteristic(OK_SERVICE_UUID, OK_RX_CHARACTERISTIC_UUID);
                try {
                    String r = extractR(sign);
                    String s = extractS(sign);
                    String signature = r + s;
                    String payloadToSend = payload + signature;
                    // The CRC covers payload plus signature but not the "0000", "0201" or "0300"
                    // headers.
                    String crc = getCrc(payloadToSend);

                    if (payloadToSend.length() > 144 * 2) { // characteristics chunks in bytes: 144
                        byte[] byteOne = hexStringToByteArray("0000" + payloadToSend.substring(0, 284)); /** 142 bytes of key payload + signature - Note: this value is Hexadecimal characters so it's not bytes */
                        byte[] byteTwo = hexStringToByteArray("0201" + payloadToSend.substring(284) + crc);

                        connectedPeripheral.getPeripheral().writeCharacteristic(rxSendKeyPayloadCharacteristic, byteOne, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                        connectedPeripheral.getPeripheral().writeCharacteristic(rxSendKeyPayloadCharacteristic, byteTwo, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    } else {
                        String header = "0300";
                        String toSend =
                                header +
                                        payloadToSend +
                                        crc;
                        byte[] byteLast = hexStringToByteArray(toSend);

                        connectedPeripheral.getPeripheral().writeCharacteristic(rxSendKeyPayloadCharacteristic, byteLast, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    }
                } catch (Exception e) {
                    // A signature or payload that can't be framed is sent nowhere: the open failed.
                    if (callback != null) callback.onFeedback("opened", false);
                }

            }
        }
        if(connectedPeripheral == null && callback != null){
            callback.onScanStopped();
        }
    }

    /**
     * Lets the next connection start again at packet 1 with no stored peripheral.
     */
    private void resetState(){
        packetCount = 0;
        haveNonce = false;
        connectOnFind = false;
        connectedPeripheral = null;
    }

    private final BluetoothPeripheralCallback peripheralCallback = new BluetoothPeripheralCallback() {

        // Only a peripheral exposing the service gets notifications enabled; others are left
        // connected but idle.
        @Override
        public void onServicesDiscovered(BluetoothPeripheral peripheral) {
            // Enable notifications on the notify characteristic

            if (peripheral.getService(OK_SERVICE_UUID) != null) {
                isOpen = false;
                BluetoothGattCharacteristic notifyCharacteristic = peripheral.getCharacteristic(OK_SERVICE_UUID, OK_NOTIFY_CHARACTERIC_UUID);
                peripheral.setNotify(notifyCharacteristic, true);
            }
        }

        @Override
        public void onNotificationStateUpdate(BluetoothPeripheral peripheral, BluetoothGattCharacteristic characteristic, int status) {

            // Without notifications no nonce can arrive, so the link is torn down.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                disconnectDevice();
            }

        }

        // A failed write drops the connection, but only while a listener is registered.
        @Override
        public void onCharacteristicWrite(BluetoothPeripheral peripheral, byte[] value, BluetoothGattCharacteristic characteristic, int status) {

            if (callback != null) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    disconnectDevice();
                }
            }
        }

        // Example sequence after a connect: packet 1 gives the nonce, packet 2 gives feedback
        // "opened", packet 3 gives "closed", and packets 4 and on report "opened" again. If the
        // nonce handling throws, the error is printed and onNonce is not called, but the count
        // still advances.
        @Override
        public void onCharacteristicUpdate(BluetoothPeripheral peripheral, byte[] value, BluetoothGattCharacteristic characteristic, int status) {

            Log.e("Callback staus",callback+"");
            if (callback != null) {
                Log.e("CHARCTERSTICS DRK",characteristic.getUuid()+"");
                if (characteristic.getUuid().equals(OK_NOTIFY_CHARACTERIC_UUID)) {
                    packetCount++;
                    if (packetCount == 1) {
                        try {
                            String nonce = parseNonce(value);
                            connectedPeripheral.setNonce(nonce);
                            callback.onNonce();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        String type = "opened";
                        if (packetCount == 3) {
                            type = "closed";
                        }
                        boolean isSuccess = isResponseSuccessful(value);
                        callback.onFeedback(type, isSuccess);
                    }

                }
            }
        }
    };

    // Callback for peripherals
    private final BluetoothCentralCallback bluetoothCentralCallback = new BluetoothCentralCallback() {


        @Override
        public void onConnectedPeripheral(BluetoothPeripheral peripheral) {

            // A fresh wrapper per connection means no nonce from an earlier link carries over.
            connectedPeripheral = new ConnectedPeripheral(peripheral);

            packetCount = 0;

        }

        // With no listener this returns before resetState, so the earlier state is kept.
        @Override
        public void onConnectionFailed(BluetoothPeripheral peripheral, final int status) {
            if(callback==null){
                return;
            }
            resetState();
            callback.onScanStopped();

        }

        @Override
        public void onDisconnectedPeripheral(final BluetoothPeripheral peripheral, final int status) {
            Log.e("onDisconnectedPeri","true");
            resetState();
        }

        // The peripheral callback passed here drives service discovery, notifications and
        // responses for this connection.
        @Override
        public void onDiscoveredPeripheral(BluetoothPeripheral peripheral, ScanResult scanResult) {
            Log.e("onDiscoveredPeri",connectOnFind+"");
            if (connectOnFind) {
                central.connectPeripheral(peripheral, peripheralCallback);
            } else {
                callback.onDeviceList(scanResult, peripheral);
            }
        }

        @Override
        public void onScannedStop() {
            super.onScannedStop();
        }

    };

    /**
     * Each pair of hex digits becomes one byte, so "0300" gives {0x03, 0x00}. An odd-length string
     * throws at its last char, and a non-hex digit yields -1 from Character.digit and a wrong
     * byte.
     */
    private static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * The nonce is the whole notification value as lowercase hex.
     */
    private String parseNonce(byte[] value) {
        return bytesToHex(value);
    }

    private String parseBytes(byte[] value) {
        return "";
    }

    /**
     * CRC32 of the decoded bytes as little-endian hex. Example: a CRC of 0x12345678 becomes the
     * big-endian long bytes 00 00 00 00 12 34 56 78. The last four, 12 34 56 78, are reversed to
     * 78 56 34 12, giving "78563412".
     */
    private String getCrc(String payload) {
        CRC32 checksum = new CRC32();
        byte[] payloadBytes;
        payloadBytes = hexStringToByteArray(payload);

        checksum.update(payloadBytes, 0, payloadBytes.length);
        long crc = checksum.getValue();
        byte[] bytes = longToBytes(crc);
        byte[] last4Bytes = Arrays.copyOfRange(bytes, 4, 8);
        last4Bytes = reverse(last4Bytes);
        return bytesToHex(last4Bytes);
    }

    /**
     * Reverses in place and returns the same array.
     */
    private byte[] reverse(byte[] array) {
        int i = 0;
        int j = array.length - 1;
        byte tmp;
        while (j > i) {
            tmp = array[j];
            array[j] = array[i];
            array[i] = tmp;
            j--;
            i++;
        }

        return array;
    }


    /**
     * Does nothing without a listener. The stop is posted on the calling thread's looper and fires
     * after scanTimeout even if stopScan was called earlier.
     */
    private void scanDevices(ArrayList<String> nameOfDevice) {

        if(central==null || callback == null){
            return;
        }

        String[] listDevices =  nameOfDevice.toArray(new String[nameOfDevice.size()]);

        central.startPairingPopupHack();
        central.scanForPeripheralsWithNames(listDevices);


        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                central.stopScan();
                callback.onScanStopped();
            }
        }, scanTimeout);
    }

    private void scanDevices(String nameOfDevice) {
        if(central==null || callback == null){
            return;
        }
        central.startPairingPopupHack();
        central.scanForPeripheralsWithNames(new String[]{nameOfDevice});

        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                central.stopScan();
                callback.onScanStopped();
            }
        }, scanTimeout);
    }

    /**
     * connectOnFind is not cleared here, so after a scanWithConnect without a reset, found devices
     * are still connected rather than listed.
     */
    public void scan(String macAddress) {
        scanDevices(macAddress);
    }

    public void scan(ArrayList<String> macAddress) {
        scanDevices(macAddress);
    }

    public void scanWithConnect(ArrayList<String> macAddress) {
        connectOnFind = true;
        scanDevices(macAddress);
    }

    /**
     * The delayed stop posted by scanDevices is not cancelled, so onScanStopped still arrives
     * later.
     */
    public void stopScan() {
        if(central==null || callback == null){
            return;
        }

        central.stopScan();
    }

    public void connectDevices(BluetoothPeripheral mBlePeripheral, int mDeviceType, String mMacAddress) {
        central.connectPeripheral(mBlePeripheral, peripheralCallback);
    }

    /**
     * Requires a connected peripheral; onDisconnectedPeripheral then runs resetState.
     */
    public void disconnectDevice() {
        central.cancelConnection(connectedPeripheral.getPeripheral());
    }

    public ConnectedPeripheral getConnectedPeripheral() {
        return connectedPeripheral;
    }


    private static final char[] hexArray = "0123456789abcdef".toCharArray();

    /**
     * The mask stops sign extension: byte 0xAB (-85) becomes 171, which maps to 'a' and 'b'.
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * The first four bytes, as eight hex chars, select the case. A code ending in 80 marks the
     * session open. The 00 codes report the next two bytes (hex chars 8 to 11) as battery data
     * along with the current open flag. Any value shorter than six bytes throws on the substrings.
     */
    private boolean isResponseSuccessful(byte[] value) {
        String hex = bytesToHex(value);
        String errorCodeStr = hex.substring(0, 8);
        Log.e("errorCodeStr",errorCodeStr+"");
        Log.e("hex",hex+"");
        Log.e("value",value+"");
        if (errorCodeStr.equals("03001180") || errorCodeStr.equals("03001280")) {
            isOpen = true;
        } else {
            if (errorCodeStr.equals("03001100") || errorCodeStr.equals("03001200")) {
                callback.onBatteryUpdate(hex.substring(8, 12),isOpen+"");
            }
        }
        return isOpen;
    }


    /**
     * ByteBuffer writes big-endian, so the low 32 bits land in bytes 4 to 7.
     */
    private byte[] longToBytes(long x) {
        ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
        buffer.putLong(x);
        return buffer.array();
    }

    /**
     * Reads DER: byte 1 is the sequence length. If its high bit is set, one extra length byte
     * follows, so R's tag sits at index 3 instead of 2. For 30 45 02 21 00 ..., startR is 2 and
     * lengthR is 33, including a 00 pad that keeps the BigInteger positive; %064x then zero-pads
     * to 64 chars.
     */
    public static String extractR(byte[] signature) throws Exception {
        int startR = (signature[1] & 0x80) != 0 ? 3 : 2;
        int lengthR = signature[startR + 1];
        return String.format("%064x", new BigInteger(Arrays.copyOfRange(signature, startR + 2, startR + 2 + lengthR)));
    }

    /**
     * S follows R. In the 71-byte example, startS = 2 + 2 + 33 = 37, where its tag sits; byte 38
     * holds length 32, and the value is bytes 39 to 70.
     */
    public static String extractS(byte[] signature) throws Exception {
        int startR = (signature[1] & 0x80) != 0 ? 3 : 2;
        int lengthR = signature[startR + 1];
        int startS = startR + 2 + lengthR;
        int lengthS = signature[startS + 1];
        return String.format("%064x", new BigInteger(Arrays.copyOfRange(signature, startS + 2, startS + 2 + lengthS)));
    }
}
