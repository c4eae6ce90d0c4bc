/*
 * Holds a mutable pair of nullable strings, a MAC and a room.
 */
package com.miviza.okmobilekeysdk.data.model.testmodule

data class RoomModules(
    var mac : String?,
    var room : String?
)
