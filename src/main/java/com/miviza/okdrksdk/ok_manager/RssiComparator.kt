/*
 * Orders items by ascending rssi after casting each to ModuleData; other types throw
 * ClassCastException.
 */
package com.miviza.okdrksdk.ok_manager

import com.miviza.okmobilekeysdk.data.model.ModuleData

class RssiComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T):
            Int = compareValues(
        (a as ModuleData).rssi,
        (b as ModuleData).rssi)
}
