package com.miviza.okmobilekeysdk.blessed;

import android.bluetooth.le.ScanResult;

/**
 * Stand-in for the vendored BLE library, which no registry serves: the central's callbacks, each run
 * on the Handler given to {@link BluetoothCentral}. Override the ones you need.
 */
public abstract class BluetoothCentralCallback {
    public void onConnectedPeripheral(BluetoothPeripheral peripheral) {
    }

    public void onConnectionFailed(BluetoothPeripheral peripheral, int status) {
    }

    public void onDisconnectedPeripheral(BluetoothPeripheral peripheral, int status) {
    }

    public void onDiscoveredPeripheral(BluetoothPeripheral peripheral, ScanResult scanResult) {
    }

    public void onScannedStop() {
    }
}
