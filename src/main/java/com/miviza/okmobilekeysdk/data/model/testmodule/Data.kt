/*
 * Gson maps a JSON object's single key string into Data; it defaults to null.
 */
package com.miviza.okmobilekeysdk.data.model.testmodule

import com.google.gson.annotations.SerializedName

data class Data(
    @SerializedName("key")
    val key: String? = null
)
