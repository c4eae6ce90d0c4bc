/*
 * Pairs a required room_id with nullable id and mobile_key_id values.
 */
package com.miviza.okdrksdk.data.model.sync

data class JoinData(
    val id: Int?,
    val mobile_key_id: Int?,
    val room_id: String
)
