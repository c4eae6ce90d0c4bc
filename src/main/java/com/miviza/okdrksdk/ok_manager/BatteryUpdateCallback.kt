/*
 * Handles the asynchronous Retrofit reply to a battery request by checking the parsed body, then
 * the error body.
 */
package com.miviza.okdrksdk.ok_manager

import com.miviza.okdrksdk.data.model.battery.BatteryResponses

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class BatteryUpdateCallback : Callback<BatteryResponses> {
    override fun onResponse(
        call: Call<BatteryResponses>?,
        response: Response<BatteryResponses>?
    ) {
        response?.body()?.apply {
            // Comparing to true means a null flag counts as not successful.
            if (success == true) {

            }
        }
        response?.errorBody()?.apply {

        }
    }

    /**
     * Runs instead of onResponse when no HTTP reply was received.
     */
    override fun onFailure(call: Call<BatteryResponses>?, t: Throwable?) {
        t?.apply {

        }
    }

}
