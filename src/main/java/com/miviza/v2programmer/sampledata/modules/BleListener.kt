/*
 * Callbacks for Bluetooth events; only the feedback and battery-update callbacks carry a value.
 */
package com.miviza.v2programmer.sampledata.modules

import com.miviza.okmobilekeysdk.helper.BluetoothResult

interface BleListener {
    fun onNonce()
    fun onFeedback(result: BluetoothResult)
    fun onScanStopped()
    fun onBatteryUpdate(batteryLevel: Double)
}
