/*
 * Checks that the RSSI comparators sort modules ascending by RSSI, using the second constructor
 * argument as the RSSI. The order 80, 45, 62 becomes 45, 62, 80 for Module and for ModuleData
 * under both DRK comparators.
 */
package com.miviza.okmobilekeysdk.ok_manager

import com.miviza.okdrksdk.ok_manager.RssiComparator
import com.miviza.okdrksdk.ok_manager.RssiComparator2
import com.miviza.okmobilekeysdk.data.model.Module
import com.miviza.okmobilekeysdk.data.model.ModuleData
import org.junit.Assert.assertEquals
import org.junit.Test

class ComparatorsTest {
    @Test
    fun comparatorsOrderModulesByRssiAscending() {
        val modules = listOf(80, 45, 62).map { Module(null, it, "room$it", null) }
        assertEquals(listOf(45, 62, 80), modules.sortedWith(ModuleRssiComparator()).map { it.rssi })

        val data = listOf(80, 45, 62).map { ModuleData(null, it, "room$it", null) }
        assertEquals(listOf(45, 62, 80), data.sortedWith(RssiComparator()).map { it.rssi })
        assertEquals(listOf(45, 62, 80), data.sortedWith(RssiComparator2()).map { it.rssi })
    }
}
