/*
 * Manages a guest's mobile keys: it fetches the key list from a web service, scans over Bluetooth
 * for nearby modules, maps the devices it finds to room titles, connects to the module chosen for
 * a room and passes each outcome to a registered OKMobileKeyCallBack. The expected order is
 * registerOKMobileKeyModuleCallback, OKInit, fetchKeys (which saves the response and a mac/room
 * list, then starts a scan), onScanStopped (which reports the rooms in range), then
 * connectDevices. After a connection, BleHandler drives the rest through the BleListener
 * overrides: onNonce requests a key for that nonce and sends it to the module, onFeedback reports
 * the door result and onBatteryUpdate posts the battery level. State is shared through the fields
 * of the single instance and through values saved with Utilities.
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
 * The instance passes itself as the BleListener to BleHandler.getInstance, so scan and connection
 * events from the handler come back to the overrides below.
 */
class OKMobileKeyManager(private val mApplication: Application): BleListener {

    /**
     * Outcomes are delivered only once a callback is registered; events before that are dropped by
     * the safe calls.
     */
    private var mOKMobileKeyCallBack: OKMobileKeyCallBack? = null
    /**
     * Room titles handed to the app; fetchKeys fills it from the key response and onScanStopped
     * rebuilds it from the devices actually in range.
     */
    private var mRoomList : ArrayList<String>? = null
    /**
     * mac/room pairs for every module in the key response, saved under Constants.ARRAY_LIST so
     * onScanStopped can map device names to rooms.
     */
    private var mRoomListMac : ArrayList<RoomModule>? = null
    private var mSelectedRoomMac : String? = null
    /**
     * Id of the module picked by getMacFromLocal; hitTestApi and onBatteryUpdate send it to the
     * server.
     */
    private var mSelectedModuleId : Int? = null
    /**
     * True when the picked module came from the elevator list, which switches connectDevices to
     * the offline-key path.
     */
    private var mElevatorType : Boolean? = false

    /**
     * Devices found in the current scan, one entry per device address; null until the first
     * scanDevices call, and onDeviceList ignores results while it is null.
     */
    private var mModuleList : ArrayList<Module>? = null

    /**
     * One mac/room pair per room seen in the latest scan, taken from the strongest device for that
     * room; getMacFromLocal uses it to choose which mac to connect to.
     */
    private var mModuleFilterList : ArrayList<RoomModule>? = null

    /**
     * Register before OKInit, because OKInit reports success through this callback at once.
     */
    fun registerOKMobileKeyModuleCallback(okMobileKeyCallBack: OKMobileKeyCallBack){
        mOKMobileKeyCallBack = okMobileKeyCallBack
    }



    // Scan devices
    fun scanDevices(roomTitle:String?){

        // Both lists are reset on every scan so rooms and rssi values from an earlier scan are not
        // reused.
        mModuleList = ArrayList()

        mModuleFilterList = ArrayList()
        // Any open connection is closed first; the state check keeps disconnectDevice from running
        // on a peripheral that is not connected.
        if(BleHandler.getInstance(mApplication,this).connectedPeripheral!=null){
            if(BleHandler.getInstance(mApplication,this).connectedPeripheral.peripheral.state == BluetoothProfile.STATE_CONNECTED){
                BleHandler.getInstance(mApplication,this).disconnectDevice()
            }
        }
        // The "OK:" argument is passed through to BleHandler.scan; each result arrives in
        // onDeviceList and the end of the scan in onScanStopped.
        BleHandler.getInstance(mApplication,this)?.scan("OK:")
    }

