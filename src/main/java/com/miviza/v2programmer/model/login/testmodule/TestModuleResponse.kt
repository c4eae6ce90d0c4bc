/*
 * Response that Gson reads from the keys data and success; both fields are nullable and default to
 * null.
 */
package com.miviza.v2programmer.model.login.testmodule

import com.google.gson.annotations.SerializedName
import com.miviza.okmobilekeysdk.data.model.testmodule.Data

data class TestModuleResponse(
    @SerializedName("data")
    val data: Data? = null,
    @SerializedName("success")
    val success: Boolean? = null
)
