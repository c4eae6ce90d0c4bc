// Stand-in for an OK door lock or elevator module (test side, the device). A door lock sends
// "<nonce><signature>\r\n" once notifications are on and opens for the key the server made for that nonce; an
// elevator module sends no nonce and opens for its elevator's offline key. Both report a one-byte battery level.
// Each message goes out in notifications of at most `chunk` bytes.
package com.miviza.stubs

import java.util.UUID

class DoorLock private constructor(
    mac: String, address: String, private val secret: String, private val acceptedKey: ((String) -> String), private val sendsNonce: Boolean,
    private val battery: Int, private val chunk: Int,
) : LockModule(mac, address) {
    private var nonce = ""

    private fun send(message: String) = message.toByteArray().asList().chunked(chunk).forEach { notify(TX, it.toByteArray()) }

    override val layout = listOf(
        Triple(SERVICE, RX, WRITE), Triple(SERVICE, TX, NOTIFY), Triple(BATTERY_SERVICE, BATTERY_LEVEL, NOTIFY),
    )

    override fun onNotifyOn(characteristic: UUID) {
        if (characteristic == TX && sendsNonce) {
            nonce = UUID.randomUUID().toString().replace("-", "")
            send(nonce + sign(secret, nonce) + "\r\n")
        }
        if (characteristic == BATTERY_LEVEL) notify(BATTERY_LEVEL, byteArrayOf(battery.toByte()))
    }

    override fun onWrite(characteristic: UUID, value: ByteArray) {
        if (characteristic != RX) return
        val result = "key:" + (if (String(value) == acceptedKey(nonce)) "0x01" else "0x00") + "0000"
        send(result + sign(secret, result) + "\r\n")
    }

    companion object {
        val SERVICE: UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E")
        val RX: UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E")
        val TX: UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E")
        val BATTERY_SERVICE: UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb")
        val BATTERY_LEVEL: UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb")

        /** A door lock with its [secret]: it opens for sign(secret, "key:" + nonce). */
        fun door(mac: String, address: String, secret: String, battery: Int = 85, chunk: Int = 512) =
            DoorLock(mac, address, secret, { nonce -> sign(secret, "key:$nonce") }, true, battery, chunk)

        /** A module of elevator [elevatorId]: it opens for the elevator's offline key. */
        fun elevator(mac: String, address: String, elevatorSecret: String, elevatorId: Int, battery: Int = 85, chunk: Int = 512) =
            DoorLock(mac, address, elevatorSecret, { offlineKey(elevatorSecret, elevatorId) }, false, battery, chunk)
    }
}
