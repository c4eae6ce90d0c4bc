// Stand-in for a BLE lock module (test side, the device): it plugs into Robolectric's Bluetooth shadows,
// answers LE scans with its name and, once an app connects, serves its GATT services.
package com.miviza.stubs

import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import org.robolectric.Shadows.shadowOf
import java.util.UUID

abstract class LockModule(val name: String, private val address: String) {
    private var gatt: BluetoothGatt? = null
    private var app: BluetoothGattCallback? = null
    private val characteristics = HashMap<UUID, BluetoothGattCharacteristic>()

    /** (service, characteristic, properties) of each characteristic the module serves. */
    protected abstract val layout: List<Triple<UUID, UUID, Int>>

    /** Notifications on [characteristic] were turned on. */
    protected abstract fun onNotifyOn(characteristic: UUID)

    /** An app wrote [value] to [characteristic]. */
    protected abstract fun onWrite(characteristic: UUID, value: ByteArray)

    /** Puts the module in range: each LE scan from now on finds it, at [rssi]. */
    fun placeInRange(context: Application, rssi: Int = -50) {
        val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        val device: BluetoothDevice = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { connected(it) }
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, null, rssi, 0))
    }

    protected fun notify(characteristic: UUID, value: ByteArray) {
        val target = characteristics.getValue(characteristic)
        target.value = value
        app!!.onCharacteristicChanged(gatt!!, target, value)
    }

    private fun connected(newGatt: BluetoothGatt) {
        val shadow = shadowOf(newGatt)
        val services = HashMap<UUID, BluetoothGattService>()
        for ((serviceUuid, uuid, properties) in layout) {
            val service = services.getOrPut(serviceUuid) { BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY) }
            val characteristic = BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_WRITE)
            if (properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) {
                characteristic.addDescriptor(BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE))
                shadow.allowCharacteristicNotification(characteristic)
            }
            service.addCharacteristic(characteristic)
            characteristics[uuid] = characteristic
        }
        services.values.forEach { shadow.addDiscoverableService(it) }
        gatt = newGatt
        app = shadow.gattCallback
        val inner = app!!
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
                inner.onConnectionStateChange(gatt, status, newState)

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = inner.onServicesDiscovered(gatt, status)

            @Suppress("DEPRECATION")
            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
                inner.onDescriptorWrite(gatt, descriptor, status)
                if (descriptor.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) onNotifyOn(descriptor.characteristic.uuid)
            }

            @Suppress("DEPRECATION")
            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                val value = characteristic.value.clone()
                inner.onCharacteristicWrite(gatt, characteristic, status)
                onWrite(characteristic.uuid, value)
            }
        })
        shadow.notifyConnection(address)
    }

    companion object {
        val CCC: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        const val NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY
        const val WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE
    }
}
