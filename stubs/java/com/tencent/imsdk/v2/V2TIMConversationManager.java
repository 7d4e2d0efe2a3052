// Stand-in for the Tencent Cloud IM SDK (V2TIM API): conversation part of the in-process IM service with no server
// (one-to-one conversations with unread counts). State is kept by V2TIMManager.
package com.tencent.imsdk.v2;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class V2TIMConversationManager {
    private final V2TIMManager im = V2TIMManager.getInstance();

    V2TIMConversationManager() {
    }

    public void addConversationListener(V2TIMConversationListener listener) {
        synchronized (im) {
            im.register(im.conversationListeners, listener);
        }
    }

    public void getTotalUnreadMessageCount(V2TIMValueCallback<Long> callback) {
        synchronized (im) {
            V2TIMManager.User me = im.me(callback);
            if (me == null) return;
            V2TIMManager.done(callback, me.totalUnread());
        }
    }

    // 按最近一条消息倒序，从 nextSeq 起取 count 个
    public void getConversationList(long nextSeq, int count, V2TIMValueCallback<V2TIMConversationResult> callback) {
        synchronized (im) {
            V2TIMManager.User me = im.me(callback);
            if (me == null) return;
            List<Map.Entry<String, V2TIMManager.Chat>> chats = new ArrayList<>(me.chats.entrySet());
            chats.sort((a, b) -> Long.compare(b.getValue().lastSeq, a.getValue().lastSeq));
            List<V2TIMConversation> list = new ArrayList<>();
            // nextSeq is used as a plain index into the sorted list, and the result carries no
            // next cursor or finished flag as the SDK's does, so callers page by their own offset.
            for (int i = (int) Math.max(0, nextSeq); i < chats.size() && list.size() < count; i++) {
                String peerID = chats.get(i).getKey();
                String remark = me.friends.get(peerID);
                String showName = TextUtils.isEmpty(remark) ? V2TIMManager.profile(peerID).getNickName() : remark;
                // The face URL is always empty here, whereas the SDK fills in the peer's avatar.
                list.add(new V2TIMConversation(peerID, showName, "", chats.get(i).getValue().unread));
            }
            V2TIMManager.done(callback, new V2TIMConversationResult(list));
        }
    }

    // conversationID 形如 "c2c_" + userID
    public void deleteConversation(String conversationID, V2TIMCallback callback) {
        synchronized (im) {
            V2TIMManager.User me = im.me(callback);
            if (me == null) return;
            if (conversationID == null || !conversationID.startsWith("c2c_")) {
                V2TIMManager.fail(callback, V2TIMManager.ERR_INVALID_PARAMETERS, "invalid conversation id");
                return;
            }
            V2TIMManager.Chat chat = me.chats.remove(conversationID.substring(4));
            V2TIMManager.done(callback);
            if (chat != null && chat.unread > 0) im.fireUnread(me);
        }
    }
}
