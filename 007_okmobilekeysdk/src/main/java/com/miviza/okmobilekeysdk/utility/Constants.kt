/*
 * Gathers fixed string keys for the base URL, token, mobile key, property ID and room list values
 * in one place.
 */
package com.miviza.okmobilekeysdk.utility

object Constants {
    const val BASE_URL = "base_url"
    const val FETCH_KEYS_RESPONSE = "fetch_key_response"
    const val TOKEN = "auth_token"
    const val MOBILE_KEY = "mobile_key"
    const val PROPERTY_ID = "property_id"
    const val ARRAY_LIST = "array_room_list"
    const val ARRAY_LIST_MODULE = "array_room_list_module"
}
