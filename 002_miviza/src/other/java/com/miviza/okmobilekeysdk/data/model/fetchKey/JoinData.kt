/*
 * Gson maps a JSON record linking module_id and mobile_key_id into this class; each field defaults
 * to null.
 */
package com.miviza.okmobilekeysdk.data.model.fetchKey

import com.google.gson.annotations.SerializedName

data class JoinData(
    @SerializedName("module_id")
    val moduleId: Int? = null,
    @SerializedName("mobile_key_id")
    val mobileKeyId: Int? = null,
    @SerializedName("id")
    val id: Int? = null
)
