/*
 * Request body that Gson maps to the keys lockId, signature and nonce; every field defaults to
 * null.
 */
package com.miviza.v2programmer.model.login.testmodule

import com.google.gson.annotations.SerializedName

data class TestModuleRequest(
    @SerializedName("lockId")
    val lockId: Int? = null,
    @SerializedName("signature")
    val signature: String? = null,
    @SerializedName("nonce")
    val nonce: String? = null
)
