/*
 * Bundles the outcome of an SDK operation; every field defaults to null, so callers set only those
 * that apply.
 */
package com.miviza.okdrksdk.enums

import com.miviza.okdrksdk.data.model.sync.SyncResponse

data class ResultReturn(
    val success: Boolean? = null,
    val message: String? = null,
    val error: ErrorResults? = null,
    val syncData: SyncResponse? = null,
    val drkRoomList: ArrayList<String>? = null,
    val isDoorOpened: Boolean? = null
)
