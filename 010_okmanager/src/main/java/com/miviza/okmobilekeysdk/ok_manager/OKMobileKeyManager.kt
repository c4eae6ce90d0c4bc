/*
 * Opens a hotel room door over Bluetooth by combining a key web service with BleHandler. OKInit
 * saves the server address, and fetchKeys saves the token, caches the key response and reports the
 * room titles. scanDevices turns a room title into a module MAC and id from that cache, then
 * starts a scan with this manager as the BleListener. When the listener gets a nonce, hitTestApi
 * asks the server for a key payload and sends it to the connected module. Feedback and battery
 * events then report the door result and upload the battery level. The module id picked in
 * getMacFromLocal is shared with both requests that follow.
 */
package com.miviza.okmobilekeysdk.ok_manager

import android.annotation.SuppressLint
import android.app.Application
import android.bluetooth.BluetoothProfile
import android.util.Log
import com.google.gson.Gson
import com.miviza.okmobilekeysdk.callbackmodule.OKMobileKeyCallBack
import com.miviza.okmobilekeysdk.data.Api.WebService
import com.miviza.okmobilekeysdk.data.model.fetchKey.FetchKeyResponse
import com.miviza.okmobilekeysdk.helper.BleHandler
import com.miviza.okmobilekeysdk.helper.BluetoothResult
import com.miviza.okmobilekeysdk.utility.Constants
import com.miviza.okmobilekeysdk.utility.Utilities
import com.miviza.v2programmer.model.battery.BatteryRequest
import com.miviza.v2programmer.model.login.testmodule.TestModuleRequest
import com.miviza.v2programmer.model.login.testmodule.TestModuleResponse
import com.miviza.v2programmer.model.publickey.BatteryResponse
import com.miviza.v2programmer.sampledata.modules.BleListener
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements BleListener so it can pass itself to BleHandler in scanDevices and hitTestApi, and
 * receive the scan, nonce, feedback and battery events.
 */
class OKMobileKeyManager(private val mApplication: Application) : BleListener {
    private var mOKMobileKeyCallBack: OKMobileKeyCallBack? = null
    /**
     * Room titles from the latest fetch: the primary module's room first, then those of the
     * additional modules in response order.
     */
    private var mRoomList: ArrayList<String>? = null
    private var mSelectedRoomMac: String? = null
    /**
     * Set only when a room title matches in getMacFromLocal, so a lookup with no match keeps the
     * previous id. It is sent with both the key request and the battery upload.
     */
    private var mSelectedModuleId: Int? = null

    companion object {
        @Volatile
        @SuppressLint("StaticFieldLeak")
        private var instance: OKMobileKeyManager? = null

        /**
         * Only the first call that passes a non-null application creates the instance, and later
         * calls ignore the argument. If no instance exists and application is null, the cast on
         * the return line throws.
         */
        fun getInstance(application: Application?): OKMobileKeyManager {
            if (instance == null) {
                instance = application?.let { OKMobileKeyManager(it) }
            }
            return instance as OKMobileKeyManager
        }
    }

    /**
     * Replaces any earlier callback. Every event goes through safe calls, so events raised before
     * registration are silently dropped.
     */
    fun registerOKMobileKeyModuleCallback(okMobileKeyCallBack: OKMobileKeyCallBack) {
        mOKMobileKeyCallBack = okMobileKeyCallBack
    }

    fun scanDevices(roomTitle: String?) {
        // A connected peripheral is disconnected first, so each scan starts without an open
        // connection.
        if (BleHandler.getInstance(mApplication).connectedPeripheral != null) {
            if (BleHandler.getInstance(mApplication).connectedPeripheral.peripheral.state == BluetoothProfile.STATE_CONNECTED) {
                BleHandler.getInstance(mApplication).disconnectDevice()
            }
        }
        // Also sets mSelectedModuleId as a side effect, which hitTestApi and onBatteryUpdate read
        // later.
        mSelectedRoomMac = getMacFromLocal(roomTitle)
        BleHandler.getInstance(mApplication,this)?.scan(mSelectedRoomMac)
    }

