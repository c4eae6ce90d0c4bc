package com.miviza.okdrksdk.callbackmodule

import com.miviza.okdrksdk.enums.ResultReturn

/**
 * Each SDK operation reports through its own method here; the result is nullable, so an
 * implementation must handle a null ResultReturn as well as success or failure.
 */
interface OKDrkCallBack {
    //Initialize module callbacks
    /**
     * @param result It will return the result message of the init function success or failure
     */
    fun initializeResult(result: ResultReturn?)

    /**
     * @param result It will return the result message of the device personalize function success or failure
     */
    fun personalizationResult(result: ResultReturn?)

    /**
     * @param result It will return the result message of the sync function success or failure
     */
    fun syncResult(result: ResultReturn?)

    /**
     * @param result It will return the result message of the open function success or failure
     */
    fun openResult(result: ResultReturn?)

    /**
     * @param result It will return the result message of the drk key function success or failure
     */
    fun fetchResults(result: ResultReturn?)

    /**
     * @param result It will return the result message of the drk test key fetch function success or failure
     */
    fun fetchSubModuleResults(result: ResultReturn?)

    /**
     * @param result It will return the result message of the drk key deletion function success or failure
     */
    fun deleteDRKResult(result: ResultReturn?)
}
