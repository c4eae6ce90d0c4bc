/*
 * Wraps one non-null message string, used as the payload of DeviceRegistrationResponse.
 */
package com.miviza.okdrksdk.data.model.personalize

data class DeviceData(
    val message: String
)
