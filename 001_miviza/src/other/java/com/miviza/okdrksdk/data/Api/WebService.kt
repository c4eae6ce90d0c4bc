/*
 * Retrofit endpoints for the guest SDK that register a device, check registration, list mobile
 * keys, fetch one key and send an open request. Every call carries the same three headers: access
 * key, Authorization and Date.
 */
package com.miviza.okdrksdk.data.Api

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

/**
 * Each method returns an unstarted Call, and nothing is sent until execute or enqueue runs it.
 */
interface WebService {
    /**
     * Registration posts its request body and passes the Authorization value as a signature, where
     * the other calls pass a token.
     */
    @POST("/api/sdk/guest/devices/register")
    fun devicePersonalize(@Header("X-DRK-ACCESSKEY") partnerKey: String?, @Header("Authorization") signature: String?, @Header("Date") date: String?, @Body request: PersonalizeRequest?): Call<DeviceRegistrationResponse>

    @GET("/api/sdk/guest/devices")
    fun checkDevicePersonalize(@Header("X-DRK-ACCESSKEY") partnerKey: String?, @Header("Authorization") authToken: String?, @Header("Date") date: String?): Call<DevicesResponse>

    @GET("/api/sdk/guest/mobile_keys")
    fun getSync(@Header("X-DRK-ACCESSKEY") partnerKey: String?, @Header("Authorization") authToken: String?, @Header("Date") date: String?): Call<SyncResponse>

    /**
     * Retrofit substitutes id into the path, and a null id makes Retrofit throw
     * IllegalArgumentException when the request is built.
     */
    @GET("/api/sdk/guest/mobile_keys/{id}")
    fun fetchKeys(@Header("X-DRK-ACCESSKEY") partnerKey: String?, @Header("Authorization") authToken: String?, @Header("Date") date: String?, @Path("id") id: Int?): Call<FetchKeyResponse>

    @POST("/api/sdk/guest/mobile_keys/open")
    fun openModule(@Header("X-DRK-ACCESSKEY") partnerKey: String?, @Header("Authorization") authToken: String?, @Header("Date") date: String?, @Body request: TestOpenRequest?): Call<OpenResponse>
}
