package com.FenveNor.SiYuPlay;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.ScanResult;

import androidx.recyclerview.widget.RecyclerView;

import com.FenveNor.SiYuPlay.PlayModule.AllFunctions;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.UUID;

/**
 * Test helper: the toy, played by Robolectric's Bluetooth (DESIGN.md 4). A BLE toy advertises a name and, once
 * connected, offers service ffa0 with ffa1 (write) and ffa2 (notify); a "2.4g" toy only listens to advertisements.
 */
public final class Toy {
    /**
     * 16-bit ids in the Bluetooth base UUID: "ffa0" gives 0000ffa0-0000-1000-8000-00805f9b34fb.
     */
    public static final UUID SERVICE = uuid("ffa0"), WRITE = uuid("ffa1"), NOTIFY = uuid("ffa2"), CCC = uuid("2902");
    /**
     * Gives each toy its own address; it is static, so it keeps counting across tests in one JVM.
     */
    private static int count;

    public final BluetoothDevice device;
    public BluetoothGatt gatt;
    public BluetoothGattCharacteristic notify;

    private Toy(BluetoothDevice device) {
        this.device = device;
    }

    private static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    /** Switches Bluetooth on. */
    public static BluetoothAdapter bluetoothOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    /** Switches Bluetooth on and puts a BLE toy with this advertised name in range. */
    public static Toy offer(String name) {
        BluetoothAdapter adapter = bluetoothOn();
        // count 1 gives 00:11:22:33:44:01; past 255 the last part has three digits and is no valid
        // address.
        BluetoothDevice device = adapter.getRemoteDevice(String.format("00:11:22:33:44:%02X", ++count));
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(name);
        Toy toy = new Toy(device);
        // Runs when the app calls connectGatt, so each connection gets fresh services and `notify`
        // is the latest one.
        shadowDevice.setGattConnectionInterceptor(gatt -> {
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            toy.notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            // The CCC descriptor makes the app write 01 00 to turn notify on, which is why
            // lastCommand shows that first.
            toy.notify.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(toy.notify);
            ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
            shadowGatt.addDiscoverableService(service);
            shadowGatt.allowCharacteristicNotification(toy.notify);
            // Reports the link as up; the app then discovers the services added above.
            shadowGatt.notifyConnection(device.getAddress());
            toy.gatt = gatt;
        });
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        // RSSI -50 and no scan record, so the toy is known only by its name and address.
        scanner.addScanResult(new ScanResult(device, null, -50, 0));
        return toy;
    }

    /**
     * Starts the app on its play page, which connects to this toy (the demo user's first device), and taps mode
     * button `mode`: the function page, built from the Intent the play page starts.
     */
    public ActivityController<AllFunctions> openMode(int mode) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (!Host.await(() -> SiYuPlayApplication.bleDevice != null)) throw new AssertionError("the toy did not connect");
        ((RecyclerView) main.findViewById(R.id.model_list)).findViewHolderForAdapterPosition(mode).itemView.performClick();
        // The function page is built from the Intent the play page started, because Robolectric
        // starts no activity itself.
        ActivityController<AllFunctions> page = Robolectric.buildActivity(AllFunctions.class,
                shadowOf(main).getNextStartedActivity()).setup();
        Host.settle(200);
        return page;
    }

    /** The last bytes written to the toy, as hex ("AA 0B 00 00 05"): null before it connects, "01 00" (notify on) before a command. */
    public String lastCommand() {
        if (gatt == null) return null;
        ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
        return hex(shadowGatt.getLatestWrittenBytes());
    }

    /** The toy sends a notification on ffa2. */
    public void send(byte[] value) {
        notify.setValue(value);
        ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
        // Calls the app's GATT callback straight away on the test thread, as a real notification
        // would arrive.
        shadowGatt.getGattCallback().onCharacteristicChanged(gatt, notify);
    }

    /** The link drops from the toy's side. */
    public void drop() {
        ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
        shadowGatt.notifyDisconnection(device.getAddress());
    }

    /** The command in the last advertisement a "2.4g" product sent (manufacturer data 0xffa0), as hex; null if none. */
    public static String lastAdvertised() {
        ShadowBluetoothLeAdvertiser advertiser = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser());
        AdvertiseData data = advertiser.getLastAdvertisingData();
        // Data under any other manufacturer id gives null, the same as no advertisement.
        return data == null ? null : hex(data.getManufacturerSpecificData().get(0xffa0));
    }

    public static String hex(byte[] bytes) {
        if (bytes == null) return null;
        StringBuilder out = new StringBuilder();
        // Bytes 0xAA and 0x0B give "AA 0B"; %02X shows a negative byte as its unsigned value; an
        // empty array gives "".
        for (byte b : bytes) out.append(out.length() == 0 ? "" : " ").append(String.format("%02X", b));
        return out.toString();
    }
}
