/*
 * Holds a numeric id plus module and room identifiers, each of which may be null.
 */
package com.miviza.okdrksdk.data.model.fetchKey

data class JoinDataX(
    val id: Int?,
    val module_id: String?,
    val room_id: String?
)
