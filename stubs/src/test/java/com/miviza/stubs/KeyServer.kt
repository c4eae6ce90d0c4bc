// Stand-in for the hotel's key server (test side): HTTP on 127.0.0.1 serving the mobile-key SDK's WebService
// calls from the data file keyserver.json. It issues keys that only the asked lock accepts for its nonce.
package com.miviza.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** The signature a lock or the server puts on a text: HMAC-SHA512 with the lock's secret, as 128 hex characters. */
fun sign(secret: String, text: String): String {
    val mac = Mac.getInstance("HmacSHA512")
    mac.init(SecretKeySpec(secret.toByteArray(), "HmacSHA512"))
    return mac.doFinal(text.toByteArray()).joinToString("") { "%02x".format(it) }
}

/** The offline key an elevator's modules accept. */
fun offlineKey(elevatorSecret: String, elevatorId: Int) = sign(elevatorSecret, "offline:$elevatorId")

class KeyServer : Dispatcher() {
    private val gson = Gson()
    private val data = gson.fromJson(javaClass.getResource("/keyserver.json")!!.readText(), JsonObject::class.java)
    private val server = MockWebServer().also { it.dispatcher = this }

    /** Battery levels reported, by module id. */
    val batteryLevels = ConcurrentHashMap<Int, Double>()

    /** The base URL an app stores under `base_url`. */
    fun start(): String {
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return server.url("/api/sdk/guest/v2/").toString()
    }

    fun stop() = server.shutdown()

    fun lockSecret(mac: String): String? = data.getAsJsonObject("lock_secrets").get(mac)?.asString

    fun elevatorSecret(id: Int): String? = data.getAsJsonObject("elevator_secrets").get(id.toString())?.asString

    override fun dispatch(request: RecordedRequest): MockResponse {
        val guest = data.getAsJsonObject("guests").getAsJsonObject(request.getHeader("Authorization") ?: "")
            ?: return error(401, "Invalid token")
        val body = request.body.readUtf8().let { if (it.isEmpty()) JsonObject() else gson.fromJson(it, JsonObject::class.java) }
        return when (request.method + " " + request.path!!.substringAfter("/api/sdk/guest/v2/")) {
            "GET mobile_keys" -> ok(guest)
            "POST mobile_keys/token" -> issueKey(guest, body)
            "GET mobile_keys/elevator" -> elevatorKey(guest)
            "POST mobile_keys/battery" -> {
                batteryLevels[body.get("lockId").asInt] = body.get("level").asDouble
                ok(JsonObject().apply { addProperty("message", "Battery level saved") })
            }
            else -> error(404, "Not found")
        }
    }

    private fun issueKey(guest: JsonObject, body: JsonObject): MockResponse {
        val lockId = body.get("lockId")?.asInt
        val mac = modules(guest).firstOrNull { it.get("id").asInt == lockId }?.get("mac")?.asString
            ?: return error(403, "This lock is not on your key")
        val secret = lockSecret(mac) ?: return error(422, "Lock is not registered")
        val nonce = body.get("nonce")?.asString ?: return error(400, "Nonce missing")
        if (body.get("signature")?.asString != sign(secret, nonce)) return error(403, "Lock signature invalid")
        return ok(JsonObject().apply { addProperty("key", sign(secret, "key:$nonce")) })
    }

    private fun elevatorKey(guest: JsonObject): MockResponse {
        val elevatorId = guest.getAsJsonObject("elevator")?.get("id")?.asInt ?: return error(404, "No elevator on your key")
        val secret = elevatorSecret(elevatorId) ?: return error(422, "Elevator is not registered")
        return ok(JsonObject().apply { addProperty("key", offlineKey(secret, elevatorId)) })
    }

    private fun modules(guest: JsonObject) = listOfNotNull(guest.getAsJsonObject("module")) +
        guest.getAsJsonArray("additional_modules").map { it.asJsonObject }

    private fun ok(payload: JsonObject) = respond(200, JsonObject().apply { addProperty("success", true); add("data", payload) })

    private fun error(code: Int, message: String) = respond(code, JsonObject().apply {
        addProperty("success", false)
        add("data", JsonObject().apply { addProperty("message", message) })
    })

    private fun respond(code: Int, json: JsonObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(gson.toJson(json))
}
