/*
 * Tests remote play. A friend's profile opens QuickControl, whose classic, shake and draw tabs
 * send commands to that friend as IM custom messages, and a message from a friend drives this
 * phone's toy. A listener registered while 10002 is logged in captures the sent messages, and read
 * turns each into a "mode data" string. A shadow accelerometer lets the shake tab receive a sensor
 * event. remoteControl clears earlier started activities, then taps the profile's Remote control
 * row.
 */
package com.FenveNor.SiYuPlay.MutualModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.FenveNor.SiYuPlay.Host;
import com.FenveNor.SiYuPlay.MainActivity;
import com.FenveNor.SiYuPlay.R;
import com.FenveNor.SiYuPlay.SiYuPlayApplication;
import com.FenveNor.SiYuPlay.Toy;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMSimpleMsgListener;
import com.tencent.imsdk.v2.V2TIMUserInfo;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QuickControlTest {
    private static final V2TIMManager IM = V2TIMManager.getInstance();

    /** Job 27: the friend's profile opens QuickControl with this phone's product; its classic, shake and remote draw tabs send each command to the friend as an IM signal. */
    @Test
    public void tabsSendCommandsToFriend() {
        List<String> got = new ArrayList<>();
        IM.login("10002", "friend-token-10002", null);
        IM.addSimpleMsgListener(new V2TIMSimpleMsgListener() {
            @Override
            public void onRecvC2CCustomMessage(String msgID, V2TIMUserInfo sender, byte[] data) {
                String signal = read(data);
                // Each SendCustomizeData value is kept only once, while every other signal is kept
                // in order, so repeats cannot upset the exact list compare at the end.
                if (!signal.startsWith("SendCustomizeData") || !got.contains(signal)) got.add(signal);
            }
        });
        IM.login("10001", "demo-token-10001", null);
        // Offering a toy lets a device become selected, which the await after opening the profile
        // waits for.
        Toy.offer("SYPLAY-BLE");
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Without this registered sensor the shake tab would have no accelerometer to receive
        // events from.
        shadowOf(sensors).addSensor(accelerometer);

        UserProfile profile = UserProfileTest.open();
        assertTrue(Host.await(() -> SiYuPlayApplication.nowSelectDevice != null));
        Intent intent = remoteControl(profile);
        assertEquals(QuickControl.class.getName(), intent.getComponent().getClassName());
        QuickControl page = Robolectric.buildActivity(QuickControl.class, intent).setup().get();
        Host.settle(200);
        RecyclerView classic = page.findViewById(R.id.device_list);
        // Two taps on the same classic item at position 1: the first sends 2,1,5 and the second
        // 2,0,0, as the expected list shows.
        classic.findViewHolderForAdapterPosition(1).itemView.performClick();
        Host.settle(100);
        classic.findViewHolderForAdapterPosition(1).itemView.performClick();
        ViewPager pager = page.findViewById(R.id.view_pager);
        // Leaving the classic tab sends 20,0,0 before the shake value.
        pager.setCurrentItem(1);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{0, 17.8f, 0}).build());
        assertTrue(Host.await(() -> got.contains("SendCustomizeData 7")));
        pager.setCurrentItem(2);
        // The draw tab takes its level from a DelimitValue local broadcast. NowGear 3 must be sent
        // as SendCustomizeData 3, after the 20,0,0 sent on leaving the shake tab.
        SiYuPlayApplication.localBroadcastManager.sendBroadcast(new Intent("DelimitValue").putExtra("NowGear", 3));
        Host.settle(100);
        assertEquals(List.of("SendClassicData 2,1,5", "SendClassicData 2,0,0", "SendClassicData 20,0,0",
                "SendCustomizeData 7", "SendClassicData 20,0,0", "SendCustomizeData 3"), got);
    }

    /** Job 27: with no device selected on this phone the profile's row toasts the empty tip and opens nothing. */
    @Test
    public void remoteControlNeedsSelectedDevice() {
        UserProfile profile = UserProfileTest.open();
        // With no device selected nothing is started, so remoteControl returns null.
        assertNull(remoteControl(profile));
        assertEquals(profile.getString(R.string.device_empty_tip), ShadowToast.getTextOfLatestToast());
    }

    /** Taps the profile's "Remote control" row; the Activity it started, or null. */
    private static Intent remoteControl(UserProfile profile) {
        while (shadowOf(profile).getNextStartedActivity() != null) ;   // what the play page started before
        ArrayList<View> rows = new ArrayList<>();
        profile.getWindow().getDecorView().findViewsWithText(rows, "Remote control", View.FIND_VIEWS_WITH_TEXT);
        ((View) rows.get(0).getParent()).performClick();
        return shadowOf(profile).getNextStartedActivity();
    }

    /** Job 27: a signal received from a friend drives this phone's toy. */
    @Test
    public void friendSignalDrivesToy() {
        Toy toy = Toy.offer("SYPLAY-BLE");
        Robolectric.buildActivity(MainActivity.class).setup();
        // Waits until the app has a BLE device for the offered toy before any signal is sent.
        assertTrue(Host.await(() -> SiYuPlayApplication.bleDevice != null));
        fromFriend("{\"userid\":\"10002\",\"data\":\"2,1,5\",\"mode\":\"SendClassicData\"}");
        // The toy's last command is compared as a hex string; the data fields 2,1,5 and 7 each
        // give their own command.
        assertTrue(Host.await(() -> "AA 0B 02 01 05".equals(toy.lastCommand())));
        fromFriend("{\"userid\":\"10002\",\"data\":\"7\",\"mode\":\"SendCustomizeData\"}");
        assertTrue(Host.await(() -> "AA 0B 00 00 07".equals(toy.lastCommand())));
    }

    private static void fromFriend(String json) {
        IM.login("10002", "friend-token-10002", null);
        IM.sendC2CCustomMessage(json.getBytes(StandardCharsets.UTF_8), "10001", null);
        IM.login("10001", "demo-token-10001", null);
    }

    private static String read(byte[] data) {
        try {
            JSONObject signal = new JSONObject(new String(data, StandardCharsets.UTF_8));
            // Every captured signal must carry 10001 as its userid. A JSON error fails the test
            // through the AssertionError below.
            assertEquals("10001", signal.getString("userid"));
            return signal.getString("mode") + " " + signal.getString("data");
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }
}
