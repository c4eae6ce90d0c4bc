/*
 * Gson-serialized request body holding a lock id, a signature and a nonce.
 */
package com.miviza.okmobilekeysdk.data.model.testmodule

import com.google.gson.annotations.SerializedName

/**
 * Every field defaults to null, so any subset can be supplied.
 */
data class TestModuleRequest(
    @SerializedName("lockId") val lockId: Int? = null,
    @SerializedName("signature") val signature: String? = null,
    @SerializedName("nonce") val nonce: String? = null
)
