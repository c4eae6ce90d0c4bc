/*
 * Gson request body with payload, module_id and mobile_key_id, each defaulting to null; Gson's
 * default settings leave null fields out.
 */
package com.miviza.okmobilekeysdk.data.model.testmodule

import com.google.gson.annotations.SerializedName

data class TestOpenRequest(
    @SerializedName("payload")
    val payload: String? = null,
    @SerializedName("module_id")
    val module_id: String? = null,
    @SerializedName("mobile_key_id")
    val mobile_key_id: String? = null
)
