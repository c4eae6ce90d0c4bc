/*
 * Elevator in Data: title, property id, created/modified strings and its ElevatorModule list.
 */
package com.miviza.okmobilekeysdk.data.model.fetchKey

data class Elevator(
    val created: String,
    val elevator_modules: List<ElevatorModule>,
    val id: Int,
    val modified: String,
    val property_id: Int,
    val title: String
)
