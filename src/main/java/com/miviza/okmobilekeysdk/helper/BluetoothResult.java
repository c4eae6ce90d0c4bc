package com.miviza.okmobilekeysdk.helper;

import java.io.Serializable;
import java.util.Arrays;

public class BluetoothResult implements Serializable {

    private String type;
    private String moduleName;
    private String signature;
    private String payload;
    private String data;
    private byte[] rawPayload;
    private boolean success = false;
    private boolean valid = false;

    /**
     * This class will be used as a return value of FeedBack received from the BLE device, this
     * class will parse the byte array and get the information about the feedback.
     *
     * @param bytes     feedback received from the BLE device.
     * @param moduleName    name of module which sent out this feedback.
     */
    BluetoothResult(byte[] bytes, String moduleName) {
        // Input of 130 bytes or fewer is not parsed: type, payload and signature stay null and
        // valid stays false.
        if (bytes.length > 130) parseResult(bytes);
        this.moduleName = moduleName;
    }

    private void parseResult(byte[] bytes) {
        rawPayload = bytes;
        // The message layout is payload, then a 128-byte signature, then CR LF. For a 200-byte
        // message, the payload is bytes 0–69, the signature is 70–197 and CR LF is 198–199.
        signature = new String(Arrays.copyOfRange(bytes, bytes.length - 130, bytes.length - 2));
        payload = new String(Arrays.copyOfRange(bytes, 0, bytes.length - 130));

        String resultType = new String(Arrays.copyOfRange(bytes, 0, 4));

        // Any prefix other than "key:" is treated as a nonce and marked valid.
        if (resultType.equals("key:")) {
            this.type = "key";
            parsePayload();
        } else {
            this.type = "nonce";
            valid = true;
        }
    }

    private void parsePayload() {
        // Bytes 4–7 carry the status as text, and only "0x01" means success.
        if (new String(Arrays.copyOfRange(rawPayload, 4, 8)).equals("0x01")) {
            success = true;
        }
        // Data runs from byte 12 to the signature. Math.max keeps the range valid; a 135-byte
        // message gives the range 12..12, so data is empty.
        data = new String(Arrays.copyOfRange(rawPayload, 12, Math.max(12, rawPayload.length - 130)));
    }

    public String getType() {
        return type;
    }

    public String getSignature() {
        return signature;
    }

    public String getPayload() {
        return payload;
    }

    public boolean isValid() {
        return valid;
    }

    public String getData() {
        return data;
    }

    public byte[] getRawPayload() {
        return rawPayload;
    }

    public boolean isSuccessful() {
        return success;
    }

    public String getModuleName() {
        return moduleName;
    }

    @Override
    public String toString() {
        return payload + signature;
    }
}
