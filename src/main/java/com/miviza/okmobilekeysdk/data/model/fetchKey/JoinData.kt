/*
 * Pairs a mobile_key_id with a module_id; held as AdditionalModule._joinData.
 */
package com.miviza.okmobilekeysdk.data.model.fetchKey

data class JoinData(
    val id: Int,
    val mobile_key_id: Int,
    val module_id: Int
)