    /**
     * Resolves a room title to the mac of the module to connect to, and sets mSelectedModuleId and
     * mElevatorType on the way. It first takes the mac of the scanned module for that room from
     * mModuleFilterList, then looks in the stored key response for a module with that mac, in the
     * order main module, additional modules, elevator modules, stopping at the first hit. Returns
     * null when no response is stored or nothing matches.
     */
    private fun getMacFromLocal(roomTitle: String?) : String?{
        var roomMac : String? = null
        var roomFilterMac : String? = ""

        // This is the JSON that fetchKeys saved, so the lookup works only after at least one
        // successful fetch.
        val fetchKeyResponse = Utilities.getValue(Constants.FETCH_KEYS_RESPONSE, "", mApplication);
        if(fetchKeyResponse!=null && fetchKeyResponse.length>0){
            val gson = Gson()
            val fetchKeyModel = gson.fromJson(fetchKeyResponse,FetchKeyResponse::class.java)

            if(fetchKeyModel!=null){
                val data = fetchKeyModel.data
                if(data!=null){

                    Log.e("mModuleFilterList ",""+Gson().toJson(mModuleFilterList))
                    if(mModuleFilterList!=null && mModuleFilterList!!.size>0){
                        if(mModuleFilterList!!.size>0){
                            for (i in 0 until mModuleFilterList!!.size) {

                                val item = mModuleFilterList!![i]
                                val room = item.room
                                if(roomTitle == room){
                                    roomFilterMac = item.mac
                                    Log.e("roomFilterMac ",""+roomFilterMac)
                                    Log.e("room Filter ",""+room)
                                    break
                                }
                            }
                        }
                    }

                    val module = data.module
                    // Room and mac must both match, so a module is picked only if its own device
                    // was the one kept for that room in the scan.
                    if(module?.room == roomTitle && module?.mac==roomFilterMac){
                        roomMac = module?.mac
                        mSelectedModuleId = module?.id
                        mElevatorType = false
                        Log.e("mModueIdN",""+mSelectedModuleId)
                        Log.e("mModuleIdN mac ",""+roomMac)
                    }
                    // Later lists are searched only when earlier ones found nothing, so the main
                    // module wins over additional modules and those over elevator modules.
                    if(roomMac==null) {
                        val additionalModules = data.additional_modules
                        if (additionalModules != null && additionalModules.size > 0) {
                            val size = additionalModules.size
                            for (i in 0 until size) {
                                val additionalModullesMain = additionalModules[i]
                                if (additionalModullesMain?.room == roomTitle&&additionalModullesMain?.mac == roomFilterMac) {
                                    roomMac = additionalModullesMain?.mac
                                    mSelectedModuleId = additionalModullesMain?.id
                                    mElevatorType = false
                                    Log.e("mSelectedAdditionModueI",""+mSelectedModuleId)
                                    Log.e("mSelectedAddition mac ",""+roomMac)
                                    break
                                }
                            }
                        }
                    }
                    // Elevator modules are matched by mac alone; fetchKeys saved them with the
                    // elevator title as their room, so the room check happened when roomFilterMac
                    // was chosen. For example, an elevator titled Lift with two modules has two
                    // pairs with room Lift; the stronger device's mac becomes roomFilterMac and
                    // selects its module here with mElevatorType true.
                    if(roomMac == null){
                        val elevatorModules = data.elevator?.elevator_modules
                        if (elevatorModules != null && elevatorModules.size > 0) {
                            val size = elevatorModules.size
                            for (i in 0 until size) {
                                val elevatorModulesMain = elevatorModules[i]
                                if (elevatorModulesMain?.mac == roomFilterMac) {
                                    roomMac = elevatorModulesMain?.mac
                                    mSelectedModuleId = elevatorModulesMain?.id
                                    mElevatorType = true
                                    Log.e("mElevatorE",""+mSelectedModuleId)
                                    Log.e("mElevatorE mac ",""+roomMac)
                                    break
                                }
                            }
                        }
                    }
                }
            }
        }
      return  roomMac
    }

