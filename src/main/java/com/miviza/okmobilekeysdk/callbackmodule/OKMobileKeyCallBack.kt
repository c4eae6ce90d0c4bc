/*
 * Receives results of operations: paired success and failure callbacks for initialization, door
 * opening and key fetching, plus scan outcomes.
 */
package com.miviza.okmobilekeysdk.callbackmodule

import java.util.ArrayList

interface OKMobileKeyCallBack {

    fun initializationSuccess()
    fun initializationFailure()

    fun openDoorSuccess(message: String?)
    fun openDoorFailure(message: String?)

    fun fetchKeySuccess(roomList: ArrayList<String>?, isDeviceFound: Boolean)
    fun fetchKeyFailure(message: String?)

    fun scanResult(hasResults : Boolean?)

}
