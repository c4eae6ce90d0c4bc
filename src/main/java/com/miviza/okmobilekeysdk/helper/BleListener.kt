/*
 * Callback interface that reports BLE scan hits with their peripheral, nonce and offline-key
 * steps, command feedback, scan stop and battery level.
 */
package com.miviza.okmobilekeysdk.helper

import android.bluetooth.le.ScanResult
import com.miviza.okmobilekeysdk.blessed.BluetoothPeripheral

interface BleListener {
    fun onDeviceList(scanresult: ScanResult, peripheral: BluetoothPeripheral)
    fun onNonce()
    fun onGetOfflineKey()
    fun onFeedback(result: BluetoothResult)
    fun onScanStopped()
    fun onBatteryUpdate(batteryLevel:Double)
}