    /**
     * Connects to the module for a room from the latest scan; scanDevices and onScanStopped must
     * have run, because the device list and the room-to-mac filter come from them.
     */
    fun connectDevices(roomTitle:String?){

        if(BleHandler.getInstance(mApplication,this).connectedPeripheral!=null){
            if(BleHandler.getInstance(mApplication,this).connectedPeripheral.peripheral.state == BluetoothProfile.STATE_CONNECTED){
                BleHandler.getInstance(mApplication,this).disconnectDevice()
            }
        }

        Log.e("connect","connect")
        var moduleName : String? = ""
        // Read once at the start, so a key stored while this call runs is only used by a later
        // call.
        var offlineKey =  Utilities.getValue(Constants.OFFLINE_KEY_ELEVATOR, "", mApplication)

        Log.e("roomTitle",""+roomTitle)
         // This also sets mSelectedModuleId and mElevatorType, which the branch below and the
         // later onNonce and onBatteryUpdate steps rely on.
         mSelectedRoomMac = getMacFromLocal(roomTitle)

        Log.e("selectedMac",""+mSelectedRoomMac)
        if(mModuleList!=null){
            if(mModuleList!!.size>0){
                // rssi is stored as an absolute value, so ascending order puts the strongest signal first
                val mSortList = mModuleList!!.sortedWith(compareBy { it.rssi })
                // The device name is compared with the saved mac; the first match in the sorted
                // list has the strongest signal, and break stops there, so only one connection is
                // attempted.
                for (element in mSortList) {
                    val scanResult = element.scanResult
                    moduleName = scanResult?.device?.name

                        if(moduleName == mSelectedRoomMac){
                            Log.e("selectedMac",""+mSelectedRoomMac)
                            if(mElevatorType == true){
                                // An elevator module is connected with 1 and the stored offline
                                // key.
                                if(!offlineKey.isNullOrEmpty() && offlineKey.length>0) {
                                    Log.e("Elevator", "Elevator")
                                    BleHandler.getInstance(mApplication, this)
                                        .connectDevices(element.blutoothperiferal, 1, offlineKey)
                                }
                                else{
                                    // Without a stored key this only requests one;
                                    // getOfflineKeyElevator saves it but does not connect, so
                                    // connectDevices must be called again to reach the elevator.
                                    getOfflineKeyForListener()
                                }

                            }
                            else{
                                Log.e("Elevator", "Elevator not")
                                // Other modules get 0 and no key; their key comes later from
                                // getTestKey once the module sends its nonce.
                                BleHandler.getInstance(mApplication, this).connectDevices(element.blutoothperiferal, 0,"");
                            }
                            break
                        }

                    // This log runs for every device that did not match, before the matching one
                    // is reached.
                    Log.e("selectedMac","Not Found")
                }
            }
            else{
                Log.e("selectedMac","blank")
            }
        }
    }

    /**
     * Saves one of two base URLs under Constants.BASE_URL, chosen by isForLive, then reports
     * success without any network call.
     */
    fun OKInit(isForLive: Boolean){
        if(isForLive){
            Utilities.saveValue(Constants.BASE_URL,"https://live.sdk-host.example/api/sdk/guest/v2/",mApplication)
        }
        else{
            Utilities.saveValue(Constants.BASE_URL,"https://dev.sdk-host.example/api/sdk/guest/v2/",mApplication)
        }
        mOKMobileKeyCallBack?.initializationSuccess()
    }


