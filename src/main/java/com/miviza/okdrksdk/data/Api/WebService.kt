/*
 * Declares the Retrofit calls the SDK makes to its backend: register a guest device and check its
 * registration, list mobile keys, fetch one key by id, send an open request, and post a log entry
 * with the battery level. Each method takes the same X-DRK-ACCESSKEY, Authorization and Date
 * headers and returns a Retrofit Call, which sends nothing until it is executed or enqueued.
 * Retrofit leaves out any header whose value is null.
 */
package com.miviza.okdrksdk.data.Api

import com.miviza.okdrksdk.data.model.battery.BatteryRequests
import com.miviza.okdrksdk.data.model.battery.BatteryResponses
import com.miviza.okdrksdk.data.model.fetchKey.FetchKeyResponse
import com.miviza.okdrksdk.data.model.personalize.DeviceRegistrationResponse
import com.miviza.okdrksdk.data.model.personalize.DevicesResponse
import com.miviza.okdrksdk.data.model.personalize.PersonalizeRequest
import com.miviza.okdrksdk.data.model.sync.SyncResponse
import com.miviza.okdrksdk.data.model.testmodule.OpenResponse
import com.miviza.okmobilekeysdk.data.model.testmodule.TestOpenRequest

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface WebService {
    /**
     * The leading slash in each path makes Retrofit resolve it from the host root, which drops any
     * path segment in the base URL.
     */
    @POST("/api/sdk/guest/devices/register")
    fun devicePersonalize(
        @Header("X-DRK-ACCESSKEY") partnerKey: String?,
        @Header("Authorization") signature: String?,
        @Header("Date") date: String?,
        @Body request: PersonalizeRequest?
    ): Call<DeviceRegistrationResponse>

    /**
     * This is the GET counterpart of devicePersonalize on the same path, returning the device list
     * instead of registering a device.
     */
    @GET("/api/sdk/guest/devices")
    fun checkDevicePersonalize(
        @Header("X-DRK-ACCESSKEY") partnerKey: String?,
        @Header("Authorization") authToken: String?,
        @Header("Date") date: String?
    ): Call<DevicesResponse>

    @GET("/api/sdk/guest/mobile_keys")
    fun getSync(
        @Header("X-DRK-ACCESSKEY") partnerKey: String?,
        @Header("Authorization") authToken: String?,
        @Header("Date") date: String?
    ): Call<SyncResponse>

    /**
     * Retrofit puts the id into {id}, URL-encoded; a null id makes Retrofit throw
     * IllegalArgumentException while building the request.
     */
    @GET("/api/sdk/guest/mobile_keys/{id}")
    fun fetchKeys(
        @Header("X-DRK-ACCESSKEY") partnerKey: String?,
        @Header("Authorization") authToken: String?,
        @Header("Date") date: String?,
        @Path("id") id: Int?
    ): Call<FetchKeyResponse?>

    @POST("/api/sdk/guest/mobile_keys/open")
    fun openModule(
        @Header("X-DRK-ACCESSKEY") partnerKey: String?,
        @Header("Authorization") authToken: String?,
        @Header("Date") date: String?,
        @Body request: TestOpenRequest?
    ): Call<OpenResponse>

    /**
     * The battery level goes to the log endpoint, together with the open result and the module and
     * key ids.
     */
    @POST("/api/sdk/guest/mobile_keys/log")
    fun batteryLevel(
        @Header("X-DRK-ACCESSKEY") partnerKey: String?,
        @Header("Authorization") authToken: String?,
        @Header("Date") date: String?,
        @Body request: BatteryRequests?
    ): Call<BatteryResponses>
}
