/*
 * Gson envelope holding a success flag and a nested StatusDataResponse; either stays null when its
 * key is absent.
 */
package com.miviza.okmobilekeysdk.data.model

import com.google.gson.annotations.SerializedName

data class StatusResponse(
        @SerializedName("data")
        val data: StatusDataResponse? = null,

        @SerializedName("success")
        val success: Boolean? = null
)
