/*
 * The top-level reply of fetchKeys, with a success flag and nullable key data.
 */
package com.miviza.okdrksdk.data.model.fetchKey

data class FetchKeyResponse(
    val data: FetchData?,
    val success: Boolean?
)
