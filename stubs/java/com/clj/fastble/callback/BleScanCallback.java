// Stand-in for FastBle's BleScanCallback (com.clj.fastble.callback), written for this project: hears a
// BleManager scan (on the main thread). onLeScan gets every advertisement, onScanning each new device.
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

public abstract class BleScanCallback {

    public abstract void onScanStarted(boolean success);

    public void onLeScan(BleDevice bleDevice) {
    }

    public abstract void onScanning(BleDevice bleDevice);

    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