    /**
     * The token is saved first because getTestKey, getOfflineKeyElevator and addBatteryLevel read
     * it back from storage.
     */
    fun fetchKeys(okModuleToken : String){
        Utilities.saveValue(Constants.TOKEN,okModuleToken,mApplication)

        val mService = Utilities.getRetrofit(mApplication).create(WebService::class.java)
        // When offline, the key response and mac/room list saved by an earlier fetch stay in
        // place; the app gets a one-entry room list and a scan starts, so rooms in range can still
        // be matched from the saved pairs.
        if(Utilities.isOnline(mApplication)){
            mService.fetchKeys(okModuleToken).enqueue(object : Callback<FetchKeyResponse>{
                override fun onResponse(
                    call: Call<FetchKeyResponse>?,
                    response: Response<FetchKeyResponse>?
                ) {
                    // The lists are reused and cleared rather than replaced, so a new fetch drops
                    // the rooms of the previous one.
                    if (mRoomList == null) {
                        mRoomList = ArrayList<String>();
                        mRoomListMac = ArrayList<RoomModule>()
                    } else {
                        mRoomList?.clear();
                        mRoomListMac?.clear();
                    }
                    // Retrofit sets a body only for successful codes and an error body only for
                    // the others, so exactly one of this branch and the errorBody branch below
                    // runs.
                    if(response?.body()!=null){
                        if(response.body()!!.data!=null){
                            if(response.body()!!.data!!.module!=null && response.body()!!.data!!.module!!.room!=null){
                                mRoomList?.add(response.body()!!.data!!.module!!.room!!)
                            }
                            // A pair is added for the main module even when module is null, with
                            // both fields null.
                            val roomModule =  RoomModule(response.body()!!.data!!.module?.mac,response.body()!!.data!!.module?.room)
                            mRoomListMac?.add(roomModule)
                            if(response.body()!!.data!!.module!=null){
                                Utilities.saveValue(Constants.PROPERTY_ID,response.body()!!.data!!.module!!.property_id,mApplication)
                            }
                            if(response.body()!!.data!!.additional_modules!=null && response.body()!!.data!!.additional_modules!!.size>0){
                                for(i in response.body()!!.data!!.additional_modules!!.indices){
                                   val roomModuleAdditional = RoomModule(response.body()!!.data!!.additional_modules!![i]?.mac,response.body()!!.data!!.additional_modules!![i]?.room)
                                    if(response.body()!!.data!!.additional_modules!![i]?.room!=null){
                                        mRoomList?.add(response.body()!!.data!!.additional_modules!![i]?.room!!)
                                    }
                                    mRoomListMac?.add(roomModuleAdditional)
                                }
                            }

                            // Each elevator module becomes a pair with the elevator title as its
                            // room, so several devices map to one room; a missing mac is saved as
                            // an empty string.
                            if(response.body()!!.data!!.elevator!=null && response.body()!!.data!!.elevator!!.elevator_modules.size>0){

                               for(i in response.body()!!.data!!.elevator!!.elevator_modules.indices){
                                   val roomModuleElevator = RoomModule(response.body()!!.data!!.elevator!!.elevator_modules[i]?.mac?:"",response.body()!!.data!!.elevator?.title)
                                   mRoomListMac?.add(roomModuleElevator)
                               }
                               // The title is one room, however many modules the elevator has.
                               if(response.body()!!.data!!.elevator?.title!=null){
                                   mRoomList?.add(response.body()!!.data!!.elevator?.title!!)
                               }
                                // The offline key is requested whenever the response has elevator
                                // modules; connectDevices later reads it from storage.
                                getOfflineKeyForListener()
                            }
                        }
                        // The body is saved as JSON for getMacFromLocal, and the pair list for
                        // onScanStopped, before the app is told and the scan starts.
                        var mKeyResponse= Gson().toJson(response.body())
                        Utilities.saveValue(Constants.FETCH_KEYS_RESPONSE,mKeyResponse,mApplication)
                        mRoomListMac?.let { Utilities.saveArrayList(it, Constants.ARRAY_LIST,mApplication) }
                        // These rooms come from the key response; onScanStopped later replaces
                        // them with the rooms actually in range.
                        mOKMobileKeyCallBack?.fetchKeySuccess(mRoomList,false)
                        scanDevices("")

                    }
                    if(response?.errorBody()!=null) {
                        // A 500 gets a fixed message; other error codes are decoded by
                        // Utilities.handleApiError.
                        if(response.code()==500) {
                            mOKMobileKeyCallBack?.fetchKeyFailure("Internel server error")
                        }else {
                            var errorMessage = Utilities.handleApiError(
                                response?.errorBody(), mApplication
                            )
                            mOKMobileKeyCallBack?.fetchKeyFailure(errorMessage)
                        }
                    }
                }

                // Retrofit always passes a throwable here, so each transport failure is reported
                // as a fetch failure.
                override fun onFailure(call: Call<FetchKeyResponse>?, t: Throwable?) {
                    if (t != null) {
                        mOKMobileKeyCallBack?.fetchKeyFailure("Internel server error")
                    }
                }

            })
        }
        else{
            mRoomList = ArrayList<String>()
            mRoomList!!.add("")
            mOKMobileKeyCallBack?.fetchKeySuccess(mRoomList,false)
            scanDevices("")
        }
    }



