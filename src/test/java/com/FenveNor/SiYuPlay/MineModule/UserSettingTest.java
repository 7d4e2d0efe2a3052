/*
 * Tests the UserSetting privacy switches and the FriendBlackList screen against the IM block list
 * and the BackendServer record. Both tests block 10002 and 10003 through the IM friendship manager
 * before any screen is built, so the screens load them at start-up. names reads the first nickname
 * text of each visible row, and the tests compare the resulting id lists.
 */
package com.FenveNor.SiYuPlay.MineModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.FenveNor.SiYuPlay.Host;
import com.FenveNor.SiYuPlay.R;
import com.tencent.imsdk.v2.V2TIMManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import siyuplay.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class UserSettingTest {
    /** Job 30: the three switches start from setting_state and save with usersettings; the block list comes from IM and unblocking drops the row. */
    @Test
    public void privacyAndBlockList() {
        // The callback is null; the block takes effect before the activity starts.
        V2TIMManager.getFriendshipManager().addToBlackList(Arrays.asList("10002", "10003"), null);
        UserSetting s = Robolectric.buildActivity(UserSetting.class).setup().get();
        Host.settle(1000);
        BackendServer.User u = BackendServer.start().user("10001");
        s.findViewById(R.id.idSwitch).performClick();
        s.findViewById(R.id.emailSwitch).performClick();
        s.findViewById(R.id.locationSwitch).performClick();
        // One click each must leave playIdState and emailState at "0" and locationState at "1", so
        // the first two switches start at the opposite value from the third.
        assertTrue(Host.await(() -> u.playIdState.equals("0") && u.emailState.equals("0") && u.locationState.equals("1")));

        // The block-list entry is the last child of the layout root and is reached by position,
        // not by id.
        ViewGroup root = (ViewGroup) ((ViewGroup) s.findViewById(android.R.id.content)).getChildAt(0);
        root.getChildAt(root.getChildCount() - 1).performClick();
        // Building from the intent UserSetting started shows that the entry really opens
        // FriendBlackList.
        FriendBlackList b = Robolectric.buildActivity(FriendBlackList.class, shadowOf(s).getNextStartedActivity()).setup().get();
        Host.settle(500);
        ListView list = b.findViewById(R.id.friend_list);
        assertEquals(Arrays.asList("10002", "10003"), names(list));
        // Row 0 is 10002, and add_friend is the unblock button. After the removal 10003 moves up
        // to row 0, so the second click removes it and the empty view appears.
        list.getChildAt(0).findViewById(R.id.add_friend).performClick();
        assertTrue(Host.await(() -> names(list).equals(Arrays.asList("10003"))));
        list.getChildAt(0).findViewById(R.id.add_friend).performClick();
        assertTrue(Host.await(() -> b.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE && list.getChildCount() == 0));
        // A new screen also shows empty, so the removals reached the IM block list and not just
        // the list adapter.
        FriendBlackList again = Robolectric.buildActivity(FriendBlackList.class).setup().get();
        assertTrue(Host.await(() -> again.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE));
    }

    /** Job 30 rule: a double-tapped unblock button takes only its own row off the block list. */
    @Test
    public void unblockDoubleTap() {
        V2TIMManager.getFriendshipManager().addToBlackList(Arrays.asList("10002", "10003"), null);
        FriendBlackList b = Robolectric.buildActivity(FriendBlackList.class).setup().get();
        ListView list = b.findViewById(R.id.friend_list);
        assertTrue(Host.await(() -> names(list).equals(Arrays.asList("10002", "10003"))));
        View remove = list.getChildAt(0).findViewById(R.id.add_friend);
        // Two clicks on the same row view before any settle; only 10002 may leave the list.
        remove.performClick();
        remove.performClick();
        Host.settle(500);
        assertEquals(Arrays.asList("10003"), names(list));
    }

    private static List<String> names(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Takes the first text found under each row's nick_name view.
            out.add(Host.texts(list.getChildAt(i).findViewById(R.id.nick_name)).get(0));
        }
        return out;
    }
}
