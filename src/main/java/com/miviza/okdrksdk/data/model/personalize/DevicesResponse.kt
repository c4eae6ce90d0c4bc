/*
 * Unlike DeviceRegistrationResponse, both the Devices payload and the success flag may be null, so
 * readers must check each.
 */
package com.miviza.okdrksdk.data.model.personalize

data class DevicesResponse(
    val data: Devices?,
    val success: Boolean?
)
