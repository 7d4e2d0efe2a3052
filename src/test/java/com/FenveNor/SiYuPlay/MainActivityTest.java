package com.FenveNor.SiYuPlay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.FenveNor.SiYuPlay.CustomDialog.UpdateAppDialog;
import com.FenveNor.SiYuPlay.MineModule.MinePage_SiYuPlay;
import com.FenveNor.SiYuPlay.MutualModule.ChatAndFriends;
import com.FenveNor.SiYuPlay.PlayModule.PlayPage_SiYuPlay;
import com.tencent.imsdk.v2.V2TIMFriendAddApplication;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.qcloud.tuikit.tuichat.classicui.page.TUIC2CChatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import q.rorbin.badgeview.QBadgeView;
import siyuplay.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * 1.5 s of looper time lets the start-up requests (update check, badges, helpers) answer.
     */
    private MainActivity start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle(1500);
        return a;
    }

    private static Fragment shown(MainActivity a) {
        // Returns the first visible fragment, or null if none is visible.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (f.isVisible()) return f;
        return null;
    }

    private static void tap(MainActivity a, int id) {
        a.findViewById(id).performClick();
        // Gives the fragment switch and any loads it starts time to finish.
        Host.settle(300);
    }

    /** Job 1: Start. */
    @Test
    public void start_fourTabsPlayFirst() {
        MainActivity a = start();
        for (int id : new int[]{R.id.play, R.id.shop, R.id.chat, R.id.mine}) assertTrue(a.findViewById(id).isShown());
        assertTrue(shown(a) instanceof PlayPage_SiYuPlay);
        tap(a, R.id.chat);
        assertTrue(shown(a) instanceof ChatAndFriends);
        tap(a, R.id.mine);
        assertTrue(shown(a) instanceof MinePage_SiYuPlay);
        tap(a, R.id.shop);
        assertTrue(shown(a) instanceof ShopPage_SiYuPlay);
        tap(a, R.id.play);
        assertTrue(shown(a) instanceof PlayPage_SiYuPlay);
    }

    private static UpdateAppDialog update() {
        UpdateAppDialog found = null;
        // The last UpdateAppDialog shown wins. Shown dialogs pile up over several start() calls in
        // one test, which the assertSame check relies on.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof UpdateAppDialog) found = (UpdateAppDialog) d;
        return found;
    }

    /** Job 3: Update check. */
    @Test
    public void updateCheck_dialogOpensApkBale() {
        MainActivity a = start();
        UpdateAppDialog d = update();
        assertTrue(d.isShowing());
        assertEquals("V1.1.0", ((TextView) d.findViewById(R.id.title)).getText().toString());
        assertEquals("1. New classic modes\n2. Bug fixes", ((TextView) d.findViewById(R.id.message)).getText().toString());
        // A visible "no" button means the update can be skipped.
        assertTrue(d.findViewById(R.id.no).isShown());
        d.findViewById(R.id.yes).performClick();
        assertFalse(d.isShowing());
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://media.player-app.example:4403/download.html", web.getDataString());
    }

    private static void post(String path, String key, String value) throws IOException {
        // Sent as the demo user through the token header; execute() is synchronous, so the server
        // holds the record when this returns, and close() frees the response.
        new OkHttpClient().newCall(new Request.Builder()
                .url("https://app-server.example:4403/users/" + path + "/").addHeader("token", TestSiYuPlayApplication.TOKEN)
                .post(new FormBody.Builder().add(key, value).build()).build()).execute().close();
    }

    private static String feedbackWithReplies() throws IOException {
        post("feedback", "feedback_content", "Hi");
        // get(0) expects this feedback to be the first one on the server.
        String id = BackendServer.start().feedback().get(0).id;
        BackendServer.start().reply(id, "One");
        BackendServer.start().reply(id, "Two");
        return id;
    }

    /** User `from` asks to be the demo user's friend and sends it `messages` messages. */
    private static void imUnread(String from, int messages) {
        V2TIMManager im = V2TIMManager.getInstance();
        // The request and messages must be sent while logged in as the sender; logging back in as
        // 10001 with TOKEN makes the demo user current again.
        im.login(from, "friend-token-" + from, null);
        V2TIMManager.getFriendshipManager().addFriend(new V2TIMFriendAddApplication("10001"), null);
        for (int i = 0; i < messages; i++) im.sendC2CCustomMessage("hello".getBytes(), "10001", null);
        im.login("10001", TestSiYuPlayApplication.TOKEN, null);
        Host.settle(200);
    }

    /** Job 4: Unread badges (what waits at start, then what comes in). */
    @Test
    public void unreadBadges_chatAndMine() throws Exception {
        feedbackWithReplies();
        imUnread("10002", 3);
        MainActivity a = start();
        // 4 is the 3 messages plus the pending friend request from 10002.
        assertEquals("4", badge(a, R.id.chat));
        // 2 is the two unread replies to the feedback.
        assertEquals("2", badge(a, R.id.mine));
        imUnread("10003", 1);
        // 10003 adds one message and one request: 4 + 2 = 6.
        assertEquals("6", badge(a, R.id.chat));
        tap(a, R.id.mine);
        Host.settle(500);
        assertTrue(a.findViewById(R.id.read_state).isShown());
    }

    private static String badge(MainActivity a, int id) {
        ViewGroup box = (ViewGroup) a.findViewById(id).getParent();
        for (int i = 0; i < box.getChildCount(); i++) {
            View v = box.getChildAt(i);
            // The badge is a sibling of the tab view. Returns "" when it is hidden and null if the
            // tab has no badge view at all.
            if (v instanceof QBadgeView) return v.getVisibility() == View.VISIBLE ? v.getContentDescription().toString() : "";
        }
        return null;
    }

    /** Job 5: Customer service. */
    @Test
    public void customerService_floatingButtonOpensHelperChat() {
        MainActivity a = start();
        View button = a.findViewById(R.id.floatingView);
        assertTrue(button.isShown());
        button.performClick();
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(TUIC2CChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("service_001", chat.getStringExtra("chatId"));
        assertEquals("Customer Service", chat.getStringExtra("chatName"));
        tap(a, R.id.chat);
        assertFalse(button.isShown());
        tap(a, R.id.play);
        assertTrue(button.isShown());
    }

    private static void back(MainActivity a) {
        // A full press, down then up, as a device sends it.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Job 7: Exit (with a shop-page product selected, Back off the shop tab is the app's). */
    @Test
    public void exit_twoBacksWithinTwoSeconds() throws Exception {
        Toy.offer("SYPLAY-BLE");
        MainActivity a = start();
        // Waits until a device is selected before the first Back.
        assertTrue(Host.await(() -> SiYuPlayApplication.nowSelectDevice != null));
        int toasts = ShadowToast.shownToastCount();
        back(a);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(a.getString(R.string.exit_app), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        // 2.1 s of real time passes the 2 s window, so this Back shows the toast again instead of
        // exiting.
        Thread.sleep(2100);
        back(a);
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertFalse(a.isFinishing());
        // A second Back inside the window finishes the activity.
        back(a);
        assertTrue(a.isFinishing());
    }

    /** Jobs 3, 5: update rules (forced update, app store, same version, versions compared part by part) and no helpers. */
    @Test
    public void updateRulesAndHelperlessStart() {
        // Seed edits made before start() shape what the server answers during start-up.
        JsonObject seed = BackendServer.start().seed();
        // A forced update shows no "no" button.
        seed.getAsJsonObject("app").addProperty("strong_update", "Y");
        // With no helpers the floating button stays hidden.
        seed.add("helpers", new JsonArray());
        MainActivity a = start();
        assertFalse(a.findViewById(R.id.floatingView).isShown());
        UpdateAppDialog d = update();
        assertFalse(d.findViewById(R.id.no).isShown());
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("aptoide://package/" + a.getPackageName())).setPackage("cm.aptoide.pt");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "cm.aptoide.pt";
        info.activityInfo.name = "Store";
        // Making the store intent resolvable sends "yes" to that store package instead of the
        // download page.
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(store, info);
        d.findViewById(R.id.yes).performClick();
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals("cm.aptoide.pt", sent.getPackage());
        assertEquals(store.getData(), sent.getData());
        // 1.0.0 is the installed version, so no new dialog is shown and the latest one is still d.
        seed.getAsJsonObject("app").addProperty("version_number", "1.0.0");
        start();
        assertSame(d, update());
        // 1.9.0 against 1.10.0: as strings 1.9 would sort later, but part by part 10 > 9, so the
        // dialog must appear.
        shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName()).versionName = "1.9.0";
        seed.getAsJsonObject("app").addProperty("version_number", "1.10.0");
        start();
        assertEquals("V1.10.0", ((TextView) update().findViewById(R.id.title)).getText().toString());
    }

    /** Job 4: badges follow the counts down (friend accepted, conversation gone, reply read). */
    @Test
    public void badgesFallWithCounts() throws Exception {
        String id = feedbackWithReplies();
        MainActivity a = start();
        imUnread("10002", 1);
        tap(a, R.id.mine);
        Host.settle(500);
        assertTrue(a.findViewById(R.id.read_state).isShown());
        // Marks the replies read on the server directly.
        post("feedbackdetails", "feedback_id", id);
        // Accepting the request leaves only the one message unread, so the badge shows 1.
        V2TIMManager.getFriendshipManager().addFriend(new V2TIMFriendAddApplication("10002"), null);
        Host.settle(200);
        assertEquals("1", badge(a, R.id.chat));
        // With the conversation gone nothing is unread, so the badge is hidden.
        V2TIMManager.getConversationManager().deleteConversation("c2c_10002", null);
        Host.settle(200);
        assertEquals("", badge(a, R.id.chat));
        // The mine count is checked only after the tab is left and entered again.
        tap(a, R.id.chat);
        tap(a, R.id.mine);
        Host.settle(500);
        assertEquals("", badge(a, R.id.mine));
        assertFalse(a.findViewById(R.id.read_state).isShown());
    }

    /** Jobs 4, 5: a refused token toasts the server's errmsg and shows no badge or helper. */
    @Test
    public void refusedTokenToastsErrmsg() {
        // The server refuses this token; its errmsg is what the toast must show.
        SiYuPlayApplication.tokenUser = "bad-token";
        MainActivity a = start();
        assertEquals("Invalid token", ShadowToast.getTextOfLatestToast());
        // "" rather than null: the badge view exists but is hidden.
        assertEquals("", badge(a, R.id.mine));
        assertFalse(a.findViewById(R.id.floatingView).isShown());
    }
}
