package com.miviza.okdrksdk.helper;

import com.miviza.okmobilekeysdk.blessed.BluetoothPeripheral;

/**
 * The DRK lock that is connected now, with the nonce it sent on this connection.
 */
public class ConnectedPeripheral extends com.miviza.okmobilekeysdk.helper.ConnectedPeripheral {
    /**
     * Adds nothing; the parent class holds the peripheral and its nonce.
     */
    public ConnectedPeripheral(BluetoothPeripheral peripheral) {
        super(peripheral);
    }
}
