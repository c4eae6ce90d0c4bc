/*
 * A module inside a FetchRoom, with id, mac and public key.
 */
package com.miviza.okdrksdk.data.model.fetchKey

data class FetchModule(
    val _joinData: JoinDataX?,
    val id: String?,
    val mac: String?,
    val public_key: String?
)
