/*
 * Stores and reads app settings and lists of RoomModule and Module objects through
 * EncryptedPreferences, and builds the Retrofit client the SDK uses for HTTP calls. Every
 * preference method creates a fresh EncryptedPreferences from the given context and keeps it in
 * the shared prefs field, so no call relies on an earlier one to set it up. Lists are kept as one
 * Gson JSON string under a key and parsed back with a TypeToken. getRetrofit reads its base URL
 * from the stored Constants.BASE_URL value, so that value must be saved before the client is
 * built.
 */
package com.miviza.okmobilekeysdk.utility

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.net.ConnectivityManager
import android.util.Log

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.miviza.okmobilekeysdk.data.model.Module
import com.miviza.okmobilekeysdk.data.model.StatusResponse
import com.miviza.okmobilekeysdk.data.model.testmodule.RoomModule

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object Utilities {

    /**
     * Replaced on every call rather than cached, so it only holds the last instance built.
     */
    private var prefs: SharedPreferences? = null

    /**
     * Writes asynchronously through apply(), and a null context drops the write without any error.
     */
    fun saveValue(key: String?, value: String?, context: Context?) {
        if (context == null) return;
        prefs = EncryptedPreferences(context)
        val save = prefs?.edit()
        save?.putString(key, value)
        save?.apply()
    }

    /**
     * A null context returns defaultValue without touching storage.
     */
    fun getValue(key: String, defaultValue: String, context: Context?): String? {
        if (context == null)
            return defaultValue
        prefs = EncryptedPreferences(context)
        return prefs!!.getString(key, defaultValue)
    }

    /**
     * The whole list becomes one JSON string, so each save replaces the earlier list under that
     * key rather than adding to it.
     */
    fun saveArrayList(list: ArrayList<RoomModule>, key: String, context: Context) {
        prefs = EncryptedPreferences(context)
        val editor = prefs!!.edit()
        val gson = Gson()
        val json = gson.toJson(list)
        editor.putString(key, json)
        editor.apply()
    }

    fun getArrayList(key: String, context: Context): ArrayList<RoomModule>? {
        prefs = EncryptedPreferences(context)
        val gson = Gson()
        val json = prefs?.getString(key, null)
        val type = object : TypeToken<ArrayList<RoomModule>>() {

        }.type
        // A key that was never saved gives a null JSON string, which Gson turns into a null result
        // rather than an empty list.
        return gson.fromJson(json, type)
    }
    fun saveModuleArrayList(list: ArrayList<Module>, key: String, context: Context) {
        prefs = EncryptedPreferences(context)
        val editor = prefs!!.edit()
        val gson = Gson()
        val json = gson.toJson(list)
        editor.putString(key, json)
        editor.apply()
    }

    fun getModuleArrayList(key: String, context: Context): ArrayList<Module>? {
        prefs = EncryptedPreferences(context)
        val gson = Gson()
        val json = prefs?.getString(key, null)
        val type = object : TypeToken<ArrayList<Module>>() {

        }.type
        // Behaves like getArrayList: a missing key gives null.
        return gson.fromJson(json, type)
    }

    fun getValue(key: String, defaultValue: Boolean, context: Context?): Boolean {
        prefs = EncryptedPreferences(context)
        if (context != null)
            if (prefs!!.getBoolean(key, defaultValue))
                return true
        return false
    }

    /**
     * Stored with putInt, so it must be read back through the Int overload of getValue.
     */
    fun saveValue(key: String, value: Int, context: Context?) {
        if (context == null) return
        prefs = EncryptedPreferences(context)
        val save = prefs!!.edit()
        save.putInt(key, value)
        save.apply()
    }

    fun isOnline(context: Context?): Boolean {
        val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val netInfo = cm?.activeNetworkInfo
        // isConnectedOrConnecting counts a network that is still connecting as online, while a
        // null context or no active network gives false.
        return netInfo != null && netInfo.isConnectedOrConnecting
    }

    fun getVersion(context: Context?): String? {
        val packageManager = context?.packageManager
        val pinfo =
            if (context != null && packageManager != null) packageManager.getPackageInfo(
                context.packageName, 0
            ) else null
        // Flags 0 asks only for basic package info; a null context yields null, and so does a
        // manifest that sets no versionName.
        return pinfo?.versionName
    }

    fun getValue(key: String, defaultValue: Int, context: Context?): Int {
        // With no context the result is 0, whatever defaultValue is.
        if (context == null) return 0
        prefs = EncryptedPreferences(context)
        return prefs!!.getInt(key, defaultValue)
    }


    /**
     * Builds a new client on each call, so a changed base URL takes effect the next time this is
     * called.
     */
    fun getRetrofit(context: Context): Retrofit {
        val interceptor = HttpLoggingInterceptor()
        // BODY level logs full request and response bodies, including headers: only a debuggable
        // app does, so a release build writes no token or key to the log.
        interceptor.level = if (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
            HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
        val okHttpClient = OkHttpClient.Builder()
        // The base URL comes from the stored preferences
        val baseUrl = getValue(Constants.BASE_URL, "", context) ?: ""
        okHttpClient.networkInterceptors().add(Interceptor { chain -> chain.proceed(chain.request()) })
        okHttpClient.addInterceptor(interceptor)
        return Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl(baseUrl)
            .client(okHttpClient.build())
            .build()
    }

    fun handleApiError(responseBody: ResponseBody?, context: Context): String? {
        // Builds a whole Retrofit instance only to borrow its Gson converter for StatusResponse.
        val converter = getRetrofit(context)
            .responseBodyConverter<StatusResponse>(
                StatusResponse::class.java, arrayOfNulls(0)
            )
        var error: StatusResponse?
        try {
            error = converter.convert(responseBody)
            // Returns the server message only when data.message is present and non-empty, and a
            // body without one, or one that fails with an IOException, gives null.
            if (!error?.data?.message.isNullOrEmpty()) {
                Log.e("", "Response message : ${error?.data?.message}")
                return error?.data?.message
            }

        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }
        return null
    }


}
