package com.miviza.okmobilekeysdk.ok_manager

import com.miviza.okmobilekeysdk.data.model.Module

/**
 * Sorts modules by ascending RSSI, so the weakest signal comes first; reverse this comparator to
 * put the strongest module at the front.
 */
class ModuleRssiComparator : Comparator<Module> {
    /**
     * Compares two objects of type `Module` based on their RSSI values.
     *
     * @param m1 The first `Module` object to be compared.
     * @param m2 The second `Module` object to be compared.
     * @return An integer representing the comparison result.
     *   - Returns -1 if the RSSI of `m1` is less than the RSSI of `m2`.
     *   - Returns 0 if the RSSI values of `m1` and `m2` are equal.
     *   - Returns 1 if the RSSI of `m1` is greater than the RSSI of `m2`.
     */
    override fun compare(m1: Module?, m2: Module?): Int {
        // A null module throws NullPointerException here rather than being ordered.
        return compareValues(m1!!.rssi, m2!!.rssi)
    }
}
