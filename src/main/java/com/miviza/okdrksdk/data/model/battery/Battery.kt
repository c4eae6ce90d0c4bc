/*
 * Payload of the battery-log response, holding only a server message.
 */
package com.miviza.okdrksdk.data.model.battery

data class Battery(
    val message: String?
)
