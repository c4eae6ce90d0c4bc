/*
 * Gson maps these three optional fields to the JSON keys payload, module_id and mobile_key_id.
 */
package com.miviza.okmobilekeysdk.data.model.testmodule

import com.google.gson.annotations.SerializedName

/**
 * Every field defaults to null, so callers may set only the ones they need.
 */
data class TestOpenRequest(
    @SerializedName("payload") val payload: String? = null,
    @SerializedName("module_id") val module_id: String? = null,
    @SerializedName("mobile_key_id") val mobile_key_id: Int? = null
)
