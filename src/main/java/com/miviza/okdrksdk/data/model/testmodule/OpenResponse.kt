/*
 * Holds a success flag and a data string, either of which may be null.
 */
package com.miviza.okdrksdk.data.model.testmodule

data class OpenResponse(
    val success: Boolean?,
    val data: String?
)
