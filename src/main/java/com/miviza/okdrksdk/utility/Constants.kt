/*
 * Groups fixed string values in one object so other code refers to them by name instead of
 * repeating literals.
 */
package com.miviza.okdrksdk.utility

object Constants {

    /**
     * Each const val is inlined where it is used when that code is compiled, so changing a value
     * needs that code recompiled.
     */
    const val BASE_URL = "base_url"
    const val UUID_DRK_KEY = "uuid_key"
    const val UUID_DRK = "ISUNzEgkWe6KlZLhm3N8mpq0wRpIA/TDcCZO0d0U/RU="
    const val UUID_DRK_DEV = "OZicQ52MVnrCv87sQgPYt1N2KPJPJbpZ7HNg89Pj3e4="

    const val FETCH_KEYS_RESPONSE = "fetch_key_response"
    const val PARTNER_TOKEN = "partner_token"

    const val OFFLINE_KEY_ELEVATOR = "offline_key_elevator"
    const val MOBILE_KEY = "mobile_key"
    const val PROPERTY_ID =  "property_id"
    const val ARRAY_LIST =  "array_room_list"

    const val DRK_PUBLIC_KEY =  "drk_public_key"
    const val DEVICE_REGISTRED =  "device_registred"
    const val KEY_PAIR_ALIAS =  "ok-key-1"

}
