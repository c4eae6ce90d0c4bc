/*
 * Sorts by ascending rssi, so the lowest value comes first; each compared item must be a
 * ModuleData.
 */
package com.miviza.okdrksdk.ok_manager

import com.miviza.okmobilekeysdk.data.model.ModuleData

class RssiComparator2 <T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues(
            (a as ModuleData).rssi,
            (b as ModuleData).rssi
        )
}
