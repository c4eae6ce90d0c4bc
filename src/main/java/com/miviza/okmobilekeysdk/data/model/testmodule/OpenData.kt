/*
 * Gson model holding one nullable value read from JSON field "key".
 */
package com.miviza.okmobilekeysdk.data.model.testmodule

import com.google.gson.annotations.SerializedName

data class OpenData(
        @SerializedName("key")
        val key : String? = null

)
