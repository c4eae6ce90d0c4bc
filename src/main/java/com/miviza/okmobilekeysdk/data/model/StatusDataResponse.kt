/*
 * Gson model for the inner data object of a status reply; every property is nullable and defaults
 * to null, so keys missing from the JSON stay null.
 */
package com.miviza.okmobilekeysdk.data.model

import com.google.gson.annotations.SerializedName

data class StatusDataResponse(
        @SerializedName("id")
        val id: Int? = null,

        @SerializedName("code")
        val code: Int? = null,

        @SerializedName("temp_token")
        val tempToken: String? = null,

        @SerializedName("file")
        val file: String? = null,

        @SerializedName("line")
        val line: Int? = null,

        @SerializedName("message")
        val message: String? = null,

        @SerializedName("url")
        val url: String? = null,

        @SerializedName("version")
        val version: String? = null
)
