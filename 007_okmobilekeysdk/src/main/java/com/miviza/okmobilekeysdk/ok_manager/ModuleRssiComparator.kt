/*
 * Supplies a Comparator that sort calls can use on lists of Module, comparing each pair by rssi.
 */
package com.miviza.okmobilekeysdk.ok_manager

import com.miviza.okmobilekeysdk.data.model.Module

import java.util.Comparator

import kotlin.comparisons.compareValues

// Orders modules by ascending RSSI
class ModuleRssiComparator<T> : Comparator<T> {
    override fun compare(
        a: T,
        b: T
    ): Int {
        // Both arguments are cast to Module, so sorting anything else throws ClassCastException.
        return compareValues((a as Module).rssi, (b as Module).rssi)
    }
}
