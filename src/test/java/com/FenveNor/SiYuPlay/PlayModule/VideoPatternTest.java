/*
 * Tests the video link. Play mode 2's video tab asks for the microphone and then opens VideoWeb,
 * and rhythm values from the tab's visualizer reach both the toy and VideoWeb's chart. Two
 * local-broadcast receivers, registered before each test, collect relayed toy gears and rhythm
 * values. The first test reaches the tab's private rhyming object and its visualizer by reflection
 * and feeds it through the RhythmTest.DeviceVisualizer shadow. The second test drives VideoWeb
 * directly with rhythm broadcasts, WebView client callbacks and key events.
 */
package com.FenveNor.SiYuPlay.PlayModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.FenveNor.SiYuPlay.Host;
import com.FenveNor.SiYuPlay.R;
import com.FenveNor.SiYuPlay.SiYuPlayApplication;
import com.FenveNor.SiYuPlay.ToolView.PreferenceUtil;
import com.FenveNor.SiYuPlay.Toy;
import com.example.modulerhymingvoice.RhythmTest;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp", shadows = RhythmTest.DeviceVisualizer.class)
public class VideoPatternTest {
    /**
     * relayed holds DeviceBluData values sent toward the toy, and rhythms holds FrequencyValue
     * values; both start empty in each test instance.
     */
    private final List<Integer> relayed = new ArrayList<>(), rhythms = new ArrayList<>();

    @Before
    public void reset() {
        receive("SendCustomizeData", "DeviceBluData", relayed);
        receive("MusicFrequencyValue", "FrequencyValue", rhythms);
    }

