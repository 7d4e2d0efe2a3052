// Stand-in for the Tencent Cloud IM SDK (V2TIM API), an in-process service with no server: the logged-in user's
// friend applications; unread = received ones (the app has no "mark read" call).
package com.tencent.imsdk.v2;

public class V2TIMFriendApplicationResult {
    private final int unreadCount;

    V2TIMFriendApplicationResult(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public int getUnreadCount() {
        return unreadCount;
    }
}
