/*
 * Callbacks that a caller implements to receive Bluetooth scan results, operation feedback,
 * battery state, nonce events and scan stop.
 */
package com.miviza.okdrksdk.helper

import android.bluetooth.le.ScanResult

import com.miviza.okmobilekeysdk.blessed.BluetoothPeripheral

interface BleListener {
    fun onFeedback(type: String, isSuccessful: Boolean)
    fun onDeviceList(scanresult: ScanResult?, peripheral: BluetoothPeripheral)
    /**
     * Both the level and the open state arrive as strings.
     */
    fun onBatteryUpdate(batteryLevel: String, isOpen: String)
    fun onNonce()
    fun onScanStopped()
}
