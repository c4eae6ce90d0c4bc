package com.miviza.okmobilekeysdk.blessed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.UUID;

/**
 * Stand-in for the vendored BLE library, which no registry serves: one remote device over
 * android.bluetooth's GATT. It runs one GATT operation at a time, as Android requires, and reports
 * every event on the central's Handler.
 */
@SuppressWarnings("deprecation")
public class BluetoothPeripheral {
    private static final UUID CCC_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private interface Command {
        boolean start();
    }

    private final BluetoothDevice device;
    private final BluetoothCentralCallback centralCallback;
    private final Handler handler;
    private final Queue<Runnable> commands = new ArrayDeque<>();
    private boolean commandBusy;
    private BluetoothPeripheralCallback callback;
    private volatile BluetoothGatt gatt;
    private volatile int state = BluetoothProfile.STATE_DISCONNECTED;
    private byte[] writtenValue;

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            handler.post(() -> onStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            handler.post(() -> callback.onServicesDiscovered(BluetoothPeripheral.this));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            handler.post(() -> {
                callback.onNotificationStateUpdate(BluetoothPeripheral.this, descriptor.getCharacteristic(), status);
                completeCommand();
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = writtenValue;
            handler.post(() -> {
                callback.onCharacteristicWrite(BluetoothPeripheral.this, value, characteristic, status);
                completeCommand();
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            handler.post(() -> callback.onCharacteristicUpdate(BluetoothPeripheral.this, value, characteristic, BluetoothGatt.GATT_SUCCESS));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue().clone());
        }
    };

    BluetoothPeripheral(BluetoothDevice device, BluetoothCentralCallback centralCallback, Handler handler) {
        this.device = device;
        this.centralCallback = centralCallback;
        this.handler = handler;
    }

    public String getName() {
        return device.getName();
    }

    /** One of BluetoothProfile's STATE_ values. */
    public int getState() {
        return state;
    }

    public BluetoothGattService getService(UUID serviceUuid) {
        BluetoothGatt current = gatt;
        return current == null ? null : current.getService(serviceUuid);
    }

    public BluetoothGattCharacteristic getCharacteristic(UUID serviceUuid, UUID characteristicUuid) {
        BluetoothGattService service = getService(serviceUuid);
        return service == null ? null : service.getCharacteristic(characteristicUuid);
    }

    /** Turns notifications (or indications) on or off and writes the characteristic's CCC descriptor. */
    public boolean setNotify(BluetoothGattCharacteristic characteristic, boolean enable) {
        // Unlike the blessed library, whose setNotify returns false when there is no GATT
        // connection or the characteristic supports neither notify nor indicate, this stub returns
        // true whenever the CCC descriptor exists. It writes the notification value to a
        // characteristic with neither property, picks indication when both are set where blessed
        // picks notification, and reports a missing connection later as GATT_FAILURE through
        // onNotificationStateUpdate.
        BluetoothGattDescriptor descriptor = characteristic == null ? null : characteristic.getDescriptor(CCC_DESCRIPTOR_UUID);
        if (descriptor == null) {
            return false;
        }
        byte[] value = !enable ? BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                : (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        enqueue(() -> {
            if (!gatt.setCharacteristicNotification(characteristic, enable)) {
                return false;
            }
            descriptor.setValue(value);
            return gatt.writeDescriptor(descriptor);
        }, () -> callback.onNotificationStateUpdate(this, characteristic, BluetoothGatt.GATT_FAILURE));
        return true;
    }

    /**
     * Unlike the blessed library, whose writeCharacteristic returns false at once when there is no
     * GATT connection or the characteristic lacks the requested write type, this stub returns true
     * for any non-null characteristic and value. It does not check the write type, and it reports
     * a missing connection later as GATT_FAILURE through onCharacteristicWrite.
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value, int writeType) {
        if (characteristic == null || value == null) {
            return false;
        }
        byte[] bytes = value.clone();
        enqueue(() -> {
            writtenValue = bytes;
            characteristic.setWriteType(writeType);
            characteristic.setValue(bytes);
            return gatt.writeCharacteristic(characteristic);
        }, () -> callback.onCharacteristicWrite(this, bytes, characteristic, BluetoothGatt.GATT_FAILURE));
        return true;
    }

    void connect(Context context, BluetoothPeripheralCallback peripheralCallback) {
        if (state != BluetoothProfile.STATE_DISCONNECTED) {
            return;
        }
        callback = peripheralCallback;
        state = BluetoothProfile.STATE_CONNECTING;
        gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    void disconnect() {
        BluetoothGatt current = gatt;
        if (current != null && state != BluetoothProfile.STATE_DISCONNECTED) {
            state = BluetoothProfile.STATE_DISCONNECTING;
            current.disconnect();
        }
    }

    private void onStateChange(BluetoothGatt changed, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            gatt = changed;
            state = BluetoothProfile.STATE_CONNECTED;
            centralCallback.onConnectedPeripheral(this);
            changed.discoverServices();
            return;
        }
        boolean wasConnected = state == BluetoothProfile.STATE_CONNECTED || state == BluetoothProfile.STATE_DISCONNECTING;
        state = BluetoothProfile.STATE_DISCONNECTED;
        commands.clear();
        commandBusy = false;
        gatt = null;
        changed.close();
        if (wasConnected) {
            centralCallback.onDisconnectedPeripheral(this, status);
        } else {
            centralCallback.onConnectionFailed(this, status);
        }
    }

    /** Queues a GATT operation on the Handler; one that can't start reports its failure and the next one runs. */
    private void enqueue(Command command, Runnable onFailure) {
        handler.post(() -> {
            commands.add(() -> {
                if (gatt == null || !command.start()) {
                    onFailure.run();
                    completeCommand();
                }
            });
            if (!commandBusy) {
                nextCommand();
            }
        });
    }

    private void completeCommand() {
        commandBusy = false;
        nextCommand();
    }

    private void nextCommand() {
        Runnable next = commands.poll();
        commandBusy = next != null;
        if (next != null) {
            handler.post(next);
        }
    }
}
