/*
 * Carries only a nullable nonce string for a personalize request.
 */
package com.miviza.okdrksdk.data.model.personalize

data class PersonalizeRequest(
    val nonce: String?
)