    /**
     * Requests the door key for the connected module and writes it to the module through
     * BleHandler. The request carries the module id, signature and nonce built in hitTestApi; any
     * error reports openDoorFailure and closes the connection, so a failed open does not leave the
     * module connected.
     */
    fun  getTestKey(
        request: TestModuleRequest,
        listener: BleListener?
    ){
        val token = Utilities.getValue(Constants.TOKEN, "", mApplication);
        val mService = Utilities.getRetrofit(mApplication).create(WebService::class.java)
        mService.getTestKey(token,request).enqueue(object : Callback<TestModuleResponse>{
            override fun onResponse(
                call: Call<TestModuleResponse>?,
                response: Response<TestModuleResponse>?
            ) {
                if(response?.body()!=null){
                    val base64EncodedData = response.body()!!.data?.key
                    // listener is handed to BleHandler.getInstance together with the application.
                    val mBleHandler = BleHandler.getInstance(mApplication, listener)
                    if (mBleHandler != null) {
                        // The key from the response goes to sendPayload, or an empty string when
                        // the response has none.
                        mBleHandler.sendPayload(base64EncodedData ?: "")
                    }
                }
                if(response?.errorBody()!=null) {
                    if(response.code()==500) {
                        mOKMobileKeyCallBack?.openDoorFailure("Internel server error")
                        BleHandler.getInstance(mApplication,listener)?.disconnectDevice()
                    }else {
                        var errorMessage = Utilities.handleApiError(
                            response?.errorBody(), mApplication
                        )
                        mOKMobileKeyCallBack?.openDoorFailure(errorMessage)
                        BleHandler.getInstance(mApplication,listener)?.disconnectDevice()
                    }
                }
            }

            override fun onFailure(call: Call<TestModuleResponse>?, t: Throwable?) {
                if (t != null) {
                    mOKMobileKeyCallBack?.openDoorFailure("Internel server error")
                    BleHandler.getInstance(mApplication,listener)?.disconnectDevice()
                }
            }

        })

    }

    fun getOfflineKeyForListener(){
        getOfflineKeyElevator(this)
    }

    /**
     * Only stores the offline elevator key that connectDevices reads; it neither connects nor
     * reports success, so callers hear back only on errors.
     */
    fun getOfflineKeyElevator(
        listener: BleListener?
    ){

        val token = Utilities.getValue(Constants.TOKEN, "", mApplication);
        val mService = Utilities.getRetrofit(mApplication).create(WebService::class.java)
        mService.getOflineKeyElevator(token).enqueue(object : Callback<TestModuleResponse>{
            override fun onResponse(
                call: Call<TestModuleResponse>?,
                response: Response<TestModuleResponse>?
            ) {
                if(response?.body()!=null){
                    val offlineKero = response.body()!!.data?.key
                    // A response without a key leaves any earlier stored key in place.
                    if(offlineKero!=null){
                        Utilities.saveValue(Constants.OFFLINE_KEY_ELEVATOR,offlineKero,mApplication)
                    }
                }
                // The offline key is fetched with no elevator connection open, so a refusal is a
                // failed key fetch, as a network failure is.
                if(response?.errorBody()!=null) {
                    if(response.code()==500) {
                        mOKMobileKeyCallBack?.fetchKeyFailure("Internel server error")
                    }else {
                        var errorMessage = Utilities.handleApiError(
                            response?.errorBody(), mApplication
                        )
                        mOKMobileKeyCallBack?.fetchKeyFailure(errorMessage)
                    }
                }
            }

            override fun onFailure(call: Call<TestModuleResponse>?, t: Throwable?) {
                if (t != null) {
                    mOKMobileKeyCallBack?.fetchKeyFailure("Internel server error")
                }
            }
        })

    }

