/*
 * Manages guest keys for Bluetooth door and elevator modules: it fetches the guest's key data from
 * a web service, scans for nearby modules, connects to the one that matches a chosen room and
 * passes server-issued keys to it. A single instance from getInstance holds the shared state: the
 * room titles, the mac-to-room pairs, the modules seen in the current scan and the module id used
 * by the next request. The token, the fetched response, the mac list and the elevator offline key
 * are stored through Utilities. The usual order is registerOKMobileKeyModuleCallback, OKInit, then
 * fetchKeys, which starts a scan, then connectDevices once onScanStopped has listed the nearby
 * rooms. After that, the BleListener callbacks continue the flow, and results and errors reach the
 * app only through the registered OKMobileKeyCallBack.
 */
package com.miviza.okmobilekeysdk.ok_manager

import android.annotation.SuppressLint
import android.app.Application
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.util.Log
import com.google.gson.Gson
import com.miviza.okmobilekeysdk.blessed.BluetoothPeripheral
import com.miviza.okmobilekeysdk.callbackmodule.OKMobileKeyCallBack
import com.miviza.okmobilekeysdk.data.Api.WebService
import com.miviza.okmobilekeysdk.data.model.Module
import com.miviza.okmobilekeysdk.data.model.fetchKey.AdditionalModule
import com.miviza.okmobilekeysdk.data.model.fetchKey.Data
import com.miviza.okmobilekeysdk.data.model.fetchKey.ElevatorModule
import com.miviza.okmobilekeysdk.data.model.fetchKey.FetchKeyResponse
import com.miviza.okmobilekeysdk.data.model.testmodule.RoomModule
import com.miviza.okmobilekeysdk.data.model.testmodule.TestModuleRequest
import com.miviza.okmobilekeysdk.helper.BleHandler
import com.miviza.okmobilekeysdk.helper.BleListener
import com.miviza.okmobilekeysdk.helper.BluetoothResult
import com.miviza.okmobilekeysdk.utility.Constants
import com.miviza.okmobilekeysdk.utility.Utilities
import com.miviza.v2programmer.model.battery.BatteryRequest
import com.miviza.v2programmer.model.login.testmodule.TestModuleResponse
import com.miviza.v2programmer.model.publickey.BatteryResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import kotlin.math.abs

/**
 * Storage, network and BleHandler calls all take mApplication. The class is also the BleListener
 * it hands to BleHandler.getInstance, so scan and device events come back to the overrides below.
 */
class OKMobileKeyManager(private val mApplication: Application) : BleListener {
    /**
     * Null until registerOKMobileKeyModuleCallback runs. Every report checks it first, so calls
     * made before registration still run but their results are dropped.
     */
    private var mOKMobileKeyCallBack: OKMobileKeyCallBack? = null
    /**
     * Room titles given to the app. fetchKeys rebuilds this list from the server response, and
     * onScanStopped replaces it with only the rooms whose modules were seen nearby.
     */
    private var mRoomList: ArrayList<String>? = null
    /**
     * Mac and room pairs from the fetch response, one for each main, additional or elevator
     * module. fetchKeys saves this list under Constants.ARRAY_LIST, where onScanStopped reads it
     * back.
     */
    private var mRoomListMac: ArrayList<RoomModule>? = null
    /**
     * Set by connectDevices from the stored response. It is an empty string when the room title is
     * not found.
     */
    private var mSelectedRoomMac: String? = null
    /**
     * Module id sent with test key and battery requests. getMacFromLocal sets it and leaves it
     * unchanged when no module matches.
     */
    private var mSelectedModuleId: Int? = null
    /**
     * Modules seen in the current scan, one for each device address. scanDevices resets it and
     * onDeviceList fills it. It stays null until the first scan.
     */
    private var mModuleList: ArrayList<Module>? = null
    private var typeElevator: Int? = 0
    private var mBlutoothPeriferal: BluetoothPeripheral? = null
    /**
     * Only one callback is held, so a second registration replaces the first.
     */
    fun registerOKMobileKeyModuleCallback(okMobileKeyCallBack: OKMobileKeyCallBack) {
        mOKMobileKeyCallBack = okMobileKeyCallBack
    }

