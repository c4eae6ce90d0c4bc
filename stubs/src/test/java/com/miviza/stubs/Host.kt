// Stand-in for the phone that hosts the SDK (test side): Robolectric set up as a device would be, with Bluetooth
// on and Retrofit answering on the main thread, and a way to let the main looper run until something happened.
package com.miviza.stubs

import android.app.Application
import android.bluetooth.BluetoothManager
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration

object Host {
    /** Call first in each test, before the SDK's first network call. */
    fun start(app: Application) {
        // On a device Retrofit hands its replies to the main thread; it chooses that by the VM's name.
        val vm = System.getProperty("java.vm.name")
        System.setProperty("java.vm.name", "Dalvik")
        try {
            Class.forName("retrofit2.Platform")
        } finally {
            System.setProperty("java.vm.name", vm)
        }
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
    }

    /** Runs the main looper, its clock keeping pace with real time, until [done] holds or [millis] have passed. */
    fun waitFor(millis: Long = 10000, done: () -> Boolean): Boolean {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            looper.idle()
            if (done()) return true
            Thread.sleep(10)
            looper.idleFor(Duration.ofMillis(10))
        }
        return done()
    }
}
