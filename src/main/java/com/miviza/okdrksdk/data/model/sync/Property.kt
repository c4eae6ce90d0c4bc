/*
 * Holds a property's nullable numeric id and nullable name.
 */
package com.miviza.okdrksdk.data.model.sync

data class Property(
    val id: Int?,
    val name: String?
)
