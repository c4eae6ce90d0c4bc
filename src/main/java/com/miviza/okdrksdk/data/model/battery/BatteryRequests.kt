/*
 * Body of WebService.batteryLevel: battery level, open result, module and key ids.
 */
package com.miviza.okdrksdk.data.model.battery

data class BatteryRequests(
    var battery: String?,
    var open_result: String?,
    var module_id: String?,
    var mobile_key_id: String?
)
