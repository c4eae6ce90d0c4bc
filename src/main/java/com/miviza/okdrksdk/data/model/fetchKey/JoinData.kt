/*
 * Links a mobile key id to a room id, where the room id is a String.
 */
package com.miviza.okdrksdk.data.model.fetchKey

data class JoinData(
    val id: Int?,
    val mobile_key_id: Int?,
    val room_id: String?
)
