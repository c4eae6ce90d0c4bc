/*
 * Body of WebService.fetchKeys; data is nullable, success flag is not.
 */
package com.miviza.okmobilekeysdk.data.model.fetchKey

data class FetchKeyResponse(
    val data: Data?,
    val success: Boolean
)
