/*
 * Receives the outcome of each SDK operation, one method per operation, with a possibly null
 * ResultReturn.
 */
package com.miviza.okdrksdk.callbackmodule

import com.miviza.okdrksdk.enums.ResultReturn

interface OKDrkCallBack {
    fun initializeResult(result: ResultReturn?)
    fun personalizationResult(result: ResultReturn?)
    fun syncResult(result: ResultReturn?)
    fun scanningResult(result: ResultReturn?)
    fun openResult(result: ResultReturn?)
    fun fetchDeviceDRKResult(result: ResultReturn?)
}
