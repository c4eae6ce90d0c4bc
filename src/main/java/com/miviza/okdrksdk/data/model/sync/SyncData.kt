/*
 * Groups a property, its rooms and start, end and hash strings; every field, rooms included, is
 * nullable.
 */
package com.miviza.okdrksdk.data.model.sync

import java.util.ArrayList

data class SyncData(
    val created: String?,
    val end: String?,
    val hash: String?,
    val id: Int?,
    val modified: String?,
    val property: Property?,
    val property_id: Int?,
    val rooms: ArrayList<Room>?,
    val start: String?
)
