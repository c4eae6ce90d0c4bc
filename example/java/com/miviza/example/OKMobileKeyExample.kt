// Example: what an app does with the SDK, hosted by Robolectric, against the key server and door lock stand-ins.
// Run it with `mvn -q test -Pexample`; it is not part of the test run.
package com.miviza.example

import android.app.Application
import com.miviza.okmobilekeysdk.callbackmodule.OKMobileKeyCallBack
import com.miviza.okmobilekeysdk.ok_manager.OKMobileKeyManager
import com.miviza.okmobilekeysdk.utility.Utilities
import com.miviza.stubs.DoorLock
import com.miviza.stubs.Host
import com.miviza.stubs.KeyServer
import okhttp3.OkHttpClient
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.logging.Level
import java.util.logging.Logger

@RunWith(RobolectricTestRunner::class)
class OKMobileKeyExample {
    // The SDK logs each HTTP exchange in full; the example keeps to the callbacks.
    private val httpLog = Logger.getLogger(OkHttpClient::class.java.name).apply { level = Level.WARNING }
    /**
     * Volatile because the callbacks may set these on a thread other than the one polling them in
     * Host.waitFor.
     */
    @Volatile private var outcome: String? = null
    @Volatile private var scanResults = 0

    @Test
    fun run() {
        val app: Application = RuntimeEnvironment.getApplication()
        val server = KeyServer()
        Host.start(app)
        // The lock gets the secret the key server holds for the same name, and the !! ends the run
        // at once if the server has none.
        DoorLock.door("OK:10:1A", "00:11:22:33:44:01", server.lockSecret("OK:10:1A")!!).placeInRange(app)

        val manager = OKMobileKeyManager.getInstance(app)
        manager.registerOKMobileKeyModuleCallback(object : OKMobileKeyCallBack {
            override fun initializationSuccess() = println("initializationSuccess")
            override fun initializationFailure() = println("initializationFailure")
            override fun fetchKeySuccess(roomList: ArrayList<String>?, isDeviceFound: Boolean) = println("fetchKeySuccess rooms=$roomList")
            override fun fetchKeyFailure(message: String?) = println("fetchKeyFailure $message").also { outcome = message }
            override fun scanResult(hasResults: Boolean?) = println("scanResult $hasResults").also { scanResults++ }
            override fun openDoorSuccess(message: String?) = println("openDoorSuccess $message").also { outcome = message }
            override fun openDoorFailure(message: String?) = println("openDoorFailure $message").also { outcome = message }
        })
        manager.OKInit(false)
        // The address from server.start() is saved under base_url before fetchKeys is called.
        Utilities.saveValue("base_url", server.start(), app)

        manager.fetchKeys("guest-101")
        // The scan that follows reports its end, then whether rooms of the key are nearby.
        Host.waitFor { scanResults == 2 || outcome != null }
        // outcome is set only by fetchKeyFailure and the door callbacks, so null here means the
        // keys were fetched and the scan ended without either.
        if (outcome == null) {
            manager.connectDevices("101")
            Host.waitFor { outcome != null }
        }
        println("outcome: $outcome")
        server.stop()
    }
}
