/*
 * Tests UserProfile for friend 10002: the shown info, editing the remark, opening chat and report,
 * block and delete behind confirm dialogs, and behaviour when the profile cannot load. open makes
 * the two users friends from both sides and reaches the profile the way the app does. It keeps the
 * MainActivity in the static main field, so tests can check that the chat tab reflects each
 * change. edit fills and submits the EditDialog, answer clicks a button in the latest dialog, and
 * blocked reads the IM block list.
 */
package com.FenveNor.SiYuPlay.MutualModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.FenveNor.SiYuPlay.CustomDialog.EditDialog;
import com.FenveNor.SiYuPlay.Host;
import com.FenveNor.SiYuPlay.MainActivity;
import com.FenveNor.SiYuPlay.MineModule.ReportUser;
import com.FenveNor.SiYuPlay.PublicAdapterAndModel.PublicDataModel;
import com.FenveNor.SiYuPlay.R;
import com.FenveNor.SiYuPlay.SiYuPlayApplication;
import com.FenveNor.SiYuPlay.ToolView.PreferenceUtil;
import com.tencent.imsdk.v2.V2TIMFriendAddApplication;
import com.tencent.imsdk.v2.V2TIMFriendInfo;
import com.tencent.imsdk.v2.IMTestState;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.tencent.qcloud.tuikit.tuichat.classicui.page.TUIC2CChatActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserProfileTest {
    /**
     * Set by open. A test that never calls open must not read it.
     */
    private static MainActivity main;

    /** Job 25: a friend's profile shows the info; remark (empty refused), chat, report, block/unblock and delete. */
    @Test
    public void profileActsOnFriend() {
        UserProfile page = open();
        // With no remark set, the nickname field shows the user id.
        assertEquals("10002", ((TextView) page.findViewById(R.id.nickName)).getText().toString());
        assertEquals(page.getString(R.string.play_id) + "10002", ((TextView) page.findViewById(R.id.userID)).getText().toString());

        // The tap handlers are called directly with a null view.
        page.remarkNameTap(null);
        edit("");
        assertEquals(page.getString(R.string.user_profile_tip10), ShadowToast.getTextOfLatestToast());
        page.remarkNameTap(null);
        edit("Bestie");
        assertEquals("Bestie", ((TextView) page.findViewById(R.id.remarkName)).getText().toString());
        // The new remark also replaces the friend's name in the main activity's strip.
        assertEquals(List.of("Bestie"), Host.texts(main.findViewById(R.id.photoList)));

        page.sendBtnTap(null);
        Intent chat = shadowOf(page).getNextStartedActivity();
        assertEquals(TUIC2CChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("10002", chat.getStringExtra("chatId"));
        // The chat opens under the remark, not the user id.
        assertEquals("Bestie", chat.getStringExtra("chatName"));
        page.reportTap(null);
        Intent report = shadowOf(page).getNextStartedActivity();
        assertEquals(ReportUser.class.getName(), report.getComponent().getClassName());
        assertEquals("10002", report.getStringExtra("friend_id"));

        page.findViewById(R.id.addBlackSwitch).performClick();
        // Turning the switch on asks for confirmation. Turning it off below unblocks with only a
        // settle, no dialog.
        answer(R.id.yes);
        assertEquals(List.of("10002"), blocked());
        page.findViewById(R.id.addBlackSwitch).performClick();
        Host.settle(100);
        assertEquals(List.of(), blocked());

        page.deleteBtnTap(null);
        answer(R.id.yes);
        // Confirmed deletion finishes the profile and empties the strip.
        assertTrue(page.isFinishing());
        assertEquals(List.of(), Host.texts(main.findViewById(R.id.photoList)));
    }

    /** Job 25 rules: cancelling a confirm changes nothing; blocking drops the chat; a blocked friend's switch starts on. */
    @Test
    public void confirmsGuardBlockAndDelete() {
        V2TIMManager.getInstance().login("10002", "friend-token-10002", null);
        // This message gives 10002 a conversation row, so the test can check that blocking removes
        // it.
        V2TIMManager.getInstance().sendC2CCustomMessage("hi".getBytes(), "10001", null);
        V2TIMManager.getInstance().login("10001", "demo-token-10001", null);
        UserProfile page = open();
        View blockSwitch = page.findViewById(R.id.addBlackSwitch);
        blockSwitch.performClick();
        // Answering no leaves both the block list and the conversation list unchanged.
        answer(R.id.no);
        assertEquals(List.of(), blocked());
        assertEquals(List.of("Customer Service", "10002 (1)"), Host.texts(main.findViewById(R.id.chat_view)));
        blockSwitch.performClick();
        answer(R.id.yes);
        assertEquals(List.of("10002"), blocked());
        assertEquals(List.of("Customer Service"), Host.texts(main.findViewById(R.id.chat_view)));

        page.deleteBtnTap(null);
        answer(R.id.no);
        assertFalse(page.isFinishing());
        assertEquals(List.of("10002"), Host.texts(main.findViewById(R.id.photoList)));

        // This screen, built without an intent, still sees 10002 as blocked. Its switch starts on,
        // so one click unblocks and empties the list.
        UserProfile again = Robolectric.buildActivity(UserProfile.class).setup().get();
        Host.settle(100);
        again.findViewById(R.id.addBlackSwitch).performClick();
        Host.settle(100);
        assertEquals(List.of(), blocked());
    }

    /** Job 25 rule: while the friend's profile is not loaded (here the IM call failed), chat and remark wait; report and remote control still know the friend. */
    @Test
    public void tapsWithoutLoadedProfile() {
        // The report and remote-control checks below still get 10002 with no intent, after this
        // value is stored.
        PreferenceUtil.commitString("AllFriendData", "10002");
        // After the reset the IM is not logged in, so loading the profile fails with that toast.
        IMTestState.reset();
        UserProfile page = Robolectric.buildActivity(UserProfile.class).setup().get();
        Host.settle(100);
        assertEquals("not logged in", ShadowToast.getTextOfLatestToast());
        page.sendBtnTap(null);
        page.remarkNameTap(null);
        // No dialog: the remark tap does nothing while the profile is unloaded.
        assertNull(ShadowDialog.getLatestDialog());
        page.reportTap(null);
        // The report intent is the next one started, so sendBtnTap started no chat before it.
        assertEquals("10002", shadowOf(page).getNextStartedActivity().getStringExtra("friend_id"));
        PublicDataModel device = new PublicDataModel();
        // An empty device JSON is enough for remoteControlTap to count a device as selected.
        device.setDeviceJson(new JSONObject());
        SiYuPlayApplication.nowSelectDevice = device;
        page.remoteControlTap(null);
        assertEquals(QuickControl.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertEquals("10002", SiYuPlayApplication.roomFriendID);
        // Nothing else was queued after QuickControl.
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    /** Makes 10002 the demo user's friend and opens its profile from the chat tab's friend strip, as the app does. */
    static UserProfile open() {
        V2TIMManager.getInstance().login("10002", "friend-token-10002", null);
        V2TIMManager.getFriendshipManager().addFriend(new V2TIMFriendAddApplication("10001"), null);
        V2TIMManager.getInstance().login("10001", "demo-token-10001", null);
        V2TIMManager.getFriendshipManager().addFriend(new V2TIMFriendAddApplication("10002"), null);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.chat).performClick();
        assertTrue(Host.await(() -> main.findViewById(R.id.chat_view) != null
                && Host.texts(main.findViewById(R.id.chat_view)).contains("Customer Service")));
        Host.settle(200);
        ((RecyclerView) main.findViewById(R.id.photoList)).findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(UserProfile.class.getName(), intent.getComponent().getClassName());
        UserProfile page = Robolectric.buildActivity(UserProfile.class, intent).setup().get();
        Host.settle(100);
        return page;
    }

    private static void edit(String text) {
        EditDialog dialog = (EditDialog) ShadowDialog.getLatestDialog();
        dialog.mMsgEt.setText(text);
        dialog.findViewById(R.id.btn_pos).performClick();
        Host.settle(200);
    }

    private static void answer(int button) {
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        Host.settle(200);
    }

    private static List<String> blocked() {
        List<String> ids = new ArrayList<>();
        V2TIMManager.getFriendshipManager().getBlackList(new V2TIMValueCallback<List<V2TIMFriendInfo>>() {
            @Override
            public void onSuccess(List<V2TIMFriendInfo> list) {
                for (V2TIMFriendInfo info : list) ids.add(info.getUserID());
            }

            @Override
            public void onError(int code, String desc) {
            }
        });
        // The ids come from the callback and are returned after settling. On an error the list
        // stays empty.
        Host.settle(40);
        return ids;
    }
}
