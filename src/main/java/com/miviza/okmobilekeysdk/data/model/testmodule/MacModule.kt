/*
 * Mutable record that pairs a MAC address with its payload, weight and room.
 */
package com.miviza.okmobilekeysdk.data.model.testmodule

data class MacModule(
    var id: Any?,
    var mac: String?,
    var payload: String?,
    var weight: Double?,
    var room: String?,
)
