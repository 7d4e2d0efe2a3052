/*
 * Runs MainActivity with the fake backend and fake BLE toy and checks the PlayPage_SiYuPlay tab.
 * It covers the device card list, its mode buttons, removing a device, connecting over BLE and the
 * framing of command broadcasts relayed to the toy. start() adds extra device codes to user
 * 10001's bound list, which already holds one device. It then builds the activity, keeps the play
 * page's view and waits for both the cards and the update dialog, so later dialog lookups are not
 * thrown off by it. Commands reach the page as local broadcasts built by send(), and toPage()
 * scrolls the card list to select another device.
 */
package com.FenveNor.SiYuPlay.PlayModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.FenveNor.SiYuPlay.CustomDialog.UpdateAppDialog;
import com.FenveNor.SiYuPlay.Host;
import com.FenveNor.SiYuPlay.MainActivity;
import com.FenveNor.SiYuPlay.R;
import com.FenveNor.SiYuPlay.SiYuPlayApplication;
import com.FenveNor.SiYuPlay.ToolView.PreferenceUtil;
import com.FenveNor.SiYuPlay.Toy;
import com.clj.fastble.BleManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.function.BooleanSupplier;

import com.google.gson.JsonObject;

import siyuplay.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class PlayPageTest {
    /**
     * Kept so a test can drive the activity's lifecycle, as the mid-scan test does.
     */
    private ActivityController<MainActivity> main;
    private MainActivity activity;
    private View page;

    /** Job 8: bindingcodelist fills the pager, arrows follow the page, mode buttons follow product_function, company prefs. */
    @Test
    public void deviceListFillsPagerAndModeButtons() {
        Toy.offer("SYPLAY-BLE");
        start("C3D4E5");
        // With two cards on the first page there is no left arrow but there is a right arrow.
        assertArrows(View.GONE, View.VISIBLE);
        // The first product has every flag on, so all eight mode buttons show.
        assertEquals(List.of("AI chat", "Classic", "Video sync", "Music rhythm", "Voice command", "Shake", "Swipe",
                "Sound control"), Host.texts(page.findViewById(R.id.model_list)));
        // The company name and logo prefs come from the selected product's record.
        assertEquals("Player Shop", PreferenceUtil.getString("CompanyName", null));
        assertEquals("https://media.player-app.example:4403/media/toy_ble.png", PreferenceUtil.getString("CompanyLogo", null));
        toPage(1);
        assertArrows(View.VISIBLE, View.GONE);
        // The second card's product shows only the modes its flags allow.
        assertEquals(List.of("Classic", "Music rhythm", "Shake", "Swipe", "Sound control"),
                Host.texts(page.findViewById(R.id.model_list)));
        // Unbinds everything on the server side, then asks the page to reload.
        BackendServer.start().user("10001").bound.clear();
        SiYuPlayApplication.localBroadcastManager.sendBroadcast(new Intent("RefreshPlayPage").putExtra("WhichType", 1));
        assertTrue(Host.await(() -> page.findViewById(R.id.emptyTip).getVisibility() == View.VISIBLE));
        assertEquals("", PreferenceUtil.getString("CompanyName", null));
        // The settle lets the list drop its child views after the adapter empties.
        Host.settle(100);
        assertEquals(0, pager().getChildCount());
    }

    /** Job 8 rules: a product lacking one product_function flag has no button for it; one lacking product_function has none. */
    @Test
    public void missingFunctionFlagsShowNoButton() {
        JsonObject products = BackendServer.start().seed().getAsJsonObject("products");
        // ai_mode is removed from one product, and the other loses product_function entirely.
        products.getAsJsonObject("ble_toy").getAsJsonObject("product_function").remove("ai_mode");
        products.getAsJsonObject("rf_toy").remove("product_function");
        Toy.offer("SYPLAY-BLE");
        start("C3D4E5");
        assertEquals(List.of("Classic", "Video sync", "Music rhythm", "Voice command", "Shake", "Swipe", "Sound control"),
                Host.texts(page.findViewById(R.id.model_list)));
        toPage(1);
        assertEquals(List.of(), Host.texts(page.findViewById(R.id.model_list)));
        // Selecting a card with no buttons still makes it the current device.
        assertEquals("C3D4E5", SiYuPlayApplication.nowSelectDevice.getDeviceid());
    }

    /** Job 10: long press, action sheet, confirm: deleteproduct, the list and the company prefs update (cancel keeps it). */
    @Test
    public void removeDeviceAfterConfirm() {
        start("C3D4E5");
        Dialog confirm = askRemove();
        // The confirm text names the first card's product.
        assertTrue(Host.texts(confirm.getWindow().getDecorView()).contains("Remove \"Demo BLE Toy\" from your devices?"));
        // Cancelling must keep the device, so the sheet is opened a second time for the confirm.
        confirm.findViewById(R.id.no).performClick();
        askRemove().findViewById(R.id.yes).performClick();
        // Only the second card, C3D4E5, is left, on the server as well.
        assertTrue(Host.await(() -> pager().getAdapter().getItemCount() == 1));
        assertEquals(List.of("C3D4E5"), BackendServer.start().user("10001").bound);
        assertEquals("", PreferenceUtil.getString("CompanyName", null));
        // With one card, neither arrow shows.
        assertArrows(View.GONE, View.GONE);
    }

    /** Job 11: the BLE product is found by bluetooth_name, connected on ffa0/ffa1/ffa2 and its ffa2 pressure is relayed. */
    @Test
    public void connectsAndRelaysPressure() {
        Toy toy = Toy.offer("SYPLAY-BLE");
        // With no extra codes, the single bound device is the BLE toy offered above.
        start();
        assertTrue(Host.await(() -> SiYuPlayApplication.bleDevice != null));
        assertTrue(ShadowToast.showedToast("Device connected"));
        // The UUIDs are stored as strings, so these checks only look for the short ids.
        assertTrue(SiYuPlayApplication.serviceUUID.contains("ffa0") && SiYuPlayApplication.characteristic1UUID.contains("ffa1")
                && SiYuPlayApplication.characteristic2UUID.contains("ffa2"));
        // A one-element array lets the anonymous receiver set a value the test can read.
        int[] pressure = {-1};
        SiYuPlayApplication.localBroadcastManager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                pressure[0] = intent.getIntExtra("PressureValue", -1);
            }
        }, new IntentFilter("PressureBroadcast"));
        // The toy reports 0x1F, which the page must relay as 31 in the PressureBroadcast extra.
        toy.send(new byte[]{(byte) 0xAA, 0x0B, 0, 0, 0x1F});
        assertTrue(Host.await(() -> pressure[0] == 31));
    }

    /** Job 11 rules: Bluetooth off asks to turn it on; nothing found in 3 s toasts no_ble_device; a "2.4g" product is selected unconnected. */
    @Test
    public void bluetoothOffNoDeviceAndAdvertisingProduct() {
        start("C3D4E5");
        // Toy.bluetoothOn() has not been called yet, so the off dialog shows, and Yes asks the
        // system to enable Bluetooth.
        shown("Bluetooth is off. Turn it on to connect your device?").findViewById(R.id.yes).performClick();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        Toy.bluetoothOn();
        // The state broadcast starts the scan; no toy is offered in this test, so it finds
        // nothing.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // waitLong doubles the wait because the scan gives up only after 3 s.
        assertTrue(waitLong(() -> ShadowToast.showedToast("No device found nearby")));
        toPage(1);
        assertEquals("C3D4E5", SiYuPlayApplication.nowSelectDevice.getDeviceid());
        // The second card's product is selected without a BLE connection.
        assertNull(SiYuPlayApplication.bleDevice);
    }

    /** Job 11 rules: a page left mid-scan drops its Bluetooth state receiver, and its 3 s timeout does not crash. */
    @Test
    public void leavingMidScanDropsReceiverAndTimeout() {
        List<Throwable> crashes = Host.uncaught(() -> {
            Toy.bluetoothOn();
            start();
            // The activity is destroyed before the state broadcast, so a receiver still registered
            // would run on a dead page.
            main.pause().stop().destroy();
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
            Host.settle(200);
            try {
                Thread.sleep(3500); // the scan timeout runs on a real Timer thread
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            Host.settle(200);
        });
        // The run passes only if no throwable was collected.
        assertEquals(List.of(), crashes);
    }

    /** Job 11 rules: an unexpected drop asks to reconnect; after cancel a mode button rescans instead of opening the function page. */
    @Test
    public void dropAsksToReconnectAndModeButtonRescans() {
        Toy toy = Toy.offer("SYPLAY-BLE");
        start();
        assertTrue(Host.await(() -> SiYuPlayApplication.bleDevice != null));
        // Dropping the link from the toy's side shows the reconnect dialog.
        toy.drop();
        shown("The device has disconnected. Reconnect now?").findViewById(R.id.no).performClick();
        // Cleared so the next check sees only what the mode button starts.
        shadowOf(activity).clearNextStartedActivities();
        ((ViewGroup) page.findViewById(R.id.model_list)).getChildAt(1).performClick();
        // Instead of opening AllFunctions, the tap starts a new scan and reconnects.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(Host.await(() -> BleManager.getInstance().isConnected(SiYuPlayApplication.bleDevice)));
    }

    /** Job 22: SendClassicData "a,b,c" is written to ffa1 as AA 0B a b c and the device shows it vibrating. */
    @Test
    public void classicCommandIsWrittenToToy() {
        Toy toy = Toy.offer("SYPLAY-BLE");
        start();
        assertTrue(Host.await(() -> SiYuPlayApplication.bleDevice != null));
        // The three numbers go out in order as the last three bytes.
        send("SendClassicData", "1,3,9");
        assertTrue(Host.await(() -> "AA 0B 01 03 09".equals(toy.lastCommand())));
        assertTrue(SiYuPlayApplication.nowSelectDevice.isSelect());
        // A sent command also vibrates the phone for 50 ms.
        assertEquals(50, shadowOf(RuntimeEnvironment.getApplication().getSystemService(Vibrator.class)).getMilliseconds());
    }

    /** Job 22 rules: framing of SendCustomizeData (v <= 0 sends nothing), b == 0 idles the card, "2.4g" advertises 1 s. */
    @Test
    public void commandFramingRules() {
        Toy toy = Toy.offer("SYPLAY-BLE");
        start("C3D4E5");
        assertTrue(Host.await(() -> SiYuPlayApplication.bleDevice != null));
        send("SendCustomizeData", 5);
        // A single int v is framed as AA 0B 00 00 v.
        assertTrue(Host.await(() -> "AA 0B 00 00 05".equals(toy.lastCommand())));
        assertTrue(SiYuPlayApplication.nowSelectDevice.isSelect());
        send("SendClassicData", "20,0,0");
        // 20 becomes 0x14, and with b = 0 the card is shown idle.
        assertTrue(Host.await(() -> "AA 0B 14 00 00".equals(toy.lastCommand())));
        assertFalse(SiYuPlayApplication.nowSelectDevice.isSelect());
        send("SendCustomizeData", 7);
        // A value of 0 sends nothing, so 07 stays the last frame after the settle.
        send("SendCustomizeData", 0);
        Host.settle(300);
        assertEquals("AA 0B 00 00 07", toy.lastCommand());
        assertFalse(SiYuPlayApplication.nowSelectDevice.isSelect());
        toPage(1);
        // On the 2.4g product the frame is advertised instead of written over the BLE link.
        send("SendClassicData", "2,4,6");
        ShadowBluetoothLeAdvertiser advertiser = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser());
        assertTrue(Host.await(() -> "AA 0B 02 04 06".equals(Toy.lastAdvertised())));
        // The advertisement stops on its own within the await.
        assertTrue(Host.await(() -> advertiser.getAdvertisementRequestCount() == 0));
        // The BLE toy received nothing new.
        assertEquals("AA 0B 00 00 07", toy.lastCommand());
    }

    private void start(String... moreCodes) {
        // User 10001 already has one bound device, so the list should hold 1 + moreCodes.length
        // cards.
        BackendServer.start().user("10001").bound.addAll(List.of(moreCodes));
        main = Robolectric.buildActivity(MainActivity.class).setup();
        activity = main.get();
        for (Fragment tab : activity.getSupportFragmentManager().getFragments()) {
            if (tab instanceof PlayPage_SiYuPlay) page = tab.getView();
        }
        assertTrue(Host.await(() -> pager().getAdapter().getItemCount() == 1 + moreCodes.length));
        assertTrue(Host.await(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof UpdateAppDialog)));
    }

    /** The shown dialog with this text: the version check's update dialog may come before or after it. */
    private static Dialog shown(String text) {
        Dialog[] found = {null};
        assertTrue(Host.await(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                // Dismissed dialogs stay in the shown list, so isShowing filters them out; the
                // last match wins.
                if (d.isShowing() && Host.texts(d.getWindow().getDecorView()).contains(text)) found[0] = d;
            }
            return found[0] != null;
        }));
        return found[0];
    }

    private RecyclerView pager() {
        return page.findViewById(R.id.device_list);
    }

    private void toPage(int index) {
        // The settle gives the scroll time to finish and the page time to select the new card.
        pager().smoothScrollToPosition(index);
        Host.settle(1000);
    }

    private void assertArrows(int left, int right) {
        assertEquals(left, page.findViewById(R.id.left_arrow).getVisibility());
        assertEquals(right, page.findViewById(R.id.right_arrow).getVisibility());
    }

    private Dialog askRemove() {
        // A long press on the first card opens the action sheet; item 0 is the remove action,
        // which opens the confirm dialog that is returned.
        pager().getChildAt(0).performLongClick();
        ListView items = Host.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        items.performItemClick(null, 0, 0);
        return ShadowDialog.getLatestDialog();
    }

    private static void send(String action, Object value) {
        Intent intent = new Intent(action);
        // Integers go in as an int extra and other values as a String extra, under the same key.
        if (value instanceof Integer) intent.putExtra("DeviceBluData", (int) value);
        else intent.putExtra("DeviceBluData", (String) value);
        SiYuPlayApplication.localBroadcastManager.sendBroadcast(intent);
    }

    private static boolean waitLong(BooleanSupplier condition) {
        // A second await runs only if the first one timed out, doubling the wait.
        return Host.await(condition) || Host.await(condition);
    }
}
