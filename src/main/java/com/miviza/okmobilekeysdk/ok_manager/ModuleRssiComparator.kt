/*
 * Comparator that sorts Module objects by their rssi field.
 */
package com.miviza.okmobilekeysdk.ok_manager

import com.miviza.okmobilekeysdk.data.model.Module

import java.util.Comparator

import kotlin.comparisons.compareValues

// Orders modules by ascending RSSI.
class ModuleRssiComparator : Comparator<Module> {
    /**
     * For example, rssi -80 against -50 gives a negative result, so the weaker signal sorts first.
     */
    override fun compare(a: Module, b: Module): Int = compareValues(a.rssi, b.rssi
    )
}
