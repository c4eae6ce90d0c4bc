/*
 * Receives Bluetooth LE events as callbacks, including success feedback, scan end, battery
 * readings, and found devices whose scan result may be null.
 */
package com.miviza.okdrksdk.helper

import android.bluetooth.le.ScanResult
import com.miviza.okdrksdk.blessed.BluetoothPeripheral

interface BleListener {
    fun onNonce()
    fun onGetOfflineKey()
    fun onFeedback(isSuccessful: Boolean)
    fun onScanStopped()
    fun onBatteryUpdate(batteryLevel: Double)
    fun onDeviceList(scanResult: ScanResult?, peripheral: BluetoothPeripheral)
}
