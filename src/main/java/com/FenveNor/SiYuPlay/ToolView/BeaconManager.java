package com.FenveNor.SiYuPlay.ToolView;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.util.Log;

/**
 * 2.4g 设备的蓝牙广播发送器（单例）。
 * A command is sent as manufacturer-specific data of a non-connectable advertisement that runs
 * until stopAdvertising() is called. Called from the UI thread and from Timer threads, so the
 * methods are synchronized.
 */
@SuppressLint("MissingPermission")
public class BeaconManager {

    /**
     * Created eagerly; init() must run before startAdvertising(), or nothing is sent.
     */
    private static final BeaconManager instance = new BeaconManager();

    private BluetoothManager bluetoothManager;
    private BluetoothLeAdvertiser advertiser;
    /**
     * True only after a start was requested, so stopAdvertising() calls the system only when
     * needed.
     */
    private boolean advertising = false;

    private final AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartFailure(int errorCode) {
            Log.e("BeaconManager", "advertise failed: " + errorCode);
        }
    };

    private BeaconManager() {
    }

    public static BeaconManager getInstance() {
        return instance;
    }

    public void init(Context context) {
        bluetoothManager = (BluetoothManager) context.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
    }

    /**
     * Stops any running advertisement, then advertises id -> data with no timeout and no name.
     * The advertiser is taken from the adapter here, since it is null while Bluetooth is off.
     */
    public synchronized void startAdvertising(int id, byte[] data) {
        // Stops first because the same callback is reused, and Android refuses a second start with
        // a callback that is already advertising.
        stopAdvertising();
        if (bluetoothManager == null) {
            return;
        }
        BluetoothAdapter adapter = bluetoothManager.getAdapter();
        if (adapter == null) {
            return;
        }
        advertiser = adapter.getBluetoothLeAdvertiser();
        if (advertiser == null) {
            return;
        }
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .setConnectable(false)
                .setTimeout(0)
                .build();
        AdvertiseData advertiseData = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .setIncludeTxPowerLevel(false)
                .addManufacturerData(id, data)
                .build();
        advertiser.startAdvertising(settings, advertiseData, advertiseCallback);
        // Set even if the start later fails in onStartFailure; it only records that a start was
        // requested.
        advertising = true;
    }

    /** 停止广播，没有广播时什么也不做 */
    public synchronized void stopAdvertising() {
        if (!advertising) {
            return;
        }
        // Cleared before the system call, so a second stop does nothing.
        advertising = false;
        if (advertiser != null) {
            advertiser.stopAdvertising(advertiseCallback);
        }
    }
}
