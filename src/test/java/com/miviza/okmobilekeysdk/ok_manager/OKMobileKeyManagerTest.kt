package com.miviza.okmobilekeysdk.ok_manager

import android.app.Application
import android.content.pm.ApplicationInfo
import android.net.ConnectivityManager
import com.miviza.okmobilekeysdk.callbackmodule.OKMobileKeyCallBack
import com.miviza.okmobilekeysdk.helper.BleHandler
import com.miviza.okmobilekeysdk.utility.Utilities
import com.miviza.stubs.DoorLock
import com.miviza.stubs.Host
import com.miviza.stubs.KeyServer
import com.miviza.stubs.offlineKey
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger

@RunWith(RobolectricTestRunner::class)
class OKMobileKeyManagerTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val server = KeyServer()
    private val calls = CopyOnWriteArrayList<String>()
    /**
     * The room list from the most recent fetchKeySuccess. A later call replaces it.
     */
    private var rooms: ArrayList<String>? = null
    private lateinit var manager: OKMobileKeyManager

    private val callback = object : OKMobileKeyCallBack {
        override fun initializationSuccess() { calls += "initializationSuccess" }
        override fun initializationFailure() { calls += "initializationFailure" }
        override fun openDoorSuccess(message: String?) { calls += "openDoorSuccess $message" }
        override fun openDoorFailure(message: String?) { calls += "openDoorFailure $message" }
        override fun fetchKeyFailure(message: String?) { calls += "fetchKeyFailure $message" }
        override fun scanResult(hasResults: Boolean?) { calls += "scanResult $hasResults" }
        override fun fetchKeySuccess(roomList: ArrayList<String>?, isDeviceFound: Boolean) {
            rooms = roomList
            calls += "fetchKeySuccess $roomList"
        }
    }

    @Before
    fun setUp() {
        // The SDK's singletons outlive a test in Robolectric's class loader: each test starts them afresh.
        OKMobileKeyManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        listOf("sSoleInstance", "callback", "connectedPeripheral", "data").forEach {
            BleHandler::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
        }
        Host.start(app)
        manager = OKMobileKeyManager.getInstance(app)
        manager.registerOKMobileKeyModuleCallback(callback)
    }

    @After
    fun tearDown() = server.stop()

    private fun connectToServer(url: String = server.start()) {
        // OKInit stores its own base URL, so the stub's URL must be saved after it to take effect.
        manager.OKInit(false)
        Utilities.saveValue("base_url", url, app)
    }

    /** Fetches the guest's keys and lets the scan that follows run to its end. */
    private fun fetchAndScan(token: String, vararg inRange: DoorLock) {
        // Locks are placed in range before the fetch, because the fetch starts a scan.
        inRange.forEach { it.placeInRange(app) }
        connectToServer()
        manager.fetchKeys(token)
        // A scan that runs to its end reports scanResult twice. Without a room in range it can end
        // in openDoorFailure instead.
        assertTrue(Host.waitFor { calls.count { it.startsWith("scanResult") } == 2 || calls.any { it.startsWith("openDoorFailure") } })
    }

    private fun waitForCall(prefix: String) = assertTrue(calls.toString(), Host.waitFor { calls.any { it.startsWith(prefix) } })

    @Test
    fun initStoresTheLiveOrTestBaseUrl() {
        manager.OKInit(true)
        // true selects the live URL and false the dev URL, and each call reports
        // initializationSuccess.
        assertEquals("https://live.sdk-host.example/api/sdk/guest/v2/", Utilities.getValue("base_url", "", app))
        manager.OKInit(false)
        assertEquals("https://dev.sdk-host.example/api/sdk/guest/v2/", Utilities.getValue("base_url", "", app))
        assertEquals(listOf("initializationSuccess", "initializationSuccess"), calls)
    }

    @Test
    fun fetchKeysReportsTheGuestsRoomsAndCachesTheirKeys() {
        connectToServer()
        manager.fetchKeys("guest-101")
        waitForCall("fetchKeySuccess")
        // calls[0] is initializationSuccess, so the fetch result is at index 1 and lists every
        // room of guest-101's key.
        assertEquals("fetchKeySuccess [101, Spa, Elevator]", calls[1])
        assertEquals(7, Utilities.getValue("property_id", 0, app))
        // The elevator's offline key is cached after the success callback, so the test waits for
        // it. It must equal the key derived from the server's elevator secret with 3.
        assertTrue(Host.waitFor { Utilities.getValue("offline_key_elevator", "", app) == offlineKey(server.elevatorSecret(3)!!, 3) })
    }

    @Test
    fun aReleaseBuildLogsNoTokenOrKeys() {
        // Clearing FLAG_DEBUGGABLE makes the app look like a release build.
        app.applicationInfo.flags = app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        val logged = CopyOnWriteArrayList<String>()
        // Collects everything OkHttp's logger publishes during the fetch.
        Logger.getLogger("okhttp3.OkHttpClient").addHandler(object : Handler() {
            override fun publish(record: LogRecord) { logged += record.message }
            override fun flush() {}
            override fun close() {}
        })
        connectToServer()
        manager.fetchKeys("guest-101")
        waitForCall("fetchKeySuccess")
        val offlineKey = offlineKey(server.elevatorSecret(3)!!, 3)
        assertTrue(Host.waitFor { Utilities.getValue("offline_key_elevator", "", app) == offlineKey })
        // No log message may contain the token, the lock id or the offline key.
        assertTrue(logged.toString(), logged.none { it.contains("guest-101") || it.contains("OK:10:1A") || it.contains(offlineKey) })
    }

    @Test
    fun fetchKeysReportsServerErrors() {
        connectToServer()
        manager.fetchKeys("unknown-guest")
        waitForCall("fetchKeyFailure")
        assertEquals("fetchKeyFailure Invalid token", calls.last())

        // A second server that answers 500 with an empty JSON body.
        val failing = MockWebServer().apply { enqueue(MockResponse().setResponseCode(500).setBody("{}")) }
        connectToServer(failing.url("/api/").toString())
        manager.fetchKeys("guest-101")
        // Four calls means initialization and failure, twice over.
        assertTrue(Host.waitFor { calls.size == 4 })
        assertEquals("fetchKeyFailure Internel server error", calls.last())
        failing.shutdown()
    }

    @Test
    fun anElevatorWithoutOfflineKeyIsAFailedFetch() {
        connectToServer()
        manager.fetchKeys("guest-103")
        waitForCall("fetchKeyFailure")
        // The rooms are reported first, and then the elevator without an offline key turns the
        // fetch into a failure.
        assertEquals(listOf("initializationSuccess", "fetchKeySuccess [103, Lift]", "fetchKeyFailure Elevator is not registered"), calls)
    }

    @Test
    fun fetchKeysOfflineReportsOneEmptyRoomAndScans() {
        manager.OKInit(false)
        // A null active network makes the device look offline.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        manager.fetchKeys("guest-101")
        // Checked without waiting, so the offline result is reported during fetchKeys. The list
        // holds a single empty string, which prints as [].
        assertEquals("fetchKeySuccess []", calls[1])
        assertEquals(listOf(""), rooms)
        waitForCall("scanResult")
    }

    @Test
    fun scanFindsTheRoomsInRange() {
        fetchAndScan("guest-101", DoorLock.door("OK:10:1A", "00:11:22:33:44:01", server.lockSecret("OK:10:1A")!!))
        // Both scan results are true and no open call occurs. The room list is narrowed from three
        // rooms to 101, the only one in range.
        assertEquals(listOf("scanResult true", "scanResult true"), calls.filter { it.startsWith("scanResult") || it.startsWith("open") })
        assertEquals(listOf("101"), rooms)
    }

    @Test
    fun scanWithNoRoomInRangeFailsToOpen() {
        fetchAndScan("guest-101")
        // With no lock in range, the scan ends in openDoorFailure.
        assertEquals("openDoorFailure open door failure", calls.last())
    }

    @Test
    fun connectDevicesOpensTheDoorWithTheServersKey() {
        fetchAndScan("guest-101", DoorLock.door("OK:10:1A", "00:11:22:33:44:01", server.lockSecret("OK:10:1A")!!))
        manager.connectDevices("101")
        waitForCall("openDoorSuccess")
        assertEquals("openDoorSuccess open door success", calls.last())
    }

    @Test
    fun connectDevicesOpensALockThatSendsIn20ByteNotifications() {
        // chunk = 20 makes the lock send its reply in 20-byte notifications, so the door opens
        // only if they are reassembled.
        fetchAndScan("guest-101", DoorLock.door("OK:10:1A", "00:11:22:33:44:01", server.lockSecret("OK:10:1A")!!, chunk = 20))
        manager.connectDevices("101")
        waitForCall("openDoorSuccess")
    }

    @Test
    fun connectDevicesWithTheServerUnreachableFailsToOpenAndDisconnects() {
        fetchAndScan("guest-101", DoorLock.door("OK:10:1A", "00:11:22:33:44:01", server.lockSecret("OK:10:1A")!!))
        // The server is stopped after the scan, so the request made at connect time fails. The
        // peripheral must then be disconnected.
        server.stop()
        manager.connectDevices("101")
        waitForCall("openDoorFailure")
        assertEquals("openDoorFailure Internel server error", calls.last())
        assertTrue(Host.waitFor { BleHandler.getInstance(app, manager).connectedPeripheral == null })
    }

    @Test
    fun connectDevicesFailsWhenTheServerDoesNotKnowTheLock() {
        // This lock's secret is not one the server issued, so the key request names it
        // unregistered.
        fetchAndScan("guest-102", DoorLock.door("OK:10:2B", "00:11:22:33:44:02", "f00dfeedcafe0102"))
        manager.connectDevices("102")
        waitForCall("openDoorFailure")
        assertEquals("openDoorFailure Lock is not registered", calls.last())
    }

    @Test
    fun connectDevicesOpensTheElevatorWithTheOfflineKey() {
        fetchAndScan("guest-101", DoorLock.elevator("OK:EL:01", "00:11:22:33:44:31", server.elevatorSecret(3)!!, 3, chunk = 20))
        manager.connectDevices("Elevator")
        waitForCall("openDoorSuccess")
        // The elevator opens with the cached offline key, and exactly one open call occurs.
        assertEquals(listOf("openDoorSuccess open door success"), calls.filter { it.startsWith("open") })
    }

    @Test
    fun lockBatteryLevelReachesTheServerInTenths() {
        fetchAndScan("guest-101", DoorLock.door("OK:10:1A", "00:11:22:33:44:01", server.lockSecret("OK:10:1A")!!, battery = 36))
        manager.connectDevices("101")
        // The lock reports 36, and the server receives 36 / 10 = 3.6.
        assertTrue(Host.waitFor { server.batteryLevels[11] == 3.6 })
    }
}
