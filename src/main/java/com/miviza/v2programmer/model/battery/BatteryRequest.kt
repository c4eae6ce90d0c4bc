/*
 * Holds a lock id and battery level, both mutable and nullable.
 */
package com.miviza.v2programmer.model.battery

data class BatteryRequest(
    var lockId: Int?,
    var level: Double?
)
