/*
 * Checks the guest web service's Retrofit interface against a MockWebServer. Each call is given a
 * canned JSON reply, and the test asserts both the parsed body and the path and headers of the
 * recorded request.
 */
package com.miviza.okdrksdk.data.Api

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class WebServiceTest {
    private val server = MockWebServer()
    /**
     * Built on the mock server's root URL, so the paths the test sees are exactly the ones the
     * interface declares.
     */
    private val service = Retrofit.Builder().baseUrl(server.url("/")).addConverterFactory(GsonConverterFactory.create())
        .build().create(WebService::class.java)

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun callsSendTheirHeadersAndParseTheirReplies() {
        // The second room has no floor, which shows that missing fields still parse. The
        // pagination block is present in the reply but is not checked.
        server.enqueue(MockResponse().setBody("""{"success":true,"data":[{"id":5,"property":{"id":7,"name":"Harbour"},
            "rooms":[{"id":"r1","title":"101","floor":1},{"id":"r2","title":"Spa"}]}],"pagination":{"count":1}}"""))
        val sync = service.getSync("partner-key", "Signature abc", "Sun, 13 Dec 2026 08:00:00 GMT").execute().body()!!
        assertEquals(listOf("101", "Spa"), sync.data!![0].rooms!!.map { it.title })
        assertEquals("Harbour", sync.data!![0].property!!.name)
        // takeRequest returns recorded requests in arrival order, so this is the sync call's
        // request.
        val request = server.takeRequest()
        assertEquals("/api/sdk/guest/mobile_keys", request.path)
        assertEquals("partner-key", request.getHeader("X-DRK-ACCESSKEY"))
        assertEquals("Signature abc", request.getHeader("Authorization"))
        assertEquals("Sun, 13 Dec 2026 08:00:00 GMT", request.getHeader("Date"))

        // The key reply carries a room's modules, and the test asserts their mac.
        server.enqueue(MockResponse().setBody("""{"success":true,"data":{"id":5,"rooms":[{"id":"r1","title":"101",
            "modules":[{"id":"m1","mac":"DRK-0A1","public_key":"04ab","weight":1.0}]}]}}"""))
        val key = service.fetchKeys("partner-key", "Signature abc", "Sun, 13 Dec 2026 08:00:00 GMT", 5).execute().body()!!
        assertEquals("DRK-0A1", key.data!!.rooms!![0].modules!![0].mac)
        // The booking id passed to fetchKeys, 5, is appended to the path.
        assertEquals("/api/sdk/guest/mobile_keys/5", server.takeRequest().path)
    }
}
