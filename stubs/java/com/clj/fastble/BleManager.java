// Stand-in for the FastBle library (com.clj.fastble): BLE scan, connect, write and notify, written for
// this project from its callers over android.bluetooth. The adapter and scanner come from
// BluetoothAdapter.getDefaultAdapter(); connectGatt gets the application from ActivityThread, as the
// callers never hand BleManager a Context. Every callback is delivered through the main Looper.
package com.clj.fastble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleManager {

    private static final long SCAN_TIMEOUT = 10000;
    private static final long CONNECT_TIMEOUT = 10000;
    // Client Characteristic Configuration descriptor, written to turn notifications on and off.
    private static final UUID CCC_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static BleManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Connection> connections = new HashMap<>();
    private BleScanState scanState = BleScanState.STATE_IDLE;
    private Scan scan;

    public static synchronized BleManager getInstance() {
        if (instance == null) {
            instance = new BleManager();
        }
        return instance;
    }

    private void onMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    private static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    private static Context applicationContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    public boolean isBlueEnable() {
        BluetoothAdapter adapter = adapter();
        return adapter != null && adapter.isEnabled();
    }

    public boolean isConnected(BleDevice bleDevice) {
        Connection connection = connectionOf(bleDevice);
        return connection != null && connection.connected;
    }

    // ---- scan ----

    public void scan(final BleScanCallback callback) {
        BluetoothLeScanner scanner = isBlueEnable() ? adapter().getBluetoothLeScanner() : null;
        if (scanner == null || scanState == BleScanState.STATE_SCANNING) {
            handler.post(() -> callback.onScanStarted(false));
            return;
        }
        scan = new Scan(scanner, callback);
        scanState = BleScanState.STATE_SCANNING;
        handler.post(() -> callback.onScanStarted(true));
        handler.postDelayed(scan, SCAN_TIMEOUT);
        scanner.startScan(scan.scanCallback);
    }

    public BleScanState getScanSate() {
        return scanState;
    }

    public void cancelScan() {
        if (scan != null) {
            scan.finish();
        }
    }

    // One scan: collects the devices seen and stops on timeout (run()) or cancelScan.
    private class Scan implements Runnable {
        final BluetoothLeScanner scanner;
        final BleScanCallback callback;
        final List<BleDevice> found = new ArrayList<>();
        final ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                handler.post(() -> onDevice(result.getDevice()));
            }

            @Override
            public void onScanFailed(int errorCode) {
                handler.post(Scan.this::finish);
            }
        };

        Scan(BluetoothLeScanner scanner, BleScanCallback callback) {
            this.scanner = scanner;
            this.callback = callback;
        }

        private void onDevice(BluetoothDevice device) {
            if (scan != this) {
                return;
            }
            BleDevice bleDevice = new BleDevice(device);
            callback.onLeScan(bleDevice);
            for (BleDevice known : found) {
                if (known.getDevice().getAddress().equals(device.getAddress())) {
                    return;
                }
            }
            found.add(bleDevice);
            callback.onScanning(bleDevice);
        }

        @Override
        public void run() {
            finish();
        }

        void finish() {
            if (scan != this) {
                return;
            }
            scan = null;
            scanState = BleScanState.STATE_IDLE;
            handler.removeCallbacks(this);
            scanner.stopScan(scanCallback);
            final List<BleDevice> result = new ArrayList<>(found);
            handler.post(() -> callback.onScanFinished(result));
        }
    }

    // ---- connection ----

    public void connect(BleDevice bleDevice, BleGattCallback callback) {
        Connection connection = new Connection(bleDevice, callback);
        connections.put(bleDevice.getDevice().getAddress(), connection);
        handler.post(callback::onStartConnect);
        handler.postDelayed(connection.timeout, CONNECT_TIMEOUT);
        BluetoothGatt gatt = bleDevice.getDevice().connectGatt(applicationContext(), false, connection, BluetoothDevice.TRANSPORT_LE);
        if (connection.gatt == null) {
            connection.gatt = gatt;
        }
        if (gatt == null) {
            connection.end(0, "connectGatt returned no BluetoothGatt");
        }
    }

    public void disconnect(BleDevice bleDevice) {
        Connection connection = connectionOf(bleDevice);
        if (connection != null) {
            connection.activeDisconnect = true;
            connection.gatt.disconnect();
            connection.end(0, "Disconnected before the connection was made");
        }
    }

    public List<BluetoothGattCharacteristic> getBluetoothGattCharacteristics(BluetoothGattService service) {
        return service.getCharacteristics();
    }

    private Connection connectionOf(BleDevice bleDevice) {
        return bleDevice == null ? null : connections.get(bleDevice.getDevice().getAddress());
    }

    private BluetoothGattCharacteristic characteristicOf(Connection connection, String service, String characteristic) {
        if (connection == null || !connection.connected) {
            return null;
        }
        for (BluetoothGattService gattService : connection.gatt.getServices()) {
            if (gattService.getUuid().toString().equalsIgnoreCase(service)) {
                for (BluetoothGattCharacteristic c : gattService.getCharacteristics()) {
                    if (c.getUuid().toString().equalsIgnoreCase(characteristic)) {
                        return c;
                    }
                }
            }
        }
        return null;
    }

    // ---- notify / write ----

    public void notify(BleDevice bleDevice, String uuid_service, String uuid_notify, final BleNotifyCallback callback) {
        Connection connection = connectionOf(bleDevice);
        BluetoothGattCharacteristic characteristic = characteristicOf(connection, uuid_service, uuid_notify);
        if (characteristic == null) {
            handler.post(() -> callback.onNotifyFailure(new BleException("Characteristic not found on a connected device")));
            return;
        }
        if (!connection.gatt.setCharacteristicNotification(characteristic, true)) {
            handler.post(() -> callback.onNotifyFailure(new BleException("setCharacteristicNotification failed")));
            return;
        }
        // This stub keeps one notify callback per connection, so notify on a second characteristic
        // replaces the first one's callback and only its changes are delivered; FastBle keeps a
        // callback per notify characteristic UUID.
        connection.notifyCallback = callback;
        connection.notifyUuid = characteristic.getUuid();
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCC_DESCRIPTOR);
        if (descriptor == null) {
            handler.post(callback::onNotifySuccess);
            return;
        }
        connection.pendingNotify = callback;
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!connection.gatt.writeDescriptor(descriptor)) {
            connection.pendingNotify = null;
            handler.post(() -> callback.onNotifyFailure(new BleException("Writing the notification descriptor failed")));
        }
    }

    public void stopNotify(BleDevice bleDevice, String uuid_service, String uuid_notify) {
        Connection connection = connectionOf(bleDevice);
        BluetoothGattCharacteristic characteristic = characteristicOf(connection, uuid_service, uuid_notify);
        if (characteristic == null) {
            return;
        }
        if (characteristic.getUuid().equals(connection.notifyUuid)) {
            connection.notifyCallback = null;
            connection.notifyUuid = null;
        }
        connection.gatt.setCharacteristicNotification(characteristic, false);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCC_DESCRIPTOR);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            connection.gatt.writeDescriptor(descriptor);
        }
    }

    /**
     * FastBle's write by default splits data longer than 20 bytes into packets and reports each
     * packet through onWriteSuccess(current, total, justWrite). This stub sends the whole array in
     * one writeCharacteristic and reports onWriteSuccess(1, 1, data) once.
     */
    public void write(BleDevice bleDevice, String uuid_service, String uuid_write, final byte[] data, final BleWriteCallback callback) {
        Connection connection = connectionOf(bleDevice);
        BluetoothGattCharacteristic characteristic = characteristicOf(connection, uuid_service, uuid_write);
        if (characteristic == null) {
            handler.post(() -> callback.onWriteFailure(new BleException("Characteristic not found on a connected device")));
            return;
        }
        connection.writeCallback = callback;
        connection.writeData = data;
        characteristic.setValue(data);
        if (!connection.gatt.writeCharacteristic(characteristic)) {
            connection.writeCallback = null;
            handler.post(() -> callback.onWriteFailure(new BleException("writeCharacteristic failed")));
        }
    }

    public void destroy() {
        cancelScan();
        for (Connection connection : new ArrayList<>(connections.values())) {
            disconnect(connection.device);
        }
    }

    // One GATT connection and the callbacks waiting on it. Android calls it on a binder thread; each
    // result is handed to the main thread.
    private class Connection extends BluetoothGattCallback {
        final BleDevice device;
        final BleGattCallback callback;
        final Runnable timeout = () -> end(0, "Connect timeout");
        BluetoothGatt gatt;
        boolean connected;
        boolean closed;
        boolean activeDisconnect;
        BleNotifyCallback notifyCallback;
        BleNotifyCallback pendingNotify;
        UUID notifyUuid;
        BleWriteCallback writeCallback;
        byte[] writeData;

        Connection(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        // Ends the connection once (at once when on the main thread): onDisConnected if it had been
        // made, else onConnectFail.
        void end(final int status, final String failure) {
            onMain(() -> {
                if (closed) {
                    return;
                }
                closed = true;
                handler.removeCallbacks(timeout);
                connections.remove(device.getDevice().getAddress(), this);
                if (gatt != null) {
                    gatt.close();
                }
                final boolean wasConnected = connected;
                connected = false;
                handler.post(() -> {
                    if (wasConnected) {
                        callback.onDisConnected(activeDisconnect, device, gatt, status);
                    } else {
                        callback.onConnectFail(device, new BleException(failure + " (status " + status + ")"));
                    }
                });
            });
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            this.gatt = gatt;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                handler.post(() -> {
                    if (!closed && !gatt.discoverServices()) {
                        end(status, "discoverServices failed");
                    }
                });
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                end(status, "Connection failed");
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            handler.post(() -> {
                if (closed) {
                    return;
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    end(status, "Service discovery failed");
                    return;
                }
                handler.removeCallbacks(timeout);
                connected = true;
                callback.onConnectSuccess(device, gatt, status);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final int status) {
            final BleWriteCallback writeCallback = this.writeCallback;
            final byte[] data = writeData;
            this.writeCallback = null;
            if (writeCallback == null) {
                return;
            }
            handler.post(() -> {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    writeCallback.onWriteSuccess(1, 1, data);
                } else {
                    writeCallback.onWriteFailure(new BleException("Write failed (status " + status + ")"));
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, final int status) {
            final BleNotifyCallback notify = pendingNotify;
            pendingNotify = null;
            if (notify == null || !CCC_DESCRIPTOR.equals(descriptor.getUuid())) {
                return;
            }
            handler.post(() -> {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    notify.onNotifySuccess();
                } else {
                    notify.onNotifyFailure(new BleException("Notification descriptor write failed (status " + status + ")"));
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final byte[] value = characteristic.getValue();
            handler.post(() -> {
                if (notifyCallback != null && characteristic.getUuid().equals(notifyUuid)) {
                    notifyCallback.onCharacteristicChanged(value);
                }
            });
        }
    }
}
