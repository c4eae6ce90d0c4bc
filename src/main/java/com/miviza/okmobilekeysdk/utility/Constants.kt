/*
 * String constants naming keys for values such as the base URL, auth token, fetched keys, property
 * id and room lists; each holds only a key name, not the value.
 */
package com.miviza.okmobilekeysdk.utility

object Constants {
    const val BASE_URL: String = "base_url"
    const val FETCH_KEYS_RESPONSE: String = "fetch_key_response"
    const val TOKEN: String = "auth_token"
    const val OFFLINE_KEY_ELEVATOR: String = "offline_key_elevator"
    const val MOBILE_KEY = "mobile_key"
    const val PROPERTY_ID = "property_id"
    const val ARRAY_LIST: String = "array_room_list"
    const val ARRAY_LIST_MODULE: String = "array_room_list_module"

}
