/*
 * Bundles a BLE scan result with its RSSI, a room label and a peripheral.
 */
package com.miviza.okmobilekeysdk.data.model

import android.bluetooth.le.ScanResult

import com.miviza.okmobilekeysdk.blessed.BluetoothPeripheral

data class Module(var scanResult: ScanResult?, var rssi: Int, var room: String?,var blutoothperiferal : BluetoothPeripheral?)
