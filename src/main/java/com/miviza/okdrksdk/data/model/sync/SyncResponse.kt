/*
 * Holds one batch of sync records with pagination; every field may be null.
 */
package com.miviza.okdrksdk.data.model.sync

data class SyncResponse(
    val data: ArrayList<SyncData>?,
    val pagination: Pagination?,
    val success: Boolean?
)
