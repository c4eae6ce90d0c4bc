package com.miviza.okmobilekeysdk.helper;

import com.miviza.okmobilekeysdk.blessed.BluetoothPeripheral;

/**
 * The peripheral that is connected now, with the nonce and signature it sent on this connection.
 */
public class ConnectedPeripheral {
    private final BluetoothPeripheral peripheral;
    /**
     * Both fields stay null until their setters are called. The manager reads them in hitTestApi
     * after onNonce, so a read before that returns null.
     */
    private String nonce;
    private String signature;

    public ConnectedPeripheral(BluetoothPeripheral peripheral) {
        this.peripheral = peripheral;
    }

    public BluetoothPeripheral getPeripheral() {
        return peripheral;
    }

    public String getNonce() {
        return nonce;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
