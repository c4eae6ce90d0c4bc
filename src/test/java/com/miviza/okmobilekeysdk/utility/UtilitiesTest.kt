/*
 * Checks Utilities' storage and error helpers under Robolectric. Values and room lists saved
 * through Utilities must read back equal. The raw preferences file must show the key names but
 * none of the plain values. Reads without a context must return fixed results, and handleApiError
 * must pull the message out of an error body.
 */
package com.miviza.okmobilekeysdk.utility

import android.app.Application
import com.miviza.okmobilekeysdk.data.model.testmodule.RoomModule
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UtilitiesTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun storedValuesReadBackAndStayEncryptedOnDisk() {
        Utilities.saveValue("auth_token", "guest-token-4711", app)
        Utilities.saveValue("count", 42, app)
        // The second room has a null id, and it must still round-trip equal.
        Utilities.saveArrayList(arrayListOf(RoomModule("OK:01", "101"), RoomModule(null, "Lift")), "array_room_list", app)

        assertEquals("guest-token-4711", Utilities.getValue("auth_token", "", app))
        assertEquals(42, Utilities.getValue("count", 0, app))
        assertEquals(listOf(RoomModule("OK:01", "101"), RoomModule(null, "Lift")), Utilities.getArrayList("array_room_list", app))
        assertEquals("none", Utilities.getValue("missing", "none", app))
        // A list that was never saved reads back as null.
        assertNull(Utilities.getArrayList("missing", app))

        // The empty commit runs before the raw file is read, so the check sees the file after the
        // saves above.
        EncryptedPreferences(app).edit().commit()
        val file = File(app.dataDir, "shared_prefs/ok_mobile_key_prefs.xml").readText()
        // Key names are stored in plain text; only the values are encrypted.
        assertTrue(file.contains("auth_token"))
        listOf("guest-token-4711", "OK:01", "101", "Lift").forEach { assertFalse(it, file.contains(it)) }
    }

    @Test
    fun withoutContextReadsGiveDefaults() {
        assertEquals("d", Utilities.getValue("auth_token", "d", null))
        // Only the string read returns its default here. The boolean read gives false and the int
        // read gives 0, whatever default is passed.
        assertFalse(Utilities.getValue("flag", true, null))
        assertEquals(0, Utilities.getValue("count", 7, null))
    }

    @Test
    fun handleApiErrorReturnsTheBodyMessage() {
        // A base URL is saved before handleApiError runs.
        Utilities.saveValue("base_url", "http://127.0.0.1/api/", app)
        val json = "application/json".toMediaType()
        assertEquals("Invalid token", Utilities.handleApiError("""{"success":false,"data":{"message":"Invalid token"}}""".toResponseBody(json), app))
        // A body whose data has no message yields null.
        assertNull(Utilities.handleApiError("""{"success":false,"data":{}}""".toResponseBody(json), app))
    }
}
