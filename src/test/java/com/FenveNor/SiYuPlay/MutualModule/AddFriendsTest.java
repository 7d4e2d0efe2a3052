/*
 * Tests AddFriends search and friend requests against the IM SDK. asFriend switches the logged-in
 * user between 10001 and 10002. search types into the box and taps the button. found also requires
 * exactly one result row with the given name. add taps that row's add button, submits the greeting
 * dialog and returns the latest toast. The tests compare that toast with the tuicontact string
 * that tip picks.
 */
package com.FenveNor.SiYuPlay.MutualModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.FenveNor.SiYuPlay.CustomDialog.EditDialog;
import com.FenveNor.SiYuPlay.Host;
import com.FenveNor.SiYuPlay.R;
import com.tencent.imsdk.v2.V2TIMFriendAddApplication;
import com.tencent.imsdk.v2.V2TIMFriendApplication;
import com.tencent.imsdk.v2.V2TIMFriendshipListener;
import com.tencent.imsdk.v2.V2TIMFriendshipManager;
import com.tencent.imsdk.v2.V2TIMManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AddFriendsTest {
    /**
     * Calls through this manager act for whichever user is logged in at that moment.
     */
    private static final V2TIMFriendshipManager FM = V2TIMManager.getFriendshipManager();

    /** Job 24: search by id or e-mail (empty refused, unknown shown empty, clearing the last result), then send a friend request with a greeting. */
    @Test
    public void searchAndSendFriendRequest() throws Exception {
        List<V2TIMFriendApplication> received = new ArrayList<>();
        // Registered while 10002 is logged in, so it collects the applications sent to 10002.
        asFriend(() -> FM.addFriendListener(new V2TIMFriendshipListener() {
            @Override
            public void onFriendApplicationListAdded(List<V2TIMFriendApplication> list) {
                received.addAll(list);
            }
        }));
        AddFriends page = Robolectric.buildActivity(AddFriends.class).setup().get();
        search(page, "");
        assertEquals(page.getString(R.string.search_error_tip), ShadowToast.getTextOfLatestToast());
        found(page, "10001", "Demo");
        search(page, "99999");
        // For an unknown id the toast text comes from the server rather than a resource, and the
        // result list must then be empty.
        assertTrue(Host.await(() -> "User does not exist".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(View.VISIBLE, page.findViewById(R.id.empty_view).getVisibility());
        assertTrue(Host.await(() -> ((ListView) page.findViewById(R.id.friend_list)).getChildCount() == 0));
        // A search by e-mail must find the record named Friend in place of the empty result.
        found(page, "friend@player-app.example", "Friend");

        assertEquals(page.getString(com.tencent.qcloud.tuikit.tuicontact.R.string.wait_agree_friend), add(page, "Hi there"));
        // A fresh request gives wait_agree_friend, and the friend's listener holds exactly one
        // application.
        assertEquals(1, received.size());
        // The greeting is read by reflection from the application's addWording field to show it
        // travelled with the request.
        Field wording = V2TIMFriendApplication.class.getDeclaredField("addWording");
        wording.setAccessible(true);
        assertEquals("Hi there", wording.get(received.get(0)));
    }

    /** Job 24 rules: each addFriend result code and an IM error show their own message. */
    @Test
    public void friendRequestResultsShowTheirMessages() {
        AddFriends page = Robolectric.buildActivity(AddFriends.class).setup().get();
        found(page, "friend@player-app.example", "Friend");
        asFriend(() -> FM.addFriend(new V2TIMFriendAddApplication("10001"), null));
        // After 10002 has requested 10001, the first add from 10001 still yields wait_agree_friend
        // and the second yields have_be_friend.
        assertEquals(tip(page, 0), add(page, ""));
        assertEquals(tip(page, 1), add(page, ""));
        FM.deleteFromFriendList(List.of("10002"), 2, null);
        FM.addToBlackList(List.of("10002"), null);
        // Once the friend is removed and blocked by 10001, adding yields in_blacklist.
        assertEquals(tip(page, 2), add(page, ""));
        FM.deleteFromBlackList(List.of("10002"), null);
        asFriend(() -> FM.addToBlackList(List.of("10001"), null));
        // Once unblocked, if 10002 has blocked 10001 the add yields set_in_blacklist.
        assertEquals(tip(page, 3), add(page, ""));
        found(page, "10001", "Demo");
        // Adding one's own id returns a plain server message rather than a string resource.
        assertEquals("cannot add yourself as a friend", add(page, ""));
    }

    private static String tip(AddFriends page, int which) {
        // Index 0 to 3 select the four result messages in the order the tests check them.
        int[] ids = {com.tencent.qcloud.tuikit.tuicontact.R.string.wait_agree_friend,
                com.tencent.qcloud.tuikit.tuicontact.R.string.have_be_friend,
                com.tencent.qcloud.tuikit.tuicontact.R.string.in_blacklist,
                com.tencent.qcloud.tuikit.tuicontact.R.string.set_in_blacklist};
        return page.getString(ids[which]);
    }

    private static void search(AddFriends page, String text) {
        ((EditText) page.findViewById(R.id.search_id)).setText(text);
        page.findViewById(R.id.searchBtn).performClick();
    }

    private static void found(AddFriends page, String text, String name) {
        search(page, text);
        ListView list = page.findViewById(R.id.friend_list);
        assertTrue(Host.await(() -> list.getChildCount() == 1 && Host.texts(list).get(0).equals(name)));
    }

    private static String add(AddFriends page, String greeting) {
        ListView list = page.findViewById(R.id.friend_list);
        list.getChildAt(0).findViewById(R.id.add_friend).performClick();
        EditDialog dialog = (EditDialog) ShadowDialog.getLatestDialog();
        dialog.mMsgEt.setText(greeting);
        dialog.findViewById(R.id.btn_pos).performClick();
        Host.settle(100);
        // The latest toast is read after settling, so a click that shows no toast returns the
        // earlier one.
        return ShadowToast.getTextOfLatestToast();
    }

    private static void asFriend(Runnable action) {
        // The action runs between the two logins, so it is done as 10002, and 10001 is logged in
        // again afterwards.
        V2TIMManager.getInstance().login("10002", "friend-token-10002", null);
        action.run();
        V2TIMManager.getInstance().login("10001", "demo-token-10001", null);
    }
}