    /**
     * Returns an empty string when nothing is cached or no room matches, and null when the matched
     * module has no MAC. The null-safe equals treats two nulls as equal, so a null roomTitle
     * matches a module whose room is missing.
     */
    private fun getMacFromLocal(roomTitle: String?): String? {
        var mac: String? = ""
        val response: String = Utilities.getValue(Constants.FETCH_KEYS_RESPONSE, "", mApplication) ?: ""
        if (response.isNotEmpty()) {
            val gson = Gson()
            val loginResponseModel = gson.fromJson(response, FetchKeyResponse::class.java)
            if (loginResponseModel != null && loginResponseModel.data != null) {
                // Additional modules are searched only when the primary module's room does not
                // match.
                if (loginResponseModel.data.module?.room.equals(roomTitle)) {
                    mac = loginResponseModel.data.module?.mac
                    mSelectedModuleId = loginResponseModel.data.module?.id
                } else if (loginResponseModel?.data?.additionalModules != null) {
                    if (loginResponseModel.data.additionalModules.isNotEmpty()) {
                        // The loop does not stop at a match, so the last one wins. With additional
                        // rooms "101", "102", "101" and title "101", the third entry's MAC and id
                        // are returned.
                        for (i in loginResponseModel.data.additionalModules.indices) {
                            if (loginResponseModel.data.additionalModules[i]?.room.equals(roomTitle)) {
                                mac = loginResponseModel.data.additionalModules[i]?.mac
                                mSelectedModuleId = loginResponseModel.data.additionalModules[i]?.id
                            }
                        }
                    }
                }
            }
        }
        return mac
    }

    fun OKInit(isForLive: Boolean) {
        // Chooses the server every later request goes to: the base URL is saved under Constants.BASE_URL
        // before initializationSuccess fires, so OKInit must run before fetchKeys, getTestKey or
        // addBatteryLevel.
        if (isForLive) {
            Utilities.saveValue(Constants.BASE_URL, "https://module.openkey.co/api/sdk/guest/v2/", mApplication)
        } else {
            Utilities.saveValue(Constants.BASE_URL, "https://moduledev.openkey.co/api/sdk/guest/v2/", mApplication)
        }
        // Fires at once inside OKInit, so the callback must be registered first or this success is
        // lost.
        mOKMobileKeyCallBack?.initializationSuccess()

    }

    fun fetchKeys(okModuleToken: String) {
        // The token is stored before the request, so getTestKey and addBatteryLevel read it from
        // storage even if this fetch fails.
        Utilities.saveValue(Constants.TOKEN, okModuleToken, mApplication)
        val retrofit = Utilities.getRetrofit(mApplication)
        // The !! throws if getRetrofit returns null.
        val mService: WebService = retrofit!!.create(WebService::class.java)
        mService.fetchKeys(okModuleToken).enqueue(object :
            Callback<FetchKeyResponse> {
            override fun onResponse(call: Call<FetchKeyResponse>?, response: Response<FetchKeyResponse>?) {
                // A fresh list is made for each response, so a list already handed to
                // fetchKeySuccess is never emptied by a later fetch.
                mRoomList = ArrayList()
                // Body and error body are checked separately, and the response fills at most one
                // of them.
                if (response?.body() != null) {
                    val keysModelResponse: FetchKeyResponse? = response.body()
                    if (keysModelResponse?.data?.module?.room != null) {

                        // Example: primary room "101" and additional rooms "205", missing, "310"
                        // give the list "101", "205", "310".
                        mRoomList?.add(keysModelResponse.data.module.room)
                    }
                    if (keysModelResponse?.data?.module?.propertyId != null) {
                        // Saved for use outside this class and not read here.
                        Utilities.saveValue(Constants.PROPERTY_ID, keysModelResponse.data.module.propertyId, mApplication)
                    }
                    if (keysModelResponse?.data?.additionalModules != null) {
                        if (keysModelResponse.data.additionalModules.size > 0) {
                            for (item in keysModelResponse.data.additionalModules) {
                                if (item?.room != null) {
                                    mRoomList?.add(item.room)
                                }

                            }
                        }
                    }
                    // The whole body is cached as JSON under Constants.FETCH_KEYS_RESPONSE so that
                    // getMacFromLocal can resolve a room title to a MAC and module id without
                    // another request.
                    val gson = Gson()
                    val mobileKeyResponse = gson.toJson(keysModelResponse)
                    Utilities.saveValue(Constants.FETCH_KEYS_RESPONSE, mobileKeyResponse, mApplication)
                    // Also called with an empty list when no module carries a room.
                    mOKMobileKeyCallBack?.fetchKeySuccess(mRoomList)
                }
                // A 500 gets a fixed message, and any other error code gets the message parsed by
                // handleApiError.
                if (response?.errorBody() != null) {
                    if (response.code() == 500) {
                        mOKMobileKeyCallBack?.fetchKeyFailure("Internel server error")
                    } else {
                        val errMessage = Utilities.handleApiError(response.errorBody(), mApplication)
                        mOKMobileKeyCallBack?.fetchKeyFailure(errMessage)
                    }
                }
            }

            override fun onFailure(call: Call<FetchKeyResponse>?, e: Throwable?) {
                // Failure is reported only when a throwable is present.
                if (e != null) {
                    Log.e("verify code failure::", (e.message ?: "") + "")
                    mOKMobileKeyCallBack?.fetchKeyFailure("Internel server error")
                }
            }
        })
    }

