// Stand-in for FastBle's BleDevice (com.clj.fastble.data), written for this project over
// android.bluetooth: a found BluetoothDevice.
package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;

public class BleDevice {

    private final BluetoothDevice device;

    public BleDevice(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    // The device's name as Android knows it (null when it has none).
    public String getName() {
        return device.getName();
    }
}
