package com.miviza.v2programmer.model.battery

/**
 * BatteryRequests are API request class for request battery
 */

data class BatteryRequests (
    var lockId: Int?,
    var level: Double?
)
