// Stand-in for a DRK lock (test side, the device): it sends its raw nonce once notifications are on, reassembles
// the framed payload an app writes, checks its CRC32 and answers "opened" (03001180), then "closed" with its
// battery level (03001100 + two bytes); with a wrong CRC it answers only the latter.
package com.miviza.stubs

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.zip.CRC32

class DrkLock(name: String, address: String, private val battery: Int = 0x0BB8) : LockModule(name, address) {
    /** The nonce it sends on connecting. */
    val nonce = ByteArray(16).also { java.util.Random().nextBytes(it) }

    /** Each payload received with a valid CRC, as hex. */
    val payloads = ArrayList<String>()
    private var frames = ByteArray(0)

    override val layout = listOf(Triple(SERVICE, RX, WRITE), Triple(SERVICE, TX, NOTIFY))

    override fun onNotifyOn(characteristic: UUID) = notify(TX, nonce)

    override fun onWrite(characteristic: UUID, value: ByteArray) {
        val header = hex(value.copyOfRange(0, 2))
        frames = if (header == "0201") frames + value.copyOfRange(2, value.size) else value.copyOfRange(2, value.size)
        if (header == "0000") return
        val payload = frames.copyOfRange(0, frames.size - 4)
        val crc = CRC32().apply { update(payload) }.value.toInt()
        val sent = ByteBuffer.wrap(frames, frames.size - 4, 4).order(ByteOrder.LITTLE_ENDIAN).int
        if (crc == sent) {
            payloads += hex(payload)
            notify(TX, bytes("03001180"))
        }
        notify(TX, bytes("03001100") + byteArrayOf((battery shr 8).toByte(), battery.toByte()))
    }

    companion object {
        val SERVICE: UUID = UUID.fromString("eee20001-5242-4c88-9e57-86b154322679")
        val RX: UUID = UUID.fromString("eee20002-5242-4c88-9e57-86b154322679")
        val TX: UUID = UUID.fromString("eee20003-5242-4c88-9e57-86b154322679")

        fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
        fun bytes(hex: String) = ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }
}
