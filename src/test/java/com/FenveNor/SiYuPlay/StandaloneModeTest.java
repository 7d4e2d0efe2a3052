/*
 * Checks standalone mode with only Bluetooth switched on. MainActivity must offer one device and
 * two modes, and opening a mode must start AllFunctions. The add-device button must be hidden.
 * Each device, social and mine button must answer with the standalone tip toast and start no
 * screen.
 */
package com.FenveNor.SiYuPlay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.FenveNor.SiYuPlay.PlayModule.AllFunctions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = SiYuPlayApplication.class)
public class StandaloneModeTest {
    private MainActivity a;

    /**
     * Clicks the view, or long-presses the first child when longPress is set. It then requires
     * exactly one new toast, carrying the standalone tip.
     */
    private void tip(int id, boolean longPress) {
        int shown = ShadowToast.shownToastCount();
        View v = a.findViewById(id);
        if (longPress) ((ViewGroup) v).getChildAt(0).performLongClick();
        else v.performClick();
        Host.settle(100);
        assertEquals(shown + 1, ShadowToast.shownToastCount());
        assertEquals(a.getString(R.string.standalone_tip), ShadowToast.getTextOfLatestToast());
    }

    /** Job 2: Standalone mode. */
    @Test
    public void standaloneDeviceAndServerButtonsTip() {
        Toy.bluetoothOn();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle(500);
        assertTrue(SiYuPlayApplication.isStandaloneMode);
        assertEquals(1, ((RecyclerView) a.findViewById(R.id.device_list)).getAdapter().getItemCount());
        View modes = a.findViewById(R.id.model_list);
        assertEquals(Arrays.asList(a.getString(R.string.shake_pattern), a.getString(R.string.voice_pattern)), Host.texts(modes));
        ((ViewGroup) modes).getChildAt(1).performClick();
        assertEquals(AllFunctions.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Clicking the second mode sets nowSelectMode to 1.
        assertEquals(1, SiYuPlayApplication.nowSelectMode);
        while (shadowOf(a).getNextStartedActivity() != null) ;
        // The loop above drains any remaining started activities, so the final assertNull checks
        // only what the tip buttons start.
        assertFalse(a.findViewById(R.id.add_device).isShown());
        tip(R.id.device_list, true);
        tip(R.id.chat, false);
        tip(R.id.addFriends, false);
        tip(R.id.toAllFriends, false);
        // The three mine_function buttons sit on the mine tab, so that tab is opened first.
        a.findViewById(R.id.mine).performClick();
        Host.settle(100);
        tip(R.id.mine_function1, false);
        tip(R.id.mine_function2, false);
        tip(R.id.mine_function3, false);
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
