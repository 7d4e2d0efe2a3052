/*
 * Drives the AllFunctions page through a fake BLE toy offered as "SYPLAY-BLE" and checks which
 * tabs and switch buttons appear and which command frame each tap sends. Each test first calls
 * open(), which fills the toy and page fields that tap() and alarm() then use. Both helpers click
 * a view and compare the toy's last received frame with an expected hex string. The second test
 * edits the seeded product_function flags on the backend before open(), so the page loads the
 * changed flags.
 */
package com.FenveNor.SiYuPlay.PlayModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.FenveNor.SiYuPlay.Host;
import com.FenveNor.SiYuPlay.R;
import com.FenveNor.SiYuPlay.ToolView.PreferenceUtil;
import com.FenveNor.SiYuPlay.Toy;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import siyuplay.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class AllFunctionsTest {
    /**
     * Both fields are set by open(), so each test must call it before tap() or alarm().
     */
    private Toy toy;
    private AllFunctions page;

    /** Job 12: a mode button opens AllFunctions on its tab, tabs follow product_function, switches and the alarm send. */
    @Test
    public void modeButtonOpensTabAndSwitchesSend() {
        Intent intent = open(3);
        assertEquals(AllFunctions.class.getName(), intent.getComponent().getClassName());
        ViewPager pager = page.findViewById(R.id.vp);
        // Mode 3 is the fourth entry of the full list, Music rhythm, so the pager starts on that
        // tab.
        assertEquals(3, pager.getCurrentItem());
        assertEquals(List.of("AI chat", "Classic", "Video sync", "Music rhythm", "Voice command", "Shake", "Swipe",
                "Sound control"), titles(pager));
        // Each switch sends its own second byte, with 01 when a tap turns it on and 00 when the
        // next tap turns it off; the electricity button is tapped only once here.
        tap(R.id.heating_icon, "AA 0C 01 00 00");
        tap(R.id.heating_icon, "AA 0C 00 00 00");
        tap(R.id.voice_icon, "AA 0D 01 00 00");
        tap(R.id.voice_icon, "AA 0D 00 00 00");
        tap(R.id.electricity_icon, "AA 1B 01 00 00");
        tap(R.id.crit_icon, "AA 0F 01 00 00");
        tap(R.id.crit_icon, "AA 0F 00 00 00");
        // The last two bytes carry 13*60+45 = 825 = 0x0339 minutes; the padding cases in the next
        // test fit the same rule.
        alarm(13, 45, "AA 10 01 03 39");
        // The alarm state is saved under the code of the device bound by default, A1B2C3, and the
        // defaults passed (false here, true below) make each check fail if nothing was written.
        assertTrue(PreferenceUtil.getBoolean("A1B2C3", false));
        // Tapping the clock again while the alarm is set sends the off frame and clears the saved
        // flag.
        tap(R.id.clock_icon, "AA 10 00 00 00");
        assertFalse(PreferenceUtil.getBoolean("A1B2C3", true));
    }

    /** Job 12 rules: tabs and switches follow the flags (a missing flag is off; button index = tab index), 4 s crit resets, alarm byte padding. */
    @Test
    public void flagsCrit4sAndAlarmPadding() {
        // Edits to this seed object change what the page loads in open(), so they must come before
        // it.
        JsonObject flags = BackendServer.start().seed().getAsJsonObject("products").getAsJsonObject("ble_toy")
                .getAsJsonObject("product_function");
        for (String off : new String[]{"video_mode", "voice_control_mode", "draw_a_stroke", "critical_strike", "discharge"}) {
            flags.addProperty(off, false);
        }
        // Removed flags count as off, just like the ones set to false above.
        flags.remove("ai_mode");
        flags.remove("heat");
        // critical_strike is false, but this flag keeps the crit button and makes it reset itself
        // after 4 s.
        flags.addProperty("critical_strike_4s", true);
        // Mode 2 is a position in the filtered list, so the pager lands on Shake rather than on
        // the hidden Video sync.
        open(2);
        ViewPager pager = page.findViewById(R.id.vp);
        assertEquals(List.of("Classic", "Music rhythm", "Shake", "Sound control"), titles(pager));
        assertEquals(2, pager.getCurrentItem());
        assertEquals(View.GONE, page.findViewById(R.id.heating_icon).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.electricity_icon).getVisibility());
        tap(R.id.crit_icon, "AA 0F 01 00 00");
        ImageButton crit = page.findViewById(R.id.crit_icon);
        // The icon counts as reset once it is drawn from crit_icon_n again; up to five await
        // rounds give the 4 s timer room to fire.
        BooleanSupplier reset = () -> shadowOf(crit.getDrawable()).getCreatedFromResId() == R.mipmap.crit_icon_n;
        for (int i = 0; i < 5 && !reset.getAsBoolean(); i++) Host.await(reset);
        assertTrue(reset.getAsBoolean());
        // 0:09 is 9 minutes, padded to 00 09; below, 2:00 is 120 = 0x78, sent as 00 78.
        alarm(0, 9, "AA 10 01 00 09");
        tap(R.id.clock_icon, "AA 10 00 00 00");
        alarm(2, 0, "AA 10 01 00 78");
        // After the 4 s reset, a second tap sends the on frame again rather than an off frame.
        tap(R.id.crit_icon, "AA 0F 01 00 00");
    }

    private Intent open(int mode) {
        toy = Toy.offer("SYPLAY-BLE");
        page = toy.openMode(mode).get();
        return page.getIntent();
    }

    private List<String> titles(ViewPager pager) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) out.add(pager.getAdapter().getPageTitle(i).toString());
        return out;
    }

    private void tap(int id, String command) {
        page.findViewById(id).performClick();
        // Waits for the frame first and then asserts, so a timeout reports the frame actually
        // received.
        Host.await(() -> command.equals(toy.lastCommand()));
        assertEquals(command, toy.lastCommand());
    }

    private void alarm(int hour, int minute, String command) {
        page.findViewById(R.id.clock_icon).performClick();
        // Gives the click time to show the picker fragment, which is then found by its "all" tag.
        Host.settle(100);
        TimePickerDialog picker = (TimePickerDialog) ((DialogFragment) page.getSupportFragmentManager()
                .findFragmentByTag("all")).getDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle(100);
        // There is no await here, so the settle alone must let the frame reach the toy.
        assertEquals(command, toy.lastCommand());
    }
}
