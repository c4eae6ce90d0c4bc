/*
 * Mutable record grouping a scan result, an rssi Int, a room string and a BluetoothPeripheral; all
 * but rssi are nullable.
 */
package com.miviza.okmobilekeysdk.data.model

import android.bluetooth.le.ScanResult
import com.miviza.okmobilekeysdk.blessed.BluetoothPeripheral

data class ModuleData(var scanResult: ScanResult?,
                      var rssi: Int,
                      var room: String?,
                      var blutoothperiferal: BluetoothPeripheral?)
