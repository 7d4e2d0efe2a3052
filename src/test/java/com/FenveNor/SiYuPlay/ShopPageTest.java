/*
 * Checks MainActivity's shop button for three product setups. A mini-program product shows the wx
 * error tip and stays on the play page. An http product opens ShopPage_SiYuPlay's WebView. A
 * product with an empty advertisement_url hides the shop tab. Each test prepares the backend or
 * toy first, then start opens MainActivity.
 */
package com.FenveNor.SiYuPlay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.FenveNor.SiYuPlay.PlayModule.PlayPage_SiYuPlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import siyuplay.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ShopPageTest {
    private static final String SHOP = "https://media.player-app.example:4403/shop.html";

    /**
     * Waits for SiYuPlayApplication.nowSelectDevice before settling, so the shop button acts on a
     * selected device.
     */
    private MainActivity start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Host.await(() -> SiYuPlayApplication.nowSelectDevice != null));
        Host.settle(300);
        return a;
    }

    /**
     * Returns the first visible fragment, or null when none is visible.
     */
    private static Fragment shown(MainActivity a) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (f.isVisible()) return f;
        return null;
    }

    /** Job 6: a mini-program product asks WeChat; without WeChat it shows the tip and stays. */
    @Test
    public void miniProgramProductShowsWxTip() {
        // Starts the backend with C3D4E5 in user 10001's first bound slot and only turns Bluetooth
        // on, rather than offering a toy.
        BackendServer.start().user("10001").bound.set(0, "C3D4E5");
        Toy.bluetoothOn();
        MainActivity a = start();
        a.findViewById(R.id.shop).performClick();
        Host.settle(100);
        assertEquals(a.getString(R.string.wx_error_tip), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(a) instanceof PlayPage_SiYuPlay);
    }

    /** Job 6: an http product opens ShopPage's WebView; scrolling hides/shows the bar; Back goes back. */
    @Test
    public void httpProductShowsShopPage() {
        Toy.offer("SYPLAY-BLE");
        MainActivity a = start();
        a.findViewById(R.id.shop).performClick();
        Host.settle(100);
        assertTrue(shown(a) instanceof ShopPage_SiYuPlay);
        WebView web = a.findViewById(R.id.webview1);
        assertEquals(SHOP, shadowOf(web).getLastLoadedUrl());
        View bar = a.findViewById(R.id.menu);
        // Scrolling down to 400 hides the bottom menu, and scrolling back up to 100 shows it
        // again.
        web.scrollTo(0, 400);
        Host.settle(100);
        assertEquals(View.GONE, bar.getVisibility());
        web.scrollTo(0, 100);
        Host.settle(100);
        assertEquals(View.VISIBLE, bar.getVisibility());
        String next = "https://media.player-app.example:4403/download.html";
        // History entries are pushed by hand around the link override, so the WebView holds the
        // shop page and then the overridden load, and Back can return to SHOP.
        shadowOf(web).pushEntryToHistory(SHOP);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, next));
        shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Host.settle(100);
        assertEquals(SHOP, web.getUrl());
    }

    /** Job 6: a product without advertisement_url hides the shop tab. */
    @Test
    public void emptyAdUrlHidesShopTab() {
        // Blanks advertisement_url in the seeded ble_toy product before the app reads it.
        BackendServer.start().seed().getAsJsonObject("products").getAsJsonObject("ble_toy").addProperty("advertisement_url", "");
        Toy.offer("SYPLAY-BLE");
        MainActivity a = start();
        assertFalse(a.findViewById(R.id.shopView).isShown());
    }
}
