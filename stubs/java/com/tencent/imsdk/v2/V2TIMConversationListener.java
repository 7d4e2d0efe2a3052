// Stand-in for the Tencent Cloud IM SDK (V2TIM API), an in-process service with no server: conversation events,
// delivered on the main thread to listeners of the user they concern.
package com.tencent.imsdk.v2;

/**
 * Only the unread-total callback exists here; the SDK's listener also has onNewConversation and
 * onConversationChanged.
 */
public abstract class V2TIMConversationListener {
    public void onTotalUnreadMessageCountChanged(long totalUnreadCount) {
    }
}
