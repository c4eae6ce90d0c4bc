package com.miviza.okmobilekeysdk.data.Api

import com.miviza.okmobilekeysdk.data.model.fetchKey.FetchKeyResponse
import com.miviza.okmobilekeysdk.data.model.testmodule.TestModuleRequest
import com.miviza.v2programmer.model.battery.BatteryRequest
import com.miviza.v2programmer.model.login.testmodule.TestModuleResponse
import com.miviza.v2programmer.model.publickey.BatteryResponse

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * Retrofit service interface; every call returns a Call that the caller must enqueue or execute,
 * and each takes the Authorization header value as given.
 */
interface WebService {
    // Method to fetch the mobile keys of the authorized user
    @GET("mobile_keys")
    fun fetchKeys(
        @Header("Authorization") token: String
    ): Call<FetchKeyResponse>

    /**
     * This method requests a key token
     * for the given test module
     */
    @POST("mobile_keys/token")
    fun getTestKey(
        @Header("Authorization") authToken: String?,
        @Body testKeyRequest: TestModuleRequest?
    ): Call<TestModuleResponse>

    /**
     * This method fetches the offline key for the elevator
     */
    @GET("mobile_keys/elevator")
    fun getOflineKeyElevator(
        @Header("Authorization") authToken: String?
    ): Call<TestModuleResponse>

    /**
     * Method to add battery level to a specific module
     */
    @POST("mobile_keys/battery")
    fun addBatteryLevel(
        @Header("Authorization") authToken: String?,
        @Body batteryRequest: BatteryRequest?
    ): Call<BatteryResponse>
}
