/*
 * Pairs a MAC address string with a room label, either of which may be null.
 */
package com.miviza.okmobilekeysdk.data.model.testmodule

data class RoomModule(var mac : String? , var room: String?)
