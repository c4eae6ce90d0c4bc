package com.miviza.okdrksdk.helper

import android.app.Application
import android.bluetooth.le.ScanResult
import com.miviza.okmobilekeysdk.blessed.BluetoothPeripheral
import com.miviza.stubs.DrkLock
import com.miviza.stubs.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class BleHandlerTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val lock = DrkLock("DRK-0A1", "00:11:22:33:55:01")
    private val calls = CopyOnWriteArrayList<String>()
    private lateinit var handler: BleHandler

    private val listener = object : BleListener {
        override fun onFeedback(type: String, isSuccessful: Boolean) { calls += "onFeedback $type $isSuccessful" }
        override fun onBatteryUpdate(batteryLevel: String, isOpen: String) { calls += "onBatteryUpdate $batteryLevel $isOpen" }
        // Reads the nonce from the handler's connected peripheral, so that field must already be
        // set when onNonce fires.
        override fun onNonce() { calls += "onNonce ${handler.connectedPeripheral.nonce}" }
        override fun onScanStopped() { calls += "onScanStopped" }
        override fun onDeviceList(scanresult: ScanResult?, peripheral: BluetoothPeripheral) {
            calls += "onDeviceList ${peripheral.name}"
            handler.connectDevices(peripheral, 0, scanresult?.device?.address)
        }
    }

    @Before
    fun setUp() {
        // BleHandler is a process-wide singleton that outlives a test in Robolectric's class loader.
        listOf("sSoleInstance", "callback", "connectedPeripheral").forEach {
            BleHandler::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
        }
        Host.start(app)
        handler = BleHandler.getInstance(app, listener)
    }

    private fun connect(withScanOnly: Boolean = false) {
        // The lock must be in range before the scan starts, or the scan finds nothing.
        lock.placeInRange(app)
        if (withScanOnly) handler.scan(arrayListOf("DRK-")) else handler.scanWithConnect(arrayListOf("DRK-"))
        assertTrue(calls.toString(), Host.waitFor { calls.any { it.startsWith("onNonce") } })
    }

    private fun sendAndWaitForClose(send: () -> Unit) {
        send()
        assertTrue(calls.toString(), Host.waitFor { calls.any { it.startsWith("onFeedback closed") } })
    }

    @Test
    fun lockSendsItsNonceThenOpensForAPayload() {
        connect()
        // The nonce is the last call after connecting and is reported as the lock's nonce in hex.
        assertEquals("onNonce " + DrkLock.hex(lock.nonce), calls.last())
        sendAndWaitForClose { handler.sendPayload("a1b2c3d4e5f6") }
        // A successful send yields an opened feedback, then a battery update, then a closed
        // feedback, in that order.
        assertEquals(listOf("onFeedback opened true", "onBatteryUpdate 0bb8 true", "onFeedback closed true"), calls.takeLast(3))
        assertEquals(listOf("a1b2c3d4e5f6"), lock.payloads)
    }

    @Test
    fun payloadOfTwoFramesOpensToo() {
        // The scan-only path still connects through the listener's onDeviceList, so the first
        // recorded call is that discovery.
        connect(withScanOnly = true)
        assertEquals("onDeviceList DRK-0A1", calls[0])
        // 300 bytes written as 600 hex characters, cycling 00 to ff. The lock must record them as
        // a single reassembled payload.
        val payload = (0 until 300).joinToString("") { "%02x".format(it % 256) }
        sendAndWaitForClose { handler.sendPayload(payload) }
        assertEquals(listOf(payload), lock.payloads)
        assertTrue(calls.contains("onFeedback opened true"))
    }

    @Test
    fun signedPayloadCarriesRAndSOfTheDerSignature() {
        connect()
        // r's first nibble is 0; s has its high bit set, so DER gives it a leading 00 byte (33 bytes).
        val r = "0e" + "55".repeat(31)
        val s = "c" + "a".repeat(63)
        val der = DrkLock.bytes("30450220${r}022100$s")
        sendAndWaitForClose { handler.sendPayload("c0ffee", der) }
        // The expected payload is the plain hex followed by r (64 hex characters, leading 0 kept)
        // and s without its DER 00 byte (64 hex characters).
        assertEquals(listOf("c0ffee$r$s"), lock.payloads)
    }

    @Test
    fun signedPayloadThatCannotBeFramedReportsAFailedOpen() {
        connect()
        handler.sendPayload("c0ffe", DrkLock.bytes("3006020101020102"))
        // Checked without waiting, so this failure is reported during the sendPayload call itself,
        // and nothing reaches the lock.
        assertEquals("onFeedback opened false", calls.last())
        assertTrue(lock.payloads.isEmpty())
    }

    @Test
    fun aLaterScreensListenerGetsTheEvents() {
        val later = CopyOnWriteArrayList<String>()
        // A second getInstance call with a new listener redirects the events. The old listener
        // records nothing, and only the new one sees onScanStopped.
        BleHandler.getInstance(app, object : BleListener by listener {
            override fun onScanStopped() { later += "onScanStopped" }
        }).sendPayload("c0ffee")
        assertEquals(listOf("onScanStopped"), later)
        assertTrue(calls.isEmpty())
    }

    @Test
    fun sendPayloadWithNothingConnectedReportsScanStopped() {
        // With no peripheral connected, sendPayload reports only onScanStopped.
        handler.sendPayload("c0ffee")
        assertEquals(listOf("onScanStopped"), calls)
    }
}
