/*
 * FetchKeyResponse payload: module, additional modules, elevator, start and end; all nullable.
 */
package com.miviza.okmobilekeysdk.data.model.fetchKey

data class Data(
    val additional_modules: List<AdditionalModule>?,
    val elevator: Elevator?,
    val end: String?,
    val id: Int?,
    val module: Module?,
    val start: String?
)
