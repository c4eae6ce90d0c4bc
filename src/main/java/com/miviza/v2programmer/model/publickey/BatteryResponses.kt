/*
 * Gson response model: a nullable success flag and a nullable string-to-string data map.
 */
package com.miviza.v2programmer.model.publickey

import com.google.gson.annotations.SerializedName

data class BatteryResponses(
    @SerializedName("data")
    val data: Map<String, String>? = null,
    @SerializedName("success")
    val success: Boolean? = null
)
