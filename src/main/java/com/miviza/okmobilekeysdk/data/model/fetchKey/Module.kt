/*
 * Data's module: MAC, room, property id and id, none nullable.
 */
package com.miviza.okmobilekeysdk.data.model.fetchKey

data class Module(
    val id: Int,
    val mac: String,
    val property_id: Int,
    val room: String
)
