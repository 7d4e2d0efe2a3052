/*
 * Checks the Classic tab (mode 1), whose RecyclerView lists button groups under headers; each
 * press or slider release sends an AA 0B frame to the fake toy. open() keeps the list from the
 * ClassicPattern fragment. press() and slide() act on a row by adapter position, and expect()
 * checks the resulting frame. on() decides whether a row is shown as selected.
 */
package com.FenveNor.SiYuPlay.PlayModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.FenveNor.SiYuPlay.Host;
import com.FenveNor.SiYuPlay.R;
import com.FenveNor.SiYuPlay.SiYuPlayApplication;
import com.FenveNor.SiYuPlay.Toy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class ClassicPatternTest {
    private Toy toy;
    private AllFunctions page;
    private RecyclerView list;

    /** Job 13: a press sends on_signal,strength, a switch group's second press shut_signal,0, the slider its value, leaving stop. */
    @Test
    public void pressSliderSwitchOffAndLeave() {
        open();
        // Position 1 is the first button under the first header, and its press sends strength 05.
        press(1, "AA 0B 02 01 05");
        // The slider value goes out as the last byte: 40 is 0x28.
        slide(1, 40, "AA 0B 02 01 28");
        // The second press in a switch group turns the button off with 00 00.
        press(1, "AA 0B 02 00 00");
        assertFalse(on(1));
        ((ViewPager) page.findViewById(R.id.vp)).setCurrentItem(0);
        expect("AA 0B 14 00 00");
    }

    /** Job 13 rules: headers by language, one selection per group, a non-switch group keeps its button, a press resumes the kept strength. */
    @Test
    public void groupsAndSelection() {
        SiYuPlayApplication.nowLanguage = "Chinese";
        open();
        // Group headers follow the language while button names stay as stored; positions 0 and 3
        // are headers, and 1, 2, 4 and 5 are buttons.
        assertEquals(List.of("震动", "Pulse", "Wave", "节奏", "Soft", "Strong"), Host.texts(list));
        press(1, "AA 0B 02 01 05");
        // Wave takes the selection from Pulse in the same group.
        press(2, "AA 0B 02 02 05");
        assertFalse(on(1));
        // Selecting in the second group leaves the first group's choice alone.
        press(4, "AA 0B 03 01 03");
        assertTrue(on(2) && on(4));
        // This group is not a switch group, so a second press resends the frame and the button
        // stays on.
        press(4, "AA 0B 03 01 03");
        assertTrue(on(4));
        press(5, "AA 0B 03 02 03");
        assertFalse(on(4));
        press(1, "AA 0B 02 01 05");
        // 60 is 0x3C.
        slide(1, 60, "AA 0B 02 01 3C");
        press(2, "AA 0B 02 02 05");
        // Pulse resumes at the 60 kept from its slider, not at its default 05.
        press(1, "AA 0B 02 01 3C");
    }

    /** Job 13 rules: a holder reused from a selected plain network button shows a local-picture button's name and idle colour. */
    @Test
    public void reusedHolderShowsLocalButton() {
        open();
        press(2, "AA 0B 02 02 05");
        ClassicAdapter adapter = (ClassicAdapter) list.getAdapter();
        // A holder bound to the selected Wave and then rebound to Soft must drop Wave's name and
        // selected colour.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, ClassicAdapter.CHILD_ITEM_TYPE);
        adapter.bindViewHolder(holder, 2);
        adapter.bindViewHolder(holder, 4);
        assertEquals(List.of("Soft"), Host.texts(holder.itemView));
        assertEquals(page.getColor(R.color.BgColor3), ((ColorDrawable) holder.itemView.findViewById(R.id.cellView).getBackground()).getColor());
    }

    private void open() {
        toy = Toy.offer("SYPLAY-BLE");
        page = toy.openMode(1).get();
        for (Fragment f : page.getSupportFragmentManager().getFragments()) {
            if (f instanceof ClassicPattern) list = f.getView().findViewById(R.id.device_list);
        }
    }

    private View item(int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private boolean on(int position) {
        int theme = page.getColor(R.color.kThemeColor);
        // A row counts as selected if either its cell background or its name text uses the theme
        // colour.
        return ((ColorDrawable) item(position).findViewById(R.id.cellView).getBackground()).getColor() == theme
                || ((TextView) item(position).findViewById(R.id.device_name)).getCurrentTextColor() == theme;
    }

    private void press(int position, String command) {
        item(position).performClick();
        expect(command);
    }

    private void slide(int position, int value, String command) {
        SeekBar slider = item(position).findViewById(R.id.classicSlider);
        slider.setProgress(value);
        // The frame is triggered by calling the stop-tracking callback directly, as a finished
        // drag would.
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        expect(command);
    }

    private void expect(String command) {
        Host.await(() -> command.equals(toy.lastCommand()));
        // The extra settle lets any later frame arrive, so the assert checks the frame that stays
        // last.
        Host.settle(100);
        assertEquals(command, toy.lastCommand());
    }
}
