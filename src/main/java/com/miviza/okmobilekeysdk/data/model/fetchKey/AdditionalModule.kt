/*
 * Entry in Data.additional_modules giving MAC, room and JoinData link.
 */
package com.miviza.okmobilekeysdk.data.model.fetchKey

data class AdditionalModule(
    val _joinData: JoinData?,
    val id: Int?,
    val mac: String?,
    val room: String?
)
