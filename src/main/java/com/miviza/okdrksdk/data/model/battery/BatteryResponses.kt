/*
 * Reply to WebService.batteryLevel: a success flag and an optional Battery message.
 */
package com.miviza.okdrksdk.data.model.battery

data class BatteryResponses(
    val `data`: Battery?,
    val success: Boolean?
)
