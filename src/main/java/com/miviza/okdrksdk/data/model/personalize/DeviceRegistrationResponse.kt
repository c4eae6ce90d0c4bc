/*
 * Pairs a success flag with a DeviceData payload; neither field may be null.
 */
package com.miviza.okdrksdk.data.model.personalize

data class DeviceRegistrationResponse(
    val data: DeviceData,
    val success: Boolean
)