    fun getTestKey(request: TestModuleRequest, listener: BleListener?) {
        // Defaults to an empty string when fetchKeys has never stored a token.
        val token: String? = Utilities.getValue(Constants.TOKEN, "", mApplication)
        val retrofit = Utilities.getRetrofit(mApplication)
        val mService: WebService = retrofit!!.create(WebService::class.java)
        mService.getTestKey(token, request).enqueue(object :
            Callback<TestModuleResponse> {
            override fun onResponse(call: Call<TestModuleResponse>?, response: Response<TestModuleResponse>?) {
                if (response?.body() != null) {
                    val openDoorResponse: TestModuleResponse? = response.body()
                    // Null when the response has no data or key, and it is still passed to
                    // sendPayload.
                    val payload = openDoorResponse?.data?.key
                    // The listener is handed to BleHandler with the payload, so the events from
                    // this exchange reach it.
                    BleHandler.getInstance(mApplication, listener)?.sendPayload(payload)
                }
                if (response?.errorBody() != null) {
                    if (response.code() == 500) {
                        mOKMobileKeyCallBack?.openDoorFailure("Internel server error")
                        // After a server error the module connection is closed, so the next
                        // attempt starts from a fresh scan.
                        BleHandler.getInstance(mApplication, listener)?.disconnectDevice()
                    } else {
                        val errMessage = Utilities.handleApiError(response.errorBody(), mApplication)
                        mOKMobileKeyCallBack?.openDoorFailure(errMessage)
                        BleHandler.getInstance(mApplication, listener)?.disconnectDevice()
                    }
                }
            }

            override fun onFailure(call: Call<TestModuleResponse>?, e: Throwable?) {
                if (e != null) {
                    Log.e("verify code failure::", (e.message ?: "") + "")
                    // A network failure fails the door opening, and the module is disconnected.
                    mOKMobileKeyCallBack?.openDoorFailure("Internel server error")
                    BleHandler.getInstance(mApplication, listener)?.disconnectDevice()
                }
            }
        })
    }

    fun addBatteryLevel(request: BatteryRequest) {
        val token: String? = Utilities.getValue(Constants.TOKEN, "", mApplication)
        val retrofit = Utilities.getRetrofit(mApplication)
        val mService: WebService = retrofit!!.create(WebService::class.java)
        mService.addBatteryLevel(token, request).enqueue(object :
            Callback<BatteryResponse> {
            override fun onResponse(call: Call<BatteryResponse>?, response: Response<BatteryResponse>?) {
                // A successful upload reports nothing to the callback.
                if (response?.body() != null) {

                }
                if (response?.errorBody() != null) {
                    if (response.code() == 500) {
                        // Every battery upload error is reported through fetchKeyFailure: a 500
                        // with a fixed message, others with the server's message.
                        mOKMobileKeyCallBack?.fetchKeyFailure("Internel server error")
                    } else {
                        val errMessage = Utilities.handleApiError(response.errorBody(), mApplication)
                        mOKMobileKeyCallBack?.fetchKeyFailure(errMessage)
                    }
                }
            }

            override fun onFailure(call: Call<BatteryResponse>?, e: Throwable?) {
                if (e != null) {
                    Log.e("verify code failure::", (e.message ?: "") + "")
                    mOKMobileKeyCallBack?.fetchKeyFailure("Internel server error")
                }
            }
        })
    }

    private fun hitTestApi() {
        // Must run only while a peripheral is connected, since both the signature and the nonce
        // are read from connectedPeripheral.
        val signature = BleHandler.getInstance(mApplication).connectedPeripheral.signature
        val request = TestModuleRequest(mSelectedModuleId, signature, BleHandler.getInstance(mApplication).connectedPeripheral.nonce)
        // Passes this manager, so the feedback and battery events come back to onFeedback and
        // onBatteryUpdate.
        getTestKey(request, this)
    }

    override fun onScanStopped() {
        // "Scan Stop" is always reported. If the scan ended with no connected peripheral, the door
        // opening also fails.
        mOKMobileKeyCallBack?.scanResult("Scan Stop")
        if (BleHandler.getInstance(mApplication).connectedPeripheral == null) {
            mOKMobileKeyCallBack?.openDoorFailure("open door failure")
        }
    }

    override fun onNonce() {
        // Receiving the nonce is the step that starts the server key request.
        hitTestApi()
    }

    override fun onFeedback(result: BluetoothResult) {
        if (result.isSuccessful) {
            mOKMobileKeyCallBack?.openDoorSuccess("open door success")
        } else {
            mOKMobileKeyCallBack?.openDoorFailure("open door failure")
        }
    }

    override fun onBatteryUpdate(batteryLevel: Double) {
        // The reported level is divided by ten before upload, so 36.0 is sent as 3.6. The module
        // id is whatever the last matching lookup set and may be null.
        val batteryReq: BatteryRequest = BatteryRequest(mSelectedModuleId, batteryLevel / 10)
        addBatteryLevel(batteryReq)
    }
}
