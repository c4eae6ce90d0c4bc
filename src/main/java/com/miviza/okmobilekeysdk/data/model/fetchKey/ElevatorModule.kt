/*
 * Elevator module with elevator_id and id; only mac is nullable.
 */
package com.miviza.okmobilekeysdk.data.model.fetchKey

data class ElevatorModule(
    val elevator_id: Int,
    val id: Int,
    val mac: String?
)
