package com.miviza.okmobilekeysdk.blessed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the vendored BLE library, which no registry serves: a small central over
 * android.bluetooth. It scans for peripherals by name, keeps one {@link BluetoothPeripheral} per
 * address, and connects and disconnects them. Every callback runs on the given Handler.
 */
public class BluetoothCentral {
    private final Context context;
    private final BluetoothCentralCallback callback;
    private final Handler handler;
    private final BluetoothAdapter adapter;
    private final Map<String, BluetoothPeripheral> peripherals = new HashMap<>();
    private BluetoothLeScanner scanner;
    private String[] scanNames = new String[0];

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            handler.post(() -> onScanned(result));
        }
    };

    public BluetoothCentral(Context context, BluetoothCentralCallback callback, Handler handler) {
        this.context = context;
        this.callback = callback;
        this.handler = handler;
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
    }

    /** A classic discovery started and cancelled at once, so that Android shows pairing requests in the foreground. */
    public void startPairingPopupHack() {
        if (adapter != null && adapter.isEnabled()) {
            adapter.startDiscovery();
            adapter.cancelDiscovery();
        }
    }

    /** Reports each peripheral whose advertised name contains one of the names; nothing while Bluetooth is off. */
    public void scanForPeripheralsWithNames(String[] names) {
        scanNames = names;
        stopScanner();
        scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner != null) {
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            scanner.startScan(null, settings, scanCallback);
        }
    }

    public void stopScan() {
        stopScanner();
        handler.post(callback::onScannedStop);
    }

    /** Connects the peripheral; does nothing while it is connected or connecting. */
    public void connectPeripheral(BluetoothPeripheral peripheral, BluetoothPeripheralCallback peripheralCallback) {
        peripheral.connect(context, peripheralCallback);
    }

    public void cancelConnection(BluetoothPeripheral peripheral) {
        peripheral.disconnect();
    }

    private void stopScanner() {
        if (scanner != null && adapter.isEnabled()) {
            scanner.stopScan(scanCallback);
        }
        scanner = null;
    }

    private void onScanned(ScanResult result) {
        String name = result.getDevice().getName();
        if (name == null && result.getScanRecord() != null) {
            name = result.getScanRecord().getDeviceName();
        }
        if (scanner == null || name == null) {
            return;
        }
        for (String wanted : scanNames) {
            if (wanted != null && name.contains(wanted)) {
                String address = result.getDevice().getAddress();
                BluetoothPeripheral peripheral = peripherals.get(address);
                if (peripheral == null) {
                    peripheral = new BluetoothPeripheral(result.getDevice(), callback, handler);
                    peripherals.put(address, peripheral);
                }
                callback.onDiscoveredPeripheral(peripheral, result);
                return;
            }
        }
    }
}
