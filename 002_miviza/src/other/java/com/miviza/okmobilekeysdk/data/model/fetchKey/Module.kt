/*
 * Gson maps a JSON module record, with its room, mac and property_id, into this class.
 */
package com.miviza.okmobilekeysdk.data.model.fetchKey

import com.google.gson.annotations.SerializedName

/**
 * Every field defaults to null, so callers may omit any of them.
 */
data class Module(
    @SerializedName("id")
    val id: Int? = null,
    @SerializedName("room")
    val room: String? = null,
    @SerializedName("mac")
    val mac: String? = null,
    @SerializedName("property_id")
    val propertyId: Int? = null
)