    /**
     * Posts a battery reading for the selected module; the success body is ignored and errors go
     * to fetchKeyFailure.
     */
    fun addBatteryLevel(request: BatteryRequest){
        val token = Utilities.getValue(Constants.TOKEN, "", mApplication);
        val mService = Utilities.getRetrofit(mApplication).create(WebService::class.java)
        mService.addBatteryLevel(token,request).enqueue(object : Callback<BatteryResponse>{
            override fun onResponse(
                call: Call<BatteryResponse>?,
                response: Response<BatteryResponse>?
            ) {
                if(response?.body()!=null){
                }
                if(response?.errorBody()!=null) {
                    if(response.code()==500) {
                        mOKMobileKeyCallBack?.fetchKeyFailure("Internel server error")
                    }else {
                        var errorMessage = Utilities.handleApiError(
                            response?.errorBody(), mApplication
                        )
                        mOKMobileKeyCallBack?.fetchKeyFailure(errorMessage)
                    }
                }
            }

            override fun onFailure(call: Call<BatteryResponse>?, t: Throwable?) {
                if (t != null) {
                    mOKMobileKeyCallBack?.fetchKeyFailure("Internel server error")
                }
            }

        })
    }


    // handle test api hit
    private fun hitTestApi(){
        // Runs once the module has sent its nonce; it reads the signature and nonce kept on the
        // connected peripheral, so a connection must still be open.
        Log.e("hitTestApi","hitTestApi")
        Log.e("mSelectedModuleId",""+mSelectedModuleId)
        val signature = BleHandler.getInstance(mApplication,this).connectedPeripheral.signature
        val nonce = BleHandler.getInstance(mApplication,this).connectedPeripheral.nonce
        // mSelectedModuleId is the id set by the last connectDevices lookup, so it names the
        // module just connected.
        val request = TestModuleRequest(mSelectedModuleId, signature, nonce);

        getTestKey(request,this)
    }

    /**
     * Holds the single manager; the lint suppression is there because it keeps an Application
     * reference in a static field.
     */
    companion object {
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: OKMobileKeyManager? = null

        /**
         * The first call must pass a non-null application, otherwise instance stays null and the
         * cast throws; later calls ignore the argument and return the stored instance.
         */
        fun getInstance(application: Application?): OKMobileKeyManager {
            return instance ?: run {
                instance = application?.let { OKMobileKeyManager(it) }
                instance as OKMobileKeyManager
            }
        }
    }