    /** Job 19: after the microphone grant the video tab links rhythm to VideoWeb, the toy and chart; closing stops and ends it; leaving the page releases the Visualizer. */
    @Test
    public void videoTabLinksRhythmToToy() {
        Toy toy = Toy.offer("SYPLAY-BLE");
        ActivityController<AllFunctions> page = toy.openMode(2);
        Fragment tab = null;
        // Keeps the VideoPattern fragment so its rhyming field can still be read after VideoWeb
        // starts.
        for (Fragment f : page.get().getSupportFragmentManager().getFragments()) if (f instanceof VideoPattern) tab = f;
        page.get().findViewById(R.id.videoSelectBtn1).performClick();
        // The first click only requests RECORD_AUDIO; the link flag stays false until the grant
        // arrives.
        ShadowActivity.PermissionsRequest ask = shadowOf(page.get()).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.RECORD_AUDIO), List.of(ask.requestedPermissions));
        // The permission request is itself the first started activity, so taking it here leaves
        // VideoWeb's intent as the next one.
        assertTrue(shadowOf(page.get()).getNextStartedActivity().getAction().endsWith("REQUEST_PERMISSIONS"));
        assertFalse(PreferenceUtil.getBoolean("IsToLinkVideo", false));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Delivering the grant sets IsToLinkVideo and starts VideoWeb.
        page.get().onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(PreferenceUtil.getBoolean("IsToLinkVideo", false));
        Intent intent = shadowOf(page.get()).getNextStartedActivity();
        assertEquals(VideoWeb.class.getName(), intent.getComponent().getClassName());
        // The page is paused and stopped before VideoWeb is built, the same order Android uses
        // when one activity covers another.
        page.pause().stop();
        ActivityController<VideoWeb> web = Robolectric.buildActivity(VideoWeb.class, intent).setup();
        Object rhyming = ReflectionHelpers.getField(tab, "rhyming");
        // The visualizer appears only after VideoWeb is up, so the test waits for it before
        // feeding.
        assertTrue(Host.await(() -> ReflectionHelpers.getField(rhyming, "visualizer") != null));
        // Seven feeds of 20 must give gear 6 on the toy and a single chart point at x 0.
        for (int i = 0; i < 7; i++) RhythmTest.feed(ReflectionHelpers.getField(rhyming, "visualizer"), 20);
        assertTrue(Host.await(() -> "AA 0B 00 00 06".equals(toy.lastCommand())));
        assertEquals("[(0.0,6.0)]", chart(web.get()));
        // Back finishes VideoWeb. The pause, restart-and-resume, then stop-and-destroy calls below
        // replay the return to the page.
        web.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(web.get().isFinishing());
        web.pause();
        page.restart().resume();
        web.stop().destroy();
        // Closing sends stop and clears IsToLinkVideo.
        assertTrue(Host.await(() -> "AA 0B 14 00 00".equals(toy.lastCommand())));
        assertFalse(PreferenceUtil.getBoolean("IsToLinkVideo", true));
        // A feed after closing adds nothing: rhythms still holds only the 6 seen earlier, and the
        // toy still shows stop.
        RhythmTest.feed(ReflectionHelpers.getField(rhyming, "visualizer"), 20);
        assertEquals(List.of(6), rhythms);
        assertEquals("AA 0B 14 00 00", toy.lastCommand());
        // watchRelease returns a flag that is set when the visualizer is released; destroying the
        // page must set it.
        boolean[] released = RhythmTest.watchRelease(ReflectionHelpers.getField(rhyming, "visualizer"));
        page.pause().stop().destroy();
        assertTrue(released[0]);
    }

    /** Job 19: typed URL (empty refused), relay gated by loading and curve, switch link, fullscreen video, dialer only for tel:, last URL kept. */
    @Test
    public void videoWebRules() {
        VideoWeb web = Robolectric.buildActivity(VideoWeb.class).setup().get();
        WebView page = web.findViewById(R.id.webview1);
        // Searching with an empty field shows a toast and loads nothing.
        web.searchBtnTap(null);
        assertEquals("Please enter a web address", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(page).getLastLoadedUrl());
        String url = "https://media.player-app.example:4403/shop.html";
        ((EditText) web.findViewById(R.id.search_id)).setText(url);
        web.searchBtnTap(null);
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        assertEquals(View.GONE, web.findViewById(R.id.video_link_layout).getVisibility());
        assertEquals(View.VISIBLE, web.findViewById(R.id.web_layout).getVisibility());
        // Each rhythm call broadcasts one value. 9 arrives while loading is at 40 and 7 while the
        // curve is hidden, so neither is relayed nor charted. That leaves 2, 5 and 3, at x 0, 1
        // and 2.
        rhythm(2);
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 40);
        rhythm(9);
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        rhythm(5);
        web.curveBtnTap(null);
        assertEquals(View.GONE, web.findViewById(R.id.lineChart).getVisibility());
        rhythm(7);
        web.curveBtnTap(null);
        rhythm(3);
        assertEquals(List.of(2, 5, 3), relayed);
        assertEquals("[(0.0,2.0), (1.0,5.0), (2.0,3.0)]", chart(web));
        ViewGroup decor = (ViewGroup) web.getWindow().getDecorView();
        // A custom view such as fullscreen video adds one child to the decor view; Back must
        // remove it and call the hide callback instead of finishing.
        int layers = decor.getChildCount();
        boolean[] hidden = {false};
        shadowOf(page).getWebChromeClient().onShowCustomView(new View(web), () -> hidden[0] = true);
        assertEquals(layers + 1, decor.getChildCount());
        web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(hidden[0] && decor.getChildCount() == layers && !web.isFinishing());
        // Switching back to the link input loads about:blank into the WebView.
        web.switchLinkTap(null);
        assertEquals("about:blank", shadowOf(page).getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.findViewById(R.id.video_link_layout).getVisibility());
        String link = url + "?contact=tel:123";
        // A URL that only contains tel: in its query is loaded in the WebView and reported as
        // handled; only the bare tel: URL opens the dialer.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link));
        assertEquals(link, shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "tel:123");
        assertEquals(Intent.ACTION_DIAL, shadowOf(web).getNextStartedActivity().getAction());
        // A fresh VideoWeb prefills the last URL that was searched.
        VideoWeb again = Robolectric.buildActivity(VideoWeb.class).setup().get();
        assertEquals(url, ((EditText) again.findViewById(R.id.search_id)).getText().toString());
    }

    /**
     * Registers a local receiver that, for each action broadcast, appends the int extra named
     * extra to into, using 0 when it is absent.
     */
    private void receive(String action, String extra, List<Integer> into) {
        SiYuPlayApplication.localBroadcastManager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                into.add(intent.getIntExtra(extra, 0));
            }
        }, new IntentFilter(action));
    }

    /**
     * Broadcasts one FrequencyValue and settles briefly, so VideoWeb can relay and chart it before
     * the next call.
     */
    private void rhythm(int value) {
        SiYuPlayApplication.localBroadcastManager.sendBroadcast(new Intent("MusicFrequencyValue").putExtra("FrequencyValue", value));
        Host.settle(20);
    }

    /**
     * Formats each entry of the chart's first data set as (x,y) from float values, so x 0 prints
     * as 0.0.
     */
    private String chart(VideoWeb web) {
        List<String> out = new ArrayList<>();
        for (Entry e : ((LineChart) web.findViewById(R.id.lineChart)).getData().getDataSets().get(0).getValues()) {
            out.add("(" + e.getX() + "," + e.getY() + ")");
        }
        return out.toString();
    }
}
