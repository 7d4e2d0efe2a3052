/*
 * Tests the chat tab of MainActivity: the friend strip in photoList, the friend-application badge
 * on the all-friends row, and the conversation list, all fed by the IM SDK. asFriend runs an
 * action as user 10002 and then logs 10001 back in. chatTab builds MainActivity, opens the chat
 * tab and waits until the list holds the Customer Service row before returning. Each test sets up
 * IM state first, so the tab sees it on first load.
 */
package com.FenveNor.SiYuPlay.MutualModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.FenveNor.SiYuPlay.Host;
import com.FenveNor.SiYuPlay.MainActivity;
import com.FenveNor.SiYuPlay.R;
import com.tencent.imsdk.v2.V2TIMFriendAddApplication;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.qcloud.tuikit.tuichat.classicui.page.TUIC2CChatActivity;
import com.tencent.qcloud.tuikit.tuicontact.classicui.pages.TUIContactFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import q.rorbin.badgeview.QBadgeView;

@RunWith(RobolectricTestRunner.class)
public class ChatAndFriendsTest {
    private static final V2TIMManager IM = V2TIMManager.getInstance();

    /** Job 23: friend strip, friend-application badge and conversation list, refreshed on friend and message changes. */
    @Test
    public void chatTabShowsFriendsApplicationsAndConversations() {
        // 10002 both asks for friendship and sends a message, so 10001 has one pending application
        // but no friend yet.
        asFriend(() -> {
            V2TIMManager.getFriendshipManager().addFriend(new V2TIMFriendAddApplication("10001"), null);
            IM.sendC2CCustomMessage("hi".getBytes(), "10001", null);
        });
        MainActivity main = chatTab();
        View badge = badge(main);
        assertEquals(List.of(), Host.texts(main.findViewById(R.id.photoList)));
        assertEquals(View.VISIBLE, badge.getVisibility());
        // The badge's content description carries the pending count, here 1.
        assertEquals("1", badge.getContentDescription());
        // Conversation rows read as the name plus the unread count in brackets, with Customer
        // Service first.
        assertEquals(List.of("Customer Service", "10002 (1)"), Host.texts(main.findViewById(R.id.chat_view)));

        // 10001 adding 10002 back completes the friendship. That clears the badge and puts 10002
        // in the strip, and the second message raises the unread count to 2.
        V2TIMManager.getFriendshipManager().addFriend(new V2TIMFriendAddApplication("10002"), null);
        asFriend(() -> IM.sendC2CCustomMessage("again".getBytes(), "10001", null));
        Host.settle(1000);
        assertEquals(List.of("10002"), Host.texts(main.findViewById(R.id.photoList)));
        assertNotEquals(View.VISIBLE, badge.getVisibility());
        RecyclerView chats = main.findViewById(R.id.chat_view);
        assertEquals(List.of("Customer Service", "10002 (2)"), Host.texts(chats));

        // Position 0 is the Customer Service row, whose chat opens with id service_001.
        chats.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(TUIC2CChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("service_001", chat.getStringExtra("chatId"));
        assertEquals("Customer Service", chat.getStringExtra("chatName"));
    }

    /** Job 26: the all-friends row opens the contact list screen showing the friends. */
    @Test
    public void allFriendsOpensContactList() {
        // Friendship is made from both sides before the tab opens, so 10002 counts as a friend.
        asFriend(() -> V2TIMManager.getFriendshipManager().addFriend(new V2TIMFriendAddApplication("10001"), null));
        V2TIMManager.getFriendshipManager().addFriend(new V2TIMFriendAddApplication("10002"), null);
        MainActivity main = chatTab();
        main.findViewById(R.id.toAllFriends).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TUIContactFragment.class.getName(), intent.getComponent().getClassName());
        // TUIContactFragment is started as an Activity and is built here from the intent the row
        // issued.
        Activity contacts = Robolectric.buildActivity(TUIContactFragment.class, intent).setup().get();
        Host.settle(200);
        assertEquals(List.of("10002"), Host.texts(contacts.findViewById(android.R.id.content)));
    }

    private static MainActivity chatTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.chat).performClick();
        assertTrue(Host.await(() -> main.findViewById(R.id.chat_view) != null
                && Host.texts(main.findViewById(R.id.chat_view)).contains("Customer Service")));
        Host.settle(200);
        return main;
    }

    private static View badge(Activity main) {
        ViewGroup row = main.findViewById(R.id.toAllFriends);
        for (int i = 0; i < row.getChildCount(); i++) {
            // The badge is found as a QBadgeView child of the row, not by id; with none attached
            // the test fails with "no badge".
            if (row.getChildAt(i) instanceof QBadgeView) return row.getChildAt(i);
        }
        throw new AssertionError("no badge");
    }

    private static void asFriend(Runnable action) {
        IM.login("10002", "friend-token-10002", null);
        action.run();
        IM.login("10001", "demo-token-10001", null);
    }
}
