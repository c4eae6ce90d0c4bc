/*
 * Holds a room type's id, title and created/modified strings, all nullable.
 */
package com.miviza.okdrksdk.data.model.sync

data class RoomType(
    val created: String?,
    val id: Int?,
    val modified: String?,
    val title: String?
)
