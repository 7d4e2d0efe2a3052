/*
 * Checks that AllFunctions, opened through the toy helper in mode 0, shows the AI chat page first
 * as a visible AIChatPattern fragment. It also checks that moving the pager to page 1 sends the
 * stop command 20,0,0 to the toy. The test runs under a 360x1400 dp screen qualifier.
 */
package com.FenveNor.SiYuPlay.PlayModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.FenveNor.SiYuPlay.Host;
import com.FenveNor.SiYuPlay.R;
import com.FenveNor.SiYuPlay.Toy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class AIChatPatternTest {
    /** Job 20: the AI button opens the AI tab showing its screen; leaving the tab sends stop 20,0,0 to the toy. */
    @Test
    public void aiTabShowsAndStopsOnLeave() {
        Toy toy = Toy.offer("SYPLAY-BLE");
        AllFunctions page = toy.openMode(0).get();
        ViewPager pager = page.findViewById(R.id.vp);
        assertEquals(0, pager.getCurrentItem());
        assertEquals("AI chat", pager.getAdapter().getPageTitle(0));
        Fragment ai = page.getSupportFragmentManager().getFragments().get(0);
        assertTrue(ai instanceof AIChatPattern && ai.isVisible() && Host.texts(ai.getView()).contains("AI chat"));
        // The stop command must not already be the last one, so the later match can only come from
        // the page change.
        assertNotEquals("AA 0B 14 00 00", toy.lastCommand());
        pager.setCurrentItem(1);
        assertTrue(Host.await(() -> "AA 0B 14 00 00".equals(toy.lastCommand())));
    }
}
