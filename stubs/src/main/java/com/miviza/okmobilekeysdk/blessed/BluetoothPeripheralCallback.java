package com.miviza.okmobilekeysdk.blessed;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Stand-in for the vendored BLE library, which no registry serves: a peripheral's callbacks, each run
 * on the Handler given to {@link BluetoothCentral}. Override the ones you need.
 */
public abstract class BluetoothPeripheralCallback {
    public void onServicesDiscovered(BluetoothPeripheral peripheral) {
    }

    public void onNotificationStateUpdate(BluetoothPeripheral peripheral, BluetoothGattCharacteristic characteristic, int status) {
    }

    public void onCharacteristicWrite(BluetoothPeripheral peripheral, byte[] value, BluetoothGattCharacteristic characteristic, int status) {
    }

    public void onCharacteristicUpdate(BluetoothPeripheral peripheral, byte[] value, BluetoothGattCharacteristic characteristic, int status) {
    }
}
