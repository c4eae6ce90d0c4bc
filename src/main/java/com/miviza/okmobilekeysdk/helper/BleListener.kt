package com.miviza.okmobilekeysdk.helper

import android.bluetooth.le.ScanResult
import com.miviza.okmobilekeysdk.blessed.BluetoothPeripheral

/**
 * Every callback here has no body, so each implementer must override all six, even unused ones.
 */
interface BleListener {
    open fun onDeviceList(scanresult: ScanResult, peripheral: BluetoothPeripheral)
    open fun onNonce()
    open fun onGetOfflineKey()
    open fun onFeedback(result: BluetoothResult)
    open fun onScanStopped()
    open fun onBatteryUpdate(batteryLevel:Double)
}