    /**
     * Drops any open connection before scanning, then passes "OK:" to BleHandler.scan.
     */
    fun scanDevices(roomTitle: String?) {
        // A fresh list here means onScanStopped and connectDevices only see modules from this
        // scan.
        mModuleList = ArrayList()
        // A disconnect is only requested when a peripheral exists and reports STATE_CONNECTED.
        if (BleHandler.getInstance(mApplication, this).getConnectedPeripheral() != null && BleHandler.getInstance(
                        mApplication,
                        this
                ).getConnectedPeripheral().getPeripheral()
                        .getState() == BluetoothProfile.STATE_CONNECTED
        ) {
            BleHandler.getInstance(mApplication, this)?.disconnectDevice()
        }
        BleHandler.getInstance(mApplication, this)?.scan("OK:")
    }

    /**
     * Finds the stored mac for a room title by parsing the fetch response that fetchKeys saved, so
     * it needs no network call. As a side effect it sets mSelectedModuleId. It returns an empty
     * string when nothing is stored or nothing matches, for example before fetchKeys has ever
     * succeeded.
     */
    private fun getMacFromLocal(roomTitle: String?): String? {
        var mac: String? = ""
        val fetchKeyResponseString: String? =
                Utilities.getValue(Constants.FETCH_KEYS_RESPONSE, "", mApplication)
        if (fetchKeyResponseString != null) {
            if (fetchKeyResponseString.length > 0) {
                val gson = Gson()
                val fetchKeyResponse = gson.fromJson(
                        fetchKeyResponseString,
                        FetchKeyResponse::class.java
                )
                if (fetchKeyResponse != null) {
                    val response = fetchKeyResponse.getData()
                    if (response != null) {
                        // The literal "Elevator" selects the elevator modules. If the response has
                        // no elevator object, that title falls through to the room search below.
                        if (response.getElevator() != null && roomTitle == "Elevator") {
                            val moduleList: List<ElevatorModule?>? =
                                    response.getElevator()?.getElevator_modules()
                            if (moduleList != null) {
                                if (moduleList.size > 0) {
                                    // There is no title check in this loop: each pass overwrites
                                    // mac and id, so with modules A and B the result is B's mac
                                    // and id.
                                    run {
                                        var i = 0
                                        val size = moduleList.size
                                        while (i < size) {
                                            val module = moduleList[i]
                                            mac = module?.getMac()
                                            mSelectedModuleId = module?.getId()
                                            i++
                                        }
                                    }
                                }
                            }
                        } else {
                            val roomModule: com.miviza.okmobilekeysdk.data.model.fetchKey.Module? = response.getModule()
                            // The main module is checked before the additional ones. With
                            // String?.equals, a null room only matches a null title.
                            if (roomModule?.getRoom().equals(roomTitle)) {
                                mac = roomModule?.getMac()
                                mSelectedModuleId = roomModule?.getId()
                            } else {
                                val additionalModuleList: List<AdditionalModule?>? =
                                        response.getAdditional_modules()
                                if (additionalModuleList != null) {
                                    if (additionalModuleList.size > 0) {
                                        var i = 0
                                        val size = additionalModuleList.size
                                        while (i < size) {
                                            val additionalModule = additionalModuleList[i]
                                            // Each matching additional module overwrites the one
                                            // before, so the last match in list order wins.
                                            if (additionalModule?.getRoom().equals(roomTitle)) {
                                                mac = additionalModule?.getMac()
                                                mSelectedModuleId = additionalModule?.getId()
                                            }
                                            i++
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Holds an empty string if no branch above assigned it.
        return mac
    }

    /**
     * Connects to the nearest scanned module whose advertised name equals the stored mac for
     * roomTitle. It reads mModuleList as the last scan left it. If nothing matches, or no scan has
     * run, no connection is made and only a log line is written, with no callback report.
     */
    fun connectDevices(roomTitle: String?) {
        if (BleHandler.getInstance(mApplication, this).getConnectedPeripheral() != null && BleHandler.getInstance(
                        mApplication,
                        this
                ).getConnectedPeripheral().getPeripheral()
                        .getState() == BluetoothProfile.STATE_CONNECTED
        ) {
            BleHandler.getInstance(mApplication, this)?.disconnectDevice()
        }
        Log.e("connect", "connect")
        // Read before the lookup. An empty value makes the elevator path request a key instead of
        // connecting.
        val offlineKey: String? = Utilities.getValue(Constants.OFFLINE_KEY_ELEVATOR, "", mApplication)
        val listModule: List<Module>
        Log.e("roomTitle", roomTitle + "")
        // Also sets mSelectedModuleId, which hitTestApi and onBatteryUpdate use later.
        mSelectedRoomMac = getMacFromLocal(roomTitle)
        Log.e("selectedMac", mSelectedRoomMac + "")
        if (mModuleList != null) {
            if (mModuleList!!.size > 0) {
                // Rssi is stored as an absolute value, so ascending order puts the strongest
                // signal first: -45 dBm is stored as 45 and sorts ahead of -70 dBm, stored as 70.
                listModule = mModuleList!!.sortedWith(compareBy { it.getRssi() })
                var index = 0
                val size = listModule.size
                while (index < size) {
                    val module: Module? = listModule.get(index)
                    // The mac from the stored response is compared with the device's advertised
                    // name, not its hardware address. The break below means only the first match,
                    // which has the strongest signal, is used.
                    if (module?.getScanResult()?.getDevice()?.getName().equals(mSelectedRoomMac)) {
                        Log.e("selectedMac", mSelectedRoomMac + "")
                        if (roomTitle == "Elevator") {
                            // With a stored offline key, the elevator module is connected with 1
                            // and that key.
                            if (offlineKey != null && offlineKey.length != 0 && offlineKey.length > 0) {
                                BleHandler.getInstance(mApplication, this)?.connectDevices(
                                        module?.getBlutoothperiferal(),
                                        1, offlineKey
                                )
                            } else {
                                // This only fetches and stores the key. connectDevices must be
                                // called again to connect the elevator.
                                getOfflineKeyForListener()
                            }
                        } else {
                            // Other rooms pass 0 and an empty key. Their key is fetched later,
                            // through onNonce and getTestKey.
                            BleHandler.getInstance(mApplication, this)?.connectDevices(
                                    module?.getBlutoothperiferal(),
                                    0, ""
                            )
                        }
                        break
                    } else {
                        Log.e("selectedMac", "Not Found")
                    }
                    index++
                }
            } else {
                Log.e("selectedMac", "blank")
            }
        }
    }

    /**
     * Stores the live or test base url and reports the initialization
     */
    fun OKInit(isForLive: Boolean) {
        if (isForLive) {
            Utilities.saveValue(
                    Constants.BASE_URL, "https://live.sdk.example/api/sdk/guest/v2/",
                    mApplication
            )
        } else {
            Utilities.saveValue(
                    Constants.BASE_URL, "https://staging.sdk.example/api/sdk/guest/v2/",
                    mApplication
            )
        }
        // Success is reported as soon as the url is saved; nothing is checked against a server.
        if (mOKMobileKeyCallBack != null) {
            if (mOKMobileKeyCallBack != null) {
                mOKMobileKeyCallBack!!.initializationSuccess()
            }
        }
    }

    /**
     * Calls the fetch key api
     */
    fun fetchKeys(okModuleToken: String) {
        // The token is saved before the online check, so getTestKey, getOfflineKeyElevator and
        // addBatteryLevel can read it even when this call finds no network.
        Utilities.saveValue(Constants.TOKEN, okModuleToken, mApplication)
        // The retrofit instance is force-unwrapped, so a null result throws here before any
        // request is made.
        val mService = Utilities.getRetrofit(mApplication)!!.create(WebService::class.java)
        // With no network nothing is fetched. The else branch reports one empty room title and
        // still starts a scan.
        if (Utilities.isOnline(mApplication)) {
            val responseCall = mService.fetchKeys(okModuleToken)
            responseCall.enqueue(object : Callback<FetchKeyResponse?> {
                override fun onResponse(
                        call: Call<FetchKeyResponse?>?,
                        response: Response<FetchKeyResponse?>?
                ) {
                    // Both lists are created together on the first response and cleared on later
                    // ones, so repeated fetches do not add rooms twice.
                    if (mRoomList == null) {
                        mRoomList = ArrayList()
                        mRoomListMac = ArrayList()
                    } else {
                        mRoomList?.clear()
                        mRoomListMac?.clear()
                    }
                    if (response?.body() != null) {
                        if (response?.body() != null) {
                            val data: Data? =
                                    response?.body()!!.getData()
                            if (data != null) {
                                // A null main room title is left out of mRoomList, but its
                                // RoomModule is still added with null fields.
                                data.getModule()?.getRoom()?.let { mRoomList?.add(it) }
                                mRoomListMac?.add(
                                        RoomModule(
                                                data.getModule()?.getMac(),
                                                data.getModule()?.getRoom()
                                        )
                                )
                                /**
                                 * get property id from http response
                                 */if (data.getModule() != null) {
                                val propertyId: Int =
                                        data.getModule()!!.getProperty_id()
                                Utilities.saveValue(
                                        Constants.PROPERTY_ID, propertyId,
                                        mApplication
                                )
                            }
                                val moduleList: List<AdditionalModule?>? =
                                        data.getAdditional_modules()
                                // Each additional module adds a mac pair, and its title joins
                                // mRoomList only when it is not null.
                                if (moduleList != null && moduleList.size > 0) {
                                    for (i in 0 until moduleList.size) {
                                        mRoomListMac?.add(
                                                RoomModule(
                                                        moduleList.get(i)?.getMac(),
                                                        moduleList.get(i)?.getRoom()
                                                )
                                        )
                                        moduleList[i]?.getRoom()?.let { additionalRoom ->
                                            mRoomList?.add(
                                                    additionalRoom
                                            )
                                        }

                                    }
                                }
                                /**
                                 * Add the elevator modules and fetch the offline key
                                 */
                                val elevater  = data.getElevator()
                                // With no elevator object or an empty module list, no elevator
                                // rooms are added and no offline key is requested.
                                if (elevater != null && elevater.getElevator_modules().size > 0) {
                                    val elevaterModuleList = elevater?.getElevator_modules()
                                    for (i in elevaterModuleList.indices) {
                                        val elevator = elevaterModuleList[i]
                                        // A missing mac is stored as an empty string, so the pair
                                        // is still kept.
                                        val elevatorMock = elevator?.getMac() ?: ""
                                        mRoomListMac?.add(
                                                RoomModule(
                                                        elevatorMock,
                                                        elevater.getTitle()
                                                )
                                        )
                                    }
                                    // The elevator title is one room, however many modules it has.
                                    elevater.getTitle()?.let { mRoomList?.add(it) }
                                    // The offline key is requested as soon as the rooms are known,
                                    // so connectDevices can find it in storage later.
                                    getOfflineKeyForListener()
                                }
                            }
                            // The whole body is saved as JSON so getMacFromLocal can resolve rooms
                            // later without the network.
                            val gson = Gson()
                            val responseBodyJson = gson.toJson(response?.body())
                            Utilities.saveValue(
                                    Constants.FETCH_KEYS_RESPONSE,
                                    responseBodyJson, mApplication
                            )
                            // Saved for onScanStopped, which matches scanned device names against
                            // this list.
                            mRoomListMac?.let {
                                Utilities.saveArrayList(
                                        it,
                                        Constants.ARRAY_LIST, mApplication
                                )
                            }
                            // Sent with false here. onScanStopped sends the same callback with
                            // true and only the nearby rooms.
                            if (mOKMobileKeyCallBack != null) {
                                mOKMobileKeyCallBack!!.fetchKeySuccess(
                                        mRoomList, false
                                )
                            }
                            // The scan starts right after the success report, and the nearby rooms
                            // follow through onScanStopped.
                            scanDevices("")
                        }
                    }
                    // Only replies without a body are handled here. A reply with neither a body
                    // nor an error body reports nothing.
                    if (response?.body() == null && response?.errorBody() != null) {
                        // A 500 gets a fixed message. Other codes are turned into text by
                        // Utilities.handleApiError.
                        if (response?.code() == 500) {
                            mOKMobileKeyCallBack?.fetchKeyFailure("Internel server error")
                        } else {
                            val error = Utilities.handleApiError(response?.errorBody(), mApplication)
                            if (mOKMobileKeyCallBack != null) {
                                mOKMobileKeyCallBack!!.fetchKeyFailure(error)
                            }
                        }
                    }
                }

                // Network failures report the same fixed message as a 500.
                override fun onFailure(call: Call<FetchKeyResponse?>?, t: Throwable?) {
                    if (t != null) {
                        mOKMobileKeyCallBack?.fetchKeyFailure("Internel server error")
                    }
                }
            })
        } else {
            // Offline, the app gets a list with one empty title. Only the token saved above is
            // written to storage.
            mRoomList = ArrayList()
            mRoomList!!.add("")
            if (mOKMobileKeyCallBack != null) {
                mOKMobileKeyCallBack!!.fetchKeySuccess(mRoomList, false)
            }
            scanDevices("")
        }
    }

    /**
     * Fetches the door key for the connected module and sends it to the device. Each failure path
     * reports openDoorFailure and then calls disconnectDevice.
     */
    fun getTestKey(
            request: TestModuleRequest,
            listener: BleListener?
    ) {
        // The token that fetchKeys saved, or an empty string if fetchKeys never ran.
        val token = Utilities.getValue(Constants.TOKEN, "", mApplication)
        val mService = Utilities.getRetrofit(mApplication)!!.create(WebService::class.java)
        val responseCall: Call<TestModuleResponse?>? = mService.getTestKey(token, request)
        responseCall!!.enqueue(object : Callback<TestModuleResponse?> {
            override fun onResponse(
                call: Call<TestModuleResponse?>?,
                response: Response<TestModuleResponse?>?
            ) {
                var test = ""
                if (response?.body() != null) {
                    if (response?.body() != null) {
                        // A body with no key still sends a payload, the empty string.
                        test = if (response?.body()?.getData()?.key != null) {
                            response?.body()?.getData()?.key!!
                        } else {
                            ""
                        }
                        // The listener passed in goes to BleHandler.getInstance. From hitTestApi
                        // it is this manager.
                        BleHandler.getInstance(mApplication, listener)?.sendPayload(test)
                    }
                }
                if (response?.body() == null && response?.errorBody() != null) {
                    if (response?.code() == 500) {
                        if (mOKMobileKeyCallBack != null) {
                            mOKMobileKeyCallBack!!.openDoorFailure("Internel server error")
                        }
                        BleHandler.getInstance(
                                mApplication,
                                listener
                        )?.disconnectDevice()
                    } else {
                        val error = Utilities.handleApiError(response?.errorBody(), mApplication)
                        if (mOKMobileKeyCallBack != null) {
                            mOKMobileKeyCallBack!!.openDoorFailure(error)
                        }
                        BleHandler.getInstance(
                                mApplication,
                                listener
                        )?.disconnectDevice()
                    }
                }
            }

            override fun onFailure(call: Call<TestModuleResponse?>?, t: Throwable?) {
                if (t != null) {
                    mOKMobileKeyCallBack?.openDoorFailure("Internel server error")
                    BleHandler.getInstance(mApplication, listener)?.disconnectDevice()
                }
            }
        })
    }

    /**
     * Requests the offline key with this manager as the listener. Used by fetchKeys and
     * connectDevices.
     */
    fun getOfflineKeyForListener() {
        getOfflineKeyElevator(this)
    }

    /**
     * Fetches the elevator offline key and stores it for connectDevices. It does not connect or
     * send anything itself.
     */
    fun getOfflineKeyElevator(listener: BleListener?) {
        val token = Utilities.getValue(Constants.TOKEN, "", mApplication)
        val mService = Utilities.getRetrofit(mApplication)!!.create(WebService::class.java)
        val responseCall: Call<TestModuleResponse?>? = mService.getOflineKeyElevator(token)
        responseCall?.enqueue(object : Callback<TestModuleResponse?> {
            override fun onResponse(
                call: Call<TestModuleResponse?>?,
                response: Response<TestModuleResponse?>?
            ) {
                if (response?.body() != null) {
                    if (response?.body() != null) {
                        val key = response?.body()?.getData()?.key
                        if (key != null) {
                            // The key is trimmed, then the suffix is added. In a Kotlin string
                            // "\\r\\n" is four characters (backslash, r, backslash, n), not a line
                            // break. A null key leaves the earlier stored value in place.
                            Utilities.saveValue(
                                Constants.OFFLINE_KEY_ELEVATOR,
                                key.trim() + "\\r\\n", mApplication
                            )
                        }
                    }
                }
                // The offline key is fetched with no elevator connection open, so a refusal is a
                // failed key fetch, as a network failure is.
                if (response?.body() == null && response?.errorBody() != null) {
                    if (response?.code() == 500) {
                        if (mOKMobileKeyCallBack != null) {
                            mOKMobileKeyCallBack!!.fetchKeyFailure("Internel server error")
                        }
                    } else {
                        val error = Utilities.handleApiError(response?.errorBody(), mApplication)
                        if (mOKMobileKeyCallBack != null) {
                            mOKMobileKeyCallBack!!.fetchKeyFailure(error)
                        }
                    }
                }
            }

            override fun onFailure(call: Call<TestModuleResponse?>?, t: Throwable?) {
                if (t != null) {
                    mOKMobileKeyCallBack?.fetchKeyFailure("Internel server error")
                }
            }
        })
    }

    /**
     * Uploads a battery level. Success is silent, and errors go through fetchKeyFailure, just as
     * the key requests do.
     */
    fun addBatteryLevel(request: BatteryRequest) {
        val token = Utilities.getValue(Constants.TOKEN, "", mApplication)
        val mService = Utilities.getRetrofit(mApplication)!!
                .create(WebService::class.java)
        val responseCall = mService.addBatteryLevel(token, request)
        responseCall?.enqueue(object : Callback<BatteryResponse?> {
            override fun onResponse(call: Call<BatteryResponse?>?, response: Response<BatteryResponse?>?) {
                if (response?.body() != null) {
                    // nothing to report on success
                }
                if (response?.body() == null && response?.errorBody() != null) {
                    if (response?.code() == 500) {
                        if (mOKMobileKeyCallBack != null) {
                            mOKMobileKeyCallBack?.fetchKeyFailure("Internel server error")
                        }
                    } else {
                        val error = Utilities.handleApiError(response?.errorBody(), mApplication)
                        if (mOKMobileKeyCallBack != null) {
                            mOKMobileKeyCallBack?.fetchKeyFailure(error)
                        }
                    }
                }
            }

            override fun onFailure(call: Call<BatteryResponse?>?, t: Throwable?) {
                if (t != null) {
                    mOKMobileKeyCallBack?.fetchKeyFailure("Internel server error")
                }
            }
        })
    }

    /**
     * Builds the key request from mSelectedModuleId, as the last connectDevices lookup left it,
     * and from the signature and nonce read from the connected peripheral.
     */
    private fun hitTestApi() {
        val moduleId = mSelectedModuleId
        val signature: String =
                BleHandler.getInstance(mApplication, this).getConnectedPeripheral().signature
        val nounce: String =
                BleHandler.getInstance(mApplication, this).getConnectedPeripheral().nonce
        val request = TestModuleRequest(moduleId, signature, nounce)
        getTestKey(request, this)
    }

    /**
     * Runs when a scan ends. It reports the stop, maps each scanned module to a room through the
     * saved mac list, and reports the nearby rooms with the strongest signal first.
     */
    override fun onScanStopped() {
        if (mOKMobileKeyCallBack != null) {
            mOKMobileKeyCallBack!!.scanResult("Scan Stop")
        }
        Log.e("scan stop mobile key", "on scan stop")
        var room: String? = ""
        Log.e(
                "mModuleList", mModuleList
                ?.size.toString() + ""
        )
        // Read from the list that fetchKeys saved under Constants.ARRAY_LIST, not from
        // mRoomListMac. An earlier successful fetch can therefore still name rooms after an
        // offline fetchKeys call.
        val mAvailableRoomList: ArrayList<Any?>? = Utilities.getArrayList(
                Constants.ARRAY_LIST, mApplication
        )
        if (mModuleList != null) {
            if (mModuleList!!.size > 0) {
                // Replacing the list here means the app's room list now holds only rooms near the
                // device.
                mRoomList = ArrayList()
                // Same ordering as connectDevices: the smaller absolute rssi, which is the
                // stronger signal, comes first.
                val sortedList = mModuleList!!.sortedWith(compareBy { it.getRssi() })
                for (i in sortedList.indices) {
                    Log.e(
                            "rssi", sortedList[i]
                            ?.getRssi().toString()
                    )
                    val name: String? =
                            sortedList
                                    .get(i)
                                    ?.getBlutoothperiferal()?.getName()
                    if (mAvailableRoomList != null) {
                        for (i1 in mAvailableRoomList.indices) {
                            // Each stored entry is cast to RoomModule. A scanned device adds at
                            // most one room, from the first pair whose mac equals its name. Two
                            // elevator modules that share a title and are both nearby add that
                            // title twice.
                            val roomModule = mAvailableRoomList[i1] as RoomModule
                            if (roomModule?.mac.equals(name)) {
                                room = roomModule?.room
                              room?.let { mRoomList?.add(it) }
                                Log.e("room", room + "")
                                break
                            }
                        }
                    }
                }
                // If modules were found but none has a known name, the result is openDoorFailure,
                // not an empty success list.
                if (mRoomList != null) {
                    if (mRoomList!!.size > 0) {
                        Log.e("mRoomList", "list found")
                        if (mOKMobileKeyCallBack != null) {
                            mOKMobileKeyCallBack!!.fetchKeySuccess(
                                    mRoomList, true
                            )
                        }
                    } else {
                        Log.e("mRoomList", "list notfound")
                        if (mOKMobileKeyCallBack != null) {
                            mOKMobileKeyCallBack!!.openDoorFailure("open door failure")
                        }
                    }
                }
            } else {
                Log.e("mRoomList", "list failure")
                if (mOKMobileKeyCallBack != null) {
                    mOKMobileKeyCallBack!!.openDoorFailure("open door failure")
                }
            }
        }
        // Null only when no scan has run since the instance was created, so there is nothing to
        // match.
        if (mModuleList == null) {
            if (mOKMobileKeyCallBack != null) {
                mOKMobileKeyCallBack!!.openDoorFailure("open door failure")
            }
        }
    }

    /**
     * Called for each advertisement. Entries are keyed by device address, so a repeat only updates
     * the stored rssi. Results that arrive before scanDevices has created mModuleList are dropped.
     */
    override fun onDeviceList(scanresult: ScanResult, peripheral: BluetoothPeripheral) {
        Log.e("rssi", scanresult.rssi.toString() + "")
        // Stored as an absolute value: -62 becomes 62, which the ascending sorts rely on.
        val rssi = abs(scanresult.rssi)
        val module =
                Module(scanresult, rssi, "", peripheral)
        if (mModuleList != null) {
            var isaddedBefore = false
            for (i in mModuleList!!.indices) {
                if (mModuleList!!
                                .get(i)
                                ?.getScanResult()?.getDevice()?.getAddress()
                                .equals(scanresult.device.address)
                ) {
                    isaddedBefore = true
                    mModuleList!!.get(i)
                            ?.setRssi(abs(scanresult.rssi))
                    break
                }
            }
            if (!isaddedBefore) {
                mModuleList!!.add(module)
            }
        }
    }

    /**
     * Starts the door key request once the device has supplied its nonce.
     */
    override fun onNonce() {
        hitTestApi()
    }

    /**
     * Makes the same request as getOfflineKeyForListener, with this manager as the listener.
     */
    override fun onGetOfflineKey() {
        val listener: BleListener = this
        getOfflineKeyElevator(listener)
    }

    /**
     * Maps the device's result flag to the open-door success or failure callback, each with a
     * fixed message.
     */
    override fun onFeedback(result: BluetoothResult) {
        if (result.isSuccessful) {
            if (mOKMobileKeyCallBack != null) {
                mOKMobileKeyCallBack!!.openDoorSuccess("open door success")
            }
        } else {
            if (mOKMobileKeyCallBack != null) {
                mOKMobileKeyCallBack!!.openDoorFailure("open door failure")
            }
        }
    }

    /**
     * The level is divided by 10 before upload, so 42.0 becomes 4.2. It is sent with the selected
     * module id, which is null if no lookup has matched yet.
     */
    override fun onBatteryUpdate(batteryLevel: Double) {
        val request = BatteryRequest(mSelectedModuleId, batteryLevel / 10)
        addBatteryLevel(request)
    }

    companion object {
        /**
         * The held reference is the Application, which lives for the whole process.
         */
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: OKMobileKeyManager? = null
        /**
         * Creates the instance on the first call only; later calls ignore their argument. If the
         * first call passes null, instance stays null and the cast below throws.
         */
        fun getInstance(application: Application?): OKMobileKeyManager {
            if (instance == null) {
                instance = application?.let { OKMobileKeyManager(it) }
            }
            return instance as OKMobileKeyManager
        }
    }
}