    /**
     * Turns the finished scan into the list of rooms in range. scanResult(true) is sent as soon as
     * the scan stops; then each scanned device, strongest first, is matched by name to the saved
     * mac/room pairs, which rebuilds mRoomList and mModuleFilterList.
     */
    override fun onScanStopped() {
        mOKMobileKeyCallBack?.scanResult(true)
        Log.e("scan stop mobile key","on scan stop")

        // The pairs come from the last successful online fetchKeys, so matching still works when
        // offline.
        var mAvailableRoomList = Utilities.getArrayList(Constants.ARRAY_LIST,mApplication)

        var moduleName : String? = ""
        if(mModuleList!=null){
            if(mModuleList!!.size>0){
                // Rooms from fetchKeys are dropped here; only rooms whose devices answered the
                // scan remain.
                mRoomList?.clear()
                // rssi is stored as an absolute value, so ascending order puts the strongest signal first
                val mSortList = mModuleList!!.sortedWith(compareBy { it.rssi })
                for (element in mSortList) {
                    Log.e("rssi",""+element.rssi)
                    moduleName = element.blutoothperiferal?.name
                    if(mAvailableRoomList!=null){
                        for (i in mAvailableRoomList.indices) {
                            val item = mAvailableRoomList[i]
                            if(item.mac == moduleName){
                                moduleName = item.room

                                // The room is checked before it is added below, so only the first,
                                // strongest device of each room enters mModuleFilterList. Example:
                                // two devices for room 101 stored with rssi 50 and 70; the 50 one
                                // comes first and adds its pair and 101, the 70 one adds 101 again
                                // but no pair.
                                if(mRoomList!=null && !mRoomList!!.contains(moduleName)) {
                                    mModuleFilterList?.add(item)
                                }

                                if(moduleName!=null) {
                                    mRoomList?.add(moduleName)
                                }

                                Log.e("room",""+moduleName)
                                break
                            }
                        }
                    }

                    Log.e("mModuleFilterList",""+Gson().toJson(mModuleFilterList))
                }


                if(mRoomList!=null){
                    if(mRoomList!!.size>0){
                        mRoomList?.let {
                            // Duplicates are removed through a HashSet, so the order of the list
                            // the app receives does not follow signal strength.
                            var mRoomSet = HashSet<String>(it);
                            mRoomList!!.clear();
                            mRoomList!!.addAll(mRoomSet);
                        }


                        if(mOKMobileKeyCallBack!=null){
                            // The argument is true here, because the list was checked to be
                            // non-empty above.
                            mOKMobileKeyCallBack?.scanResult(mRoomList!=null&&!mRoomList!!.isEmpty())
                        }
                    }
                    else{
                        // A scan that found devices but none matching a saved pair ends as an
                        // open-door failure.
                        mOKMobileKeyCallBack?.openDoorFailure("open door failure")
                    }
                }
            }
            else{
                mOKMobileKeyCallBack?.openDoorFailure("open door failure")
            }


        }
        // If no scan was ever started the device list is null, and that is reported as a failure
        // as well.
        if(mModuleList==null){
            mOKMobileKeyCallBack?.openDoorFailure("open door failure")
        }
    }



    /**
     * Adds each new device to mModuleList, keyed by its address and storing the absolute rssi; for
     * a device already listed only the rssi is refreshed. A device seen at -60 and then at -55 is
     * stored as 60, then 55, and sorts ahead of one stored as 70.
     */
    override fun onDeviceList(scanresult: ScanResult,peripheral: BluetoothPeripheral) {
        val module = Module(scanresult, abs(scanresult.rssi),  "", peripheral)
        if(mModuleList!=null) {
            var isDeviceAlreadyFound = false
            for (i in 0 until mModuleList!!.size) {
                val item = mModuleList!![i]
                if (item.scanResult?.device?.address == scanresult.device.address) {
                    isDeviceAlreadyFound = true
                    mModuleList!![i].rssi = Math.abs(scanresult.rssi)
                    break
                }
            }

            if (!isDeviceAlreadyFound) {
                mModuleList!!.add(module)
            }
        }

    }

    /**
     * BleHandler calls this when the connected module sends its nonce; it starts the key request
     * that opens the door.
     */
    override fun onNonce() {
      hitTestApi()
    }

    /**
     * BleHandler can also ask for a fresh offline elevator key; the result is only stored for
     * later connections.
     */
    override fun onGetOfflineKey() {
        getOfflineKeyElevator(this)
    }

    /**
     * The result of writing the key to the module is the last step of an open and decides what the
     * app is told.
     */
    override fun onFeedback(result: BluetoothResult) {
        if(result.isSuccessful){
            mOKMobileKeyCallBack?.openDoorSuccess("open door success")
        }
        else{
            mOKMobileKeyCallBack?.openDoorFailure("open door failure")
        }
    }

    /**
     * The level is divided by 10 before sending, so 85.0 is posted as 8.5, with the module id from
     * the last connectDevices lookup.
     */
    override fun onBatteryUpdate(batteryLevel: Double) {
        val mBatteryRequest = BatteryRequest(mSelectedModuleId, batteryLevel/10)
        addBatteryLevel(mBatteryRequest)
    }
}
